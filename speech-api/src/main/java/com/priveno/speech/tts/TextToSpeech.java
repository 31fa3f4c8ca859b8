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

public class TextToSpeech {
    private static final String TAG = "TextToSpeech";

    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
    }
    public class Encoding {
        public static final String SPEECH_VORBIS = "VORBIS"; // VORBIS
        public static final String SPEECH_SPEEX = "SPEEX"; // SPEEX
    }
    public class ErrorCode {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_AUDIO = 1; /* audio device didn't give a proper stream of audio */
        public static final int ERROR_NETWORK = 2; /* network error */
        public static final int ERROR_NETWORK_TIMEOUT = 3; /* timeout to get a response from server */
        public static final int ERROR_NO_RESULT = 4; /* the server responded that there is no result */
        public static final int ERROR_CLIENT_INETRNAL = 5;
        public static final int ERROR_SERVER_INTERNAL = 6;
        public static final int ERROR_SERVER_TIMEOUT = 7; /* the server responded with time out */
        public static final int ERROR_SERVER_AUTHENTICATION = 8;
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
        public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13; /* excess user defined requests */
    }

    private static final int SAMPLE_RATE = 16000;
    /**
     * 3200 samples is 200 ms at SAMPLE_RATE.
     */
    private static final int TTS_DEFAULT_ONCE_TIME = 3200;
    private static final int TEN_MILLI_SEC_SIZE = 160; //10ms = 1/100 second, sample rate 16000 /100 = 160

    public static class MyAudioTrack {
        private AudioTrack audioTrack = null;
        /**
         * Pending 16-bit PCM chunks in arrival order. Each array is queued as given, and the queue
         * is emptied when the playback thread finishes.
         */
        private LinkedList<short[]> queue = new LinkedList<short[]>();
        private Thread thread = null;
        private volatile boolean runFlag = false;
        private volatile boolean isSpeechEnd = false;

        public void setIsSpeechEnd(boolean flag) {
            isSpeechEnd = flag;
        }

        public void addSpeech(short[] speech) {

            Log.d(TAG, "addSpeech() - size: " + speech.length);
            // The engine's thread adds while the playback thread takes: the queue is locked.
            synchronized (queue) {
                queue.add(speech);
            }
        }

        public void play() {
            Log.d(TAG, "MyAudioTrack.start()");

            // Only one playback thread per instance. thread is reset to null only by stop() or
            // join(), so a thread that ended on its own still blocks play() until one of them is
            // called.
            if (thread != null) {
                Log.w(TAG, "MyAudioTrack.run() - already running");
                return;
            }

            runFlag = true;
            // Clear any end flag left over from an earlier run, so the new thread does not quit as
            // soon as its queue is empty.
            isSpeechEnd = false;
            thread = new Thread() {
                public void run() {
                    // The AudioTrack is created on the playback thread and released there. Its
                    // buffer is 10240 bytes, which is 5120 16-bit mono samples, or 320 ms at 16000
                    // Hz.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            10240,
                            AudioTrack.MODE_STREAM);



                    audioTrack.play();
                    int intNeedMuteTime = 0;
                    while (true) {
                        Log.d(TAG, "Play TTS - " + this.getId() + ", runFlag: " + runFlag + ", isSpeechEnd: " + isSpeechEnd + ", queue size: " + queue.size());

                        // stop() exits at once, even with chunks still queued. Those chunks are
                        // dropped by queue.clear() below.
                        if (!runFlag)
                            break;

                        // The loop ends normally only when the end has been flagged and every
                        // queued chunk has been written. Chunks added before setIsSpeechEnd(true)
                        // still play. The flag is read before the queue, so a chunk queued just
                        // before it is seen.
                        if (isSpeechEnd && queue.isEmpty()) {
                            break;
                        }

                        // Poll every 20 ms while waiting for the next chunk or for the end flag.
                        if (queue.isEmpty()) {
                            try {
                                Thread.sleep(20, 0);
                            } catch (InterruptedException ie) {
                            }
                            continue;
                        }

                        short[] speech = null;
                        try {
                            // Peek first and remove only after the write, so a chunk leaves the
                            // queue only once it has been handed to the AudioTrack. A null or
                            // empty chunk is still removed, but nothing is written for it.
                            synchronized (queue) {
                                speech = queue.getFirst();
                            }
                            if (speech != null && speech.length > 0) {
                                audioTrack.write(speech, 0, speech.length);
                                intNeedMuteTime = TTS_DEFAULT_ONCE_TIME - speech.length;
                            }
                            synchronized (queue) {
                                queue.removeFirst();
                            }
                        } catch (NoSuchElementException e) {
                            Log.e(TAG, "Raised NoSuchElementException in queue.getFirst()");
                        }
                    }

                    // Write 300ms of silence before stopping the AudioTrack
                    short[] emptySpeech = new short[TEN_MILLI_SEC_SIZE]; //10ms = 1/100 second, sample rate 16000 /100 = 160
                    // 30 writes of 160 samples make 4800 samples, which is 300 ms at 16000 Hz.
                    for (int i = 0; i < 30; i++) {
                        audioTrack.write(emptySpeech, 0, emptySpeech.length);
                    }
                    emptySpeech = null;

                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                    synchronized (queue) {
                        queue.clear();
                    }
                }
            };

            thread.start();
        }

        /**
         * Blocks until the thread has written its trailing silence and released the AudioTrack. If
         * interrupted, thread stays set.
         */
        public void stop() {
            runFlag = false;
            // Read once: a join() on another thread may clear the field meanwhile.
            Thread thread = this.thread;

            try {
                if (thread != null) {
                    thread.join();
                    this.thread = null;
                }
            } catch(InterruptedException e) { }
        }

        /**
         * Waits for a normal finish, which needs setIsSpeechEnd(true) or stop().
         */
        public void join() {
            Thread thread = this.thread;
            try {
                if (thread != null) {
                    thread.join();
                    this.thread = null;
                }
            } catch(InterruptedException e) {

            }
        }

        /**
         * runFlag is cleared only by stop(), so this stays true after a normal finish.
         */
        public boolean isRunning() {
            return runFlag;
        }
    }

    private MyAudioTrack audioTrack = null;
    private int receivedSpeechSize = 0;

    private static Context mContextGet;
    private String mHost = ""; // server address.
    private int mPort = 0; // server port. (ex: 80, 8080, ...)
    private int mTimeout = 3000; // 3000 msec.
    private String mApiKey = "unknown"; // user's unique api key
    private String mAppID = "unknown"; // application id for developers.
    private String mLanguage = Language.LANGUAGE_KO; // language of the speech

    private String mEncoding = Encoding.SPEECH_SPEEX; // Encoding of speech data (ex: VORBIS, SPEEX)
    private String mService = "TTS";
    private String mUUID = "unknown"; // user's unique id.
    private String mModel = Build.HARDWARE;
    private String mOS = "Android-" + Build.VERSION.RELEASE;
    private String mSpeechText = "";
    private String mSpeechVoice = "WOMAN_1";
    private double mSpeechSpeed = 1.0;
    private double mSpeechVolume = 1.0;
    private String mSpeechStyle = "READ";
    private String mReserve1 = ""; //for further use
    private String mReserve2 = "";
    private String mReserve3 = "";
    private String mReserve4 = "";
    private String mReserve5 = "";
    private String mReserve6 = "";
    private String mReserve7 = "";
    private String mReserve8 = "";
    private String mReserve9 = "";
    private String mReserve10 = "";

    private static boolean isLoadLibrary = false;

    /**
     * static function to get a version string
     */
    public static native String getVersion();


    private static TextToSpeech mSavedTextToSpeech = null;
    /**
     * The context is stored on every call, even after the library is loaded. playTTS() needs it to
     * be set. If both loadLibrary attempts fail, context must be non-null for the cache-dir
     * fallback.
     */
    public static boolean initializeLibrary(Context context) {
        if (context != null)
            mContextGet = context;

        // A loaded library is never reloaded; later calls only update the context.
        if (isLoadLibrary == true)
            return true;

        try {
            System.loadLibrary("priveno-apklib");
            isLoadLibrary = true;
        } catch (UnsatisfiedLinkError ex1) {
            /**
             * Retry once, then fall back to extracting the library from the jar into the cache directory.
             */
            try {
                System.loadLibrary("priveno-apklib");
                isLoadLibrary = true;
            } catch (UnsatisfiedLinkError ex2) {

                String libraryPath = context.getCacheDir().getAbsolutePath()+"/libdialoid-apklib.so";
                String libraryPathInJar = findLibPath();
                try {
                    NativeHelper.installLibrary(libraryPathInJar, libraryPath);
                } catch (IOException e) {
                    return false; // failed to install the library from the jar
                }

                try {
                    System.load(libraryPath);
                } catch (Exception | UnsatisfiedLinkError e) {
                    return false;
                }

                isLoadLibrary = true;
            }
        }

        return true;
    }

    public static void finalizeLibrary() {
    }

    /**
     * Candidates are tried in a fixed order: armeabi before armeabi-v7a, and "libs" before "lib".
     * The first resource found wins, and empty is returned if none exists.
     */
    public static String findLibPath() {
        String strCheck = "/libs/armeabi/libdialoid-apklib.so";
        if(existLib(strCheck)) return strCheck;

        strCheck = "/lib/armeabi/libdialoid-apklib.so";
        if(existLib(strCheck)) return strCheck;

        strCheck = "/libs/armeabi-v7a/libdialoid-apklib.so";
        if(existLib(strCheck)) return strCheck;

        strCheck = "/lib/armeabi-v7a/libdialoid-apklib.so";
        if(existLib(strCheck)) return strCheck;

        return "";
    }

    /**
     * The leading slash makes the lookup absolute on NativeHelper's class loader.
     */
    public static boolean existLib(String src) {
        InputStream is = NativeHelper.class.getResourceAsStream(src);
        if(is == null) return false;
        try {
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * static function to get the shared TextToSpeech instance
     */
    public static TextToSpeech getInstance() {
        // Every caller shares this one lazily created instance, along with its settings.
        if (mSavedTextToSpeech == null) {
            mSavedTextToSpeech = new TextToSpeech();
        }
        return mSavedTextToSpeech;
    }

    /**
     * set the server host and port
     * @param server
     * @param port
     */
    public void setServer(String server, int port) {
        mHost = server;
        mPort = port;
    }


    /**
     * The Listener object whose event handlers will be invoked
     */
    private Listener mListener = null;
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * set the TTS Service name to use
     * @param service
     */
    public void setService(String service) {
        mService = service;
    }

    /**
     * set the language for TTS.
     * @param language : 2 letter ISO 639-1 character language code, and the
     * 2 letter ISO 3166-1 character country code separated by
     * and underscore (ex, "ko_KR")
     */
    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * set the User ID for TTS.
     * @param uuid
     */
    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    /**
     * set the api key for Priveno service.
     * @param apiKey
     */
    public void setAPIKey(String apiKey) {
        mApiKey = apiKey;
    }

    /**
     * set the timeout for TTS connection. (the default value is 3000ms)
     * @param msec
     */
    public void setTimeout(int msec) {
        mTimeout = msec;
    }

    public void setSpeechText(String text) {
        mSpeechText = text;
    }

    public void setSpeechVoice(String voiceID) {
        mSpeechVoice = voiceID;
    }

    public void setSpeechSpeed(double speed) {
        mSpeechSpeed = speed;
    }

    public void setSpeechVolume(double volume) {
        mSpeechVolume = volume;
    }

    public void setSpeechStyle(String style) {
        mSpeechStyle = style;
    }

    public void setReserve1(String reserve) {
        mReserve1 = reserve;
    }

    public void setReserve2(String reserve) {
        mReserve2 = reserve;
    }

    public void setReserve3(String reserve) {
        mReserve3 = reserve;
    }

    public void setReserve4(String reserve) {
        mReserve4 = reserve;
    }

    public void setReserve5(String reserve) {
        mReserve5 = reserve;
    }

    public void setReserve6(String reserve) {
        mReserve6 = reserve;
    }

    public void setReserve7(String reserve) {
        mReserve7 = reserve;
    }

    public void setReserve8(String reserve) {
        mReserve8 = reserve;
    }

    public void setReserve9(String reserve) {
        mReserve9 = reserve;
    }

    public void setReserve10(String reserve) {
        mReserve10 = reserve;
    }

    /**
     * Ask TTS server to transform the text to audio data.
     */

    public boolean playTTS() {

        // A new request is refused while the native session or the previous playback is still
        // running.
        if (isRunning() == true)
            return false;

        Log.d(TAG, " in makeTTSData()");

        try {
            if (mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null) {
                Log.d(TAG, "playTTS() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }
            PackageInfo packInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);

            if (makeTTSDataJNI(packInfo) == true){
                Log.d(TAG, " makeTTSDataJNI() true");
                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "playTTS() - NameNotFoundException");
        }

        Log.d(TAG, " makeTTSDataJNI() false");

        return false;
    }

    private native boolean makeTTSDataJNI(PackageInfo packInfo);


    /**
     * Playback is stopped first, which blocks until its thread exits, and only then is the native
     * session cancelled.
     */
    public boolean cancel() {
        Log.d(TAG, "TextToSpeech.cancel()");
        // Read once: the engine's thread clears the field when the session ends.
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null) {
            audioTrack.stop();
        }
        return cancelJNI();
    }
    private native boolean cancelJNI();

    /**
     * Waits for audio output first, then for the native session.
     */
    public void join() {
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null) {
            audioTrack.join();
        }
        joinJNI();
    }

    private native void joinJNI();

    /**
     * True while either the native session or the playback thread is active.
     */
    public boolean isRunning() {
        MyAudioTrack audioTrack = this.audioTrack;
        if (audioTrack != null)
            return isRunningJNI() || audioTrack.isRunning();
        else
            return isRunningJNI();
    }

    private native boolean isRunningJNI();


    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    private native int getSentDataSizeSessionJNI();

    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }
    private native int getRecvDataSizeSessionJNI();

    /**
     * The Listener interface
     *
     */
    public interface Listener {
        /**
         * Event handler that is used to notify client application.
         * @param error error code
         * @param description error description
         */
        public void onError(int error, String description);

        /**
         * Event handler that is used to notify client application that the TTS has done.
         */
        public void onInactive();
    }

    /**
     * Waiting for the playback thread first means onInactive fires only after queued audio and the
     * trailing silence have been written. The thread ends only once the end is flagged.
     */
    private void handleOnInactive() {
        if (audioTrack != null) {
            audioTrack.join();
        }
        audioTrack = null;

        if (mListener != null)
        {
            mListener.onInactive();
        }
    }

    /**
     * Each ready event starts a fresh playback thread, and later speech chunks are queued to it.
     */
    private void handleOnReady() {
        audioTrack = new MyAudioTrack();
        audioTrack.play();
        if (mListener != null)
        {
        }
    }

    /**
     * Chunks arriving while there is no playback object are dropped.
     */
    private void handleOnSpeech(short[] data, int intDataSize) {
        if (audioTrack != null) {
            audioTrack.addSpeech(data);
        }

        if (mListener != null)
        {
        }
    }

    /**
     * Lets the playback thread exit once its queue drains.
     */
    private void handleOnSpeechEnd() {
        if (audioTrack != null) {
            audioTrack.setIsSpeechEnd(true);
        }
        if (mListener != null)
        {
        }
    }

    private void handleOnTTSFileLocation(String datalocation) {
        if (mListener != null) {
        }
    }

    /**
     * Playback is aborted and its queued audio discarded before the listener hears of the error.
     */
    private void handleOnError(int code, String message) {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.join();
        }
        audioTrack = null;
        if (mListener != null) {
            mListener.onError(code, message);
        }
    }

}
