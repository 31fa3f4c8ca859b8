/*
 * Plays synthesized speech: the native engine is started by playTTS, and the handler methods turn
 * its events into playback through a MyAudioTrack worker thread that streams queued 16-bit mono
 * PCM chunks to an AudioTrack at 16 kHz. The order for one session is handleOnReady, which creates
 * and starts the player; then handleOnSpeech for each chunk; then handleOnSpeechEnd, after which
 * the worker drains the queue and exits. handleOnInactive or handleOnError then waits for or stops
 * the player and tells the listener. The native methods need initializeLibrary to have loaded the
 * library first, and playTTS also needs the Context that call stores. Request settings live in
 * per-instance fields filled by the setters, and getInstance hands out one shared instance.
 */
package com.priveno.speech.tts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.priveno.speech.util.NativeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TextToSpeech
{
	private static final String TAG = TextToSpeech.class.getSimpleName();
	/**
	 * Output rate in samples per second, given to the AudioTrack in the worker.
	 */
	private static final int SAMPLE_RATE = 16000;	// 16kHz
	private static final int TTS_DEFAULT_ONCE_TIME = 3200; // 16000 sample/sec * 1(mono)byte * 2(1byte < -> 2short) * 0.1sec(100ms)
	/**
	 * At 16000 samples per second, 160 samples last 0.01 s.
	 */
	private static final int TEN_MILLI_SEC_SIZE = 160;

	/**
	 * Set by handleOnReady and cleared by handleOnInactive and handleOnError; cancel, join and
	 * isRunning copy it to a local first, since another thread may null it between the check and
	 * the use.
	 */
	private MyAudioTrack audioTrack = null;
	private int receivedSpeechSize = 0;
	
	public class Language
	{
		public static final String LANGUAGE_KO = "ko_KR";
	}

	public class Encoding
	{
		public static final String SPEECH_VORBIS = "VORBIS";
		public static final String SPEECH_SPEEX = "SPEEX";
	}
	public class ErrorCode
	{
		public static final int ERROR_NONE = 0;
		/** 음성 녹음할 때 잡음이 많거나 음성이 정상적으로 입력되지 않으면 발생 */
		public static final int ERROR_AUDIO= 1;
		/** 네트워크 라이브러리 에러 코드 */
		public static final int ERROR_NETWORK= 2;
		/** 서버와 네트워크 연결은 문제가 없으나, 서버에 정보를 전송 시간이 오래 걸리는 경우 */
		public static final int ERROR_NETWORK_TIMEOUT = 3;
		public static final int ERROR_NO_RESULT = 4;
		public static final int ERROR_CLIENT_INETRNAL = 5;
		public static final int ERROR_SERVER_INTERNAL= 6;
		public static final int ERROR_SERVER_TIMEOUT = 7;
		/** 시멘틱 서버와 연결되나 서버 상의 문제로 작업 수행시 인증 문제가 되는 경우 	 */
		public static final int ERROR_SERVER_AUTHENTICATION = 8;
		/** 노이즈, 모두 소음, 잡음, 음성 미인식 등으로 일부분의 말만 인식된 경우, 또는 변환된 음성신호가 한 텍스트보다 짧은 경우  */
		public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
		/** 음성을 변환하려는 문자열이 지원하는 한계를 넘은 경우 */
		public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
		/** 음성 인식 기능에서 구현되지 않은 서비스를 호출한 경우 */
		public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
		/** 사용자 사전의 키워드를 추출하려 하였으나, 노트가 비어 있어 실패 한 경우 */
		public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
		/** 한 사용자 또는 한 응용프로그램이 사용할 수 있는 요청의 횟수를 초과 한 경우 */
		public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS= 13;
		/** 음성인식 기능이 허용되지 않은 환경에서 서비스를 호출한 경우 */
		public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN= 14;
	}

	public class SpeechVoice
	{
		public static final String WOMAN_DEFAULT="WOMAN_READ_CALM";
		public static final String MAN_DEFAULT="MAN_READ_CALM";
	}

	/**
	 * Request settings, each changed only through its setter below; the timeout is in
	 * milliseconds.
	 */
	private String mHost = "";
	private int mPort = 0;
	private int mTimeout = 5000;	// 5 sec
	private String mApiKey = "unknown";
	private String mAppID = "unknown";
	private String mLanguage = Language.LANGUAGE_KO;
	private String mEncoding = Encoding.SPEECH_SPEEX;
	private String mService = "TTS";

	private String mUUID = "unknown";
	private String mModel = android.os.Build.HARDWARE;
	private String mOS = "Android-" + android.os.Build.VERSION.RELEASE;
	private String mSpeechText = "";
	private String mSpeechVoice = SpeechVoice.WOMAN_DEFAULT;
	private double mSpeechSpeed = 1.0;
	private double mSpeechVolume = -1.0;	// not used
	private String mSpeechStyle = "READ";
	private String mReserve1 = "";
	private String mReserve2 = "";
	private String mReserve3 = "";
	private String mReserve4 = "";
	private String mReserve5 = "";
	private String mReserve6 = "";
	private String mReserve7 = "";
	private String mReserve8 = "";
	private String mReserve9 = "";
	private String mReserve10 = "";
	private int mEncryptTextFlag = 0;
	private int mPronMethod = 0;

	/**
	 * Once true, initializeLibrary returns at once without loading again; a failed attempt leaves
	 * it false, so a later call retries.
	 */
	private static boolean isLoadLibrary = false;
	/**
	 * The shared instance handed out by getInstance.
	 */
	private static TextToSpeech mSavedTextToSpeech = null;
	private Listener mListener = null;
    /**
     * Stored by each initializeLibrary call with a non-null context; playTTS reads it for the
     * package info, so it must be set before playTTS.
     */
    private static Context mContextGet;

    /**
     * A producer-consumer player: addSpeech appends chunks under speechLock, and the thread
     * started by play takes them from the head. runFlag and isSpeechEnd are volatile, so the
     * worker sees changes made by other threads on its next loop check.
     */
    public static class MyAudioTrack {
        private AudioTrack audioTrack = null;
        private LinkedList<short[]> queue = new LinkedList<short[]>();
        private Thread thread = null;
        private volatile boolean runFlag = false;
        private volatile boolean isSpeechEnd = false;
        private Lock speechLock = new ReentrantLock();

        /**
         * True lets the worker exit once the queue is empty; play resets it to false.
         */
        public void setIsSpeechEnd(boolean flag) {
            this.isSpeechEnd = flag;
        }

        /**
         * speech must not be null, since its length is logged before it is queued. The array is
         * queued by reference, so the caller must not change it afterwards.
         */
        public void addSpeech(short[] speech) {
            Log.d(TAG, "addSpeech() - size: " + speech.length);
            speechLock.lock();
            try {
                this.queue.add(speech);
            } finally {
                speechLock.unlock();
            }
        }

        // 새로운 실행
        public void play() {
            Log.d(TAG, "MyAudioTrack.start()");
            // thread stays set until stop or join clears it, so a second play does nothing while a
            // worker exists, even one that has already ended.
            if (this.thread != null) {
                Log.w(TAG, "MyAudioTrack.run() - already running");
                return;
            }
            this.runFlag = true;
            this.isSpeechEnd = false;

            this.thread = new Thread() {
                public void run() {
                    short[] speech = null;
                    int intNeedMuteTime = 0;

                    // The track is built, played, stopped and released on this worker thread; its
                    // buffer is 10240 bytes in streaming mode.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 10240, AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    while (true) {
                        Log.d(TAG, "Play TTS - " + getId() + ", runFlag: " + runFlag + ", isSpeechEnd: " + isSpeechEnd + ", queue size: " + queue.size());
                        // The worker exits when stop() has cleared runFlag, or when the queue is
                        // drained after the end of speech was flagged. Chunks queued before the
                        // end flag are still played. The flag is read before the queue, so a chunk
                        // queued just before it is seen.
                        if (!runFlag || (isSpeechEnd && queue.isEmpty())) break;

                        // With nothing queued yet, the worker polls every 20 ms rather than
                        // waiting on a signal.
                        if (queue.isEmpty()) {
                            try { Thread.sleep(20); }
                            catch (InterruptedException ex) { }
                            continue;
                        }

                        // The lock is held only around the peek and the removal, not during write,
                        // so addSpeech is not blocked while write waits. Only this thread removes
                        // chunks, so the head found after the non-empty check is still there.
                        try {
                            speechLock.lock();
                            speech = queue.getFirst();
                            speechLock.unlock();
                            if (speech != null && speech.length > 0)
                            {
                                // In streaming mode write blocks until the samples fit in the
                                // track buffer, which paces this loop to playback speed.
                                audioTrack.write(speech, 0, speech.length);
                                intNeedMuteTime = TTS_DEFAULT_ONCE_TIME - speech.length;
                            }
                            speechLock.lock();
                            queue.removeFirst();
                            speechLock.unlock();

                        } catch (NoSuchElementException ex) {
                            Log.e(TAG, "Raised NoSuchElementException in queue.getFirst()");
                            break;
                        }
                    }

                    // 끝난 후 10ms 무음 (160 samples) 30회 재생
                    short[] emptySpeech = new short[TEN_MILLI_SEC_SIZE];
                    // 30 buffers of 160 samples make 4800 samples, 300 ms of silence after the
                    // last chunk.
                    for (int i = 0; i < 30; ++i) {
                        audioTrack.write(emptySpeech, 0, emptySpeech.length);
                    }
                    emptySpeech = null;

                    // The track is released here, and the queue is then cleared so chunks left
                    // when runFlag was cleared are not kept on this object.
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                    speechLock.lock();
                    queue.clear();
                    speechLock.unlock();
                }
            };
            this.thread.start();
        }

        /**
         * Clears runFlag so the worker leaves its loop at the next check, then blocks until it has
         * written the trailing silence and released the track. Chunks still queued are not played.
         */
        public void stop() {
            this.runFlag = false;
            // Read once: a join() on another thread may clear the field meanwhile.
            Thread thread = this.thread;
            try {
                if (thread != null) {
                    thread.join();
                    this.thread = null;
                }
            } catch (InterruptedException ex) {
                // ignore
            }
        }

        /**
         * Waits without touching runFlag, so it returns only after the end of speech was flagged
         * and the queue drained, or after stop.
         */
        public void join() {
            Thread thread = this.thread;
            if (thread != null) {
                try {
                    thread.join();
                    this.thread = null;
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }

        /**
         * Reports runFlag, which only stop clears; it stays true after the worker ends on its own.
         */
        public boolean isRunning() {
            return this.runFlag;
        }

    }



    /**
     * Tries three ways in turn: loading the library by name, loading it under a prefixed name, and
     * copying the .so found by findLibPath from the jar resources into the cache directory to load
     * it by path. The third way uses context, so context must be non-null there. Returns false if
     * the copy or the load fails.
     */
    public static boolean initializeLibrary(Context context) {
        if (context != null) {
            mContextGet = context;
        }
        if (TextToSpeech.isLoadLibrary == true) return true;

        String libName = "priveno-apklib";
        String preLoadLibname = "Daum" + libName;

        try {
            System.loadLibrary(libName);
            TextToSpeech.isLoadLibrary = true;
            return true;
        } catch (UnsatisfiedLinkError ex1) {
            try {
                System.loadLibrary(preLoadLibname);
                TextToSpeech.isLoadLibrary = true;
                return true;
            } catch (UnsatisfiedLinkError ex2) {

                String libraryPath = context.getCacheDir().getAbsolutePath() + "/lib" + libName + ".so";
                String libraryPathInJar = findLibPath();

                try {
                    NativeHelper.installLibrary(libraryPathInJar, libraryPath);
                } catch (IOException ex3) {
                    return false;
                }
                try {
                    System.load(libraryPath);
                } catch (Exception | UnsatisfiedLinkError ex4) {
                    return false;
                }
                TextToSpeech.isLoadLibrary = true;
                return true;
            }
        }
    }


    /**
     * Checks four resource paths in order, armeabi before armeabi-v7a and libs before lib, and
     * returns the first one present, or an empty string if none is.
     */
    public static String findLibPath() {
        String strCheck = "/libs/armeabi/libpriveno-apklib.so";

        if (existLib(strCheck) == true)
            return strCheck;

        strCheck = "/lib/armeabi/libpriveno-apklib.so";

        if (existLib(strCheck) == true)
            return strCheck;

        strCheck = "/libs/armeabi-v7a/libpriveno-apklib.so";

        if (existLib(strCheck) == true)
            return strCheck;

        strCheck = "/lib/armeabi-v7a/libpriveno-apklib.so";

        if (existLib(strCheck) == true)
            return strCheck;

        return "";
    }

    /**
     * Looks the path up through NativeHelper's class, so a leading slash makes it absolute in that
     * class's loader. The stream is opened only to test presence and is closed at once.
     */
    public static boolean existLib(String src) {
        InputStream is = NativeHelper.class.getResourceAsStream(src);

        if (is == null) {
            return false;
        }
        try {
            is.close();
        } catch (IOException ex) {
        }

        return true;
    }


    public static void finalizeLibrary() {
    }

    public static native String getVersion();

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static TextToSpeech getInstance() {
        if (TextToSpeech.mSavedTextToSpeech == null) {
            TextToSpeech.mSavedTextToSpeech = new TextToSpeech();
        }

        return TextToSpeech.mSavedTextToSpeech;
    }


    public void setServer(String server, int port) {
        this.mHost = server;
        this.mPort = port;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }


    public void setService(String service) {
        this.mService = service;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }


    public void setUUID(String uuid) {
        this.mUUID = uuid;
    }

    public void setAPIKey(String apiKey) {
        this.mApiKey = apiKey;
    }

    public void setTimeout(int msec) {
        this.mTimeout = msec;
    }

    public void setSpeechText(String text) {
        this.mSpeechText = text;
    }

    public void setSpeechVoice(String voiceID) {
        this.mSpeechVoice = voiceID;
    }

    /**
     * Default 1.0.
     */
    public void setSpeechSpeed(double speed) {
        this.mSpeechSpeed = speed;
    }

    public void setSpeechVolume(double volume) {
    }

    public void setSpeechStyle(String style) {
    }

    public void setReserve1(String reserve) {
        this.mReserve1 = reserve;
    }

    public void setReserve2(String reserve) {
        this.mReserve2 = reserve;
    }

    public void setReserve3(String reserve) {
        this.mReserve3 = reserve;
    }

    public void setReserve4(String reserve) {
        this.mReserve4 = reserve;
    }

    public void setReserve5(String reserve) {
        this.mReserve5 = reserve;
    }

    public void setReserve6(String reserve) {
        this.mReserve6 = reserve;
    }

    public void setReserve7(String reserve) {
        this.mReserve7 = reserve;
    }

    public void setReserve8(String reserve) {
        this.mReserve8 = reserve;
    }

    public void setReserve9(String reserve) {
        this.mReserve9 = reserve;
    }

    public void setReserve10(String reserve) {
        this.mReserve10 = reserve;
    }

    public void setEncryptTextFlag(int encryptTextFlag) {
        this.mEncryptTextFlag = encryptTextFlag;
    }

    public void setPronMethod(int prontMethod) {
        this.mPronMethod = prontMethod;
    }

    /**
     * Returns false at once while the native session or the player is active. Otherwise it passes
     * this app's PackageInfo to the native engine and returns its result; an unknown package name
     * also gives false.
     */
    public boolean playTTS() {
        if (isRunning() == true) return false;

        Log.d(TAG, " in makeTTSData()");

        try {
            if (mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null) {
                Log.d(TAG, "playTTS() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }

            PackageInfo packInfo= mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            if (makeTTSDataJNI(packInfo) == true) {
                Log.d(TAG, " makeTTSDataJNI() true");
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.d(TAG, "playTTS() - NameNotFoundException");
        }

        Log.d(TAG, " makeTTSDataJNI() false");
        return false;
    }

    /**
     * Stops the player first, blocking until the worker exits, then returns the result of the
     * native cancel.
     */
    public boolean cancel() {
        Log.d(TAG, "TextToSpeech.cancel()");
        // Read once: the engine's thread clears the field when the session ends.
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null) {
            audioTrack.stop();
        }
        return this.cancelJNI();
    }

    /**
     * Waits for the player to finish, then for the native side.
     */
    public void join() {
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null) {
            audioTrack.join();
        }
        this.joinJNI();
    }

    /**
     * True while either the native session or the player reports running.
     */
    public boolean isRunning() {
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null) {
            return (this.isRunningJNI() || audioTrack.isRunning());
        }
        return this.isRunningJNI();
    }

    public int getSentDataSizeSession()	{
        return this.getSentDataSizeSessionJNI();
    }

    public int getRecvDataSizeSession() {
        return this.getRecvDataSizeSessionJNI();
    }

    /**
     * join does not clear runFlag, so this waits until queued speech has played after the end flag
     * (or until stop). Only then is the track dropped and the listener told.
     */
    private void handleOnInactive() {
        if (this.audioTrack != null)
        {
            this.audioTrack.join();
        }
        this.audioTrack = null;

        if (this.mListener != null) {
            this.mListener.onInactive();
        }
    }

    /**
     * A new player is made for every session, and its worker starts at once, polling until chunks
     * arrive.
     */
    private void handleOnReady() {
        this.audioTrack = new MyAudioTrack();
        audioTrack.play();
        if (this.mListener != null) {
        }
    }


    /**
     * Each chunk is queued whole and later played at its full array length.
     */
    private void handleOnSpeech(short[] data, int intDataSize) {
        if (audioTrack != null) {
            audioTrack.addSpeech(data);
        }

        if (this.mListener != null) {
        }
    }

    /**
     * After this the worker plays what is left in the queue and then exits.
     */
    private void handleOnSpeechEnd() {
        if (audioTrack != null) {
            this.audioTrack.setIsSpeechEnd(true);
        }

        if (this.mListener != null) {
        }
    }


    private void handleOnTTSFileLocation(String datalocation) {

        if (this.mListener != null) {
        }
    }


    /**
     * Queued speech is discarded: stop makes the worker leave at its next check, and the worker
     * clears the queue. The field is then dropped and the listener gets the code and message.
     */
    private void handleOnError(int code, String message) {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.join();
        }

        this.audioTrack = null;

        if (this.mListener != null) {
            this.mListener.onError(code, message);
        }
    }


    /**
     * Calling these before initializeLibrary has loaded the library throws UnsatisfiedLinkError.
     */
    private native boolean	makeTTSDataJNI(PackageInfo packInfo);
    private native boolean	cancelJNI();
    private native void 		joinJNI();
    private native boolean  isRunningJNI();
    private native int 		getSentDataSizeSessionJNI();
    private native int 		getRecvDataSizeSessionJNI();

    /**
     * onInactive comes after a session's playback has finished and the player is dropped; onError
     * comes after the player has been stopped.
     */
    public interface Listener
    {
        public void onInactive();
        public void onError(int code, String message);
    }
}
