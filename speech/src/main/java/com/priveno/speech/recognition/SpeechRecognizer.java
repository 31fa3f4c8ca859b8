/*
 * Drives a speech recognition session by pairing a native library with the AudioCapture microphone
 * thread. The static initializeLibrary loads that library, first by system name and then by
 * extracting it from a classpath resource into the app cache directory, and stores the Context
 * that startListening later needs. A recognizer holds configuration strings and flags, starts a
 * native session and only then audio capture, and feeds each captured frame to the native
 * addSpeech, whose returned level reaches the Listener as an energy change. Session control calls
 * delegate to native methods, and some private handleOn methods end capture before forwarding an
 * event to the Listener.
 */
package com.priveno.speech.recognition;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.priveno.speech.util.NativeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";

    // Constants used to identify Language.
    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
    }

    // Constants used to identify voice encoding method.
    public class Encoding {
        public static final String SPEECH_ADPCM = "ADPCM";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

    // Constants used to identify error code.
    public class ErrorCode {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_AUDIO = 1;
        public static final int ERROR_NETWORK = 2;
        public static final int ERROR_NETWORK_TIMEOUT = 3;
        public static final int ERROR_NO_RESULT = 4;
        public static final int ERROR_CLIENT_INETRNAL = 5;
        public static final int ERROR_SERVER_INTERNAL = 6;
        public static final int ERROR_SERVER_TIMEOUT = 7;
        public static final int ERROR_SERVER_AUTHENTICATION = 8;
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
        public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13;
    }

    public interface Listener {
        public void onInactive();
        public void onBeginPointDetect();
        public void onReady();
        public void onEndPointDetect();
        public void onPartialResult(String partialResult);
        public void onFinalResult(String[] result);
        public void onFinalResultConf(String[] intAryResult, int[]intAryConf);
        public void onError(int code, String message);
        public void onEnergyChanged(int dbLevel);
    }

    private String mHost = "";
    private int mPort = 0;
    /**
     * Milliseconds, the unit setTimeout takes.
     */
    private int mTimeout = 5000;
    /**
     * 20 equals the length in milliseconds of one AudioCapture frame: 320 samples at 16000 Hz is
     * 0.02 s.
     */
    private int mRecordSpeechInterval = 20;
    private int mSendSpeechInterval = 20;
    private int mRecognitionInterval = 200;
    private String mApiKey = "unknown";
    private String mAppID = "unknown";
    private String mLanguage = Language.LANGUAGE_KO;
    private String mEncoding = Encoding.SPEECH_ADPCM;
    private String mService = "DICTATION";
    private String mUUID = "unknown";
    /**
     * Device hardware name and Android release string, fixed when the instance is built.
     */
    private  String mModel = Build.HARDWARE;
    private  String mOS = "Android-" + Build.VERSION.RELEASE;
    private String mUserDict = "";
    private String mPingpongDictPath = "";
    private String mPingpongConfPath = "";
    private int mPingpongConfFlag = 0;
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
    private int mRecordingFlag = 0;
    private String mRecordingPath ="";
    private int mEncryptTextFlag = 0;

    private Listener mListener = null;
    private AudioCapture mAudioCapture = null;
    /**
     * Shared by all instances; once true, initializeLibrary returns at once without loading again.
     */
    private static boolean isLoadLibrary = false;
    /**
     * Instance handed out by getInstance, created on its first call.
     */
    private static SpeechRecognizer mSavedSpeechRecognizer = null;
    /**
     * Saved by initializeLibrary and read by startListening, so startListening needs an earlier
     * initializeLibrary call with a non-null context.
     */
    private static Context mContextGet;

    public static boolean initializeLibrary(Context context) {
        // Stored before the early return, so a later call can replace the context even when the
        // library is already loaded; a null context keeps the previous one.
        if(context != null)
        	mContextGet = context;
        
        if (isLoadLibrary) {
            return true;
        }
        String libName = "priveno-apklib";
        String preLoadLibname = "Daum" + libName;
        // Tries the plain library name first, then a prefixed name; either success marks the
        // library loaded and returns true.
        try {
            System.loadLibrary(libName);
            isLoadLibrary = true;
            Log.d(TAG, "initializeLibrary() - libName:" + libName);
            return true;
        } catch (UnsatisfiedLinkError ex1) {
            try {
            	System.loadLibrary(preLoadLibname);
            	isLoadLibrary = true;
            	Log.d(TAG, "initializeLibrary() - preLoadLibname:" + preLoadLibname);
            	return true;
            } catch(UnsatisfiedLinkError ex2) {
            }
        }

        // Fall back to extracting the library from the jar into the cache directory
        String libraryPath = context.getCacheDir().getAbsolutePath() + "/lib" + libName + ".so";
        // Reached only when both loads failed; the context was dereferenced on the line above, so
        // this path needs a non-null context.
        String libraryPathInJar = SpeechRecognizer.findLibPath();
        Log.d(TAG, "initializeLibrary() - libraryPathInJar:" + libraryPathInJar);
        try {
            NativeHelper.installLibrary(libraryPathInJar, libraryPath);
        } catch (IOException e) {
            Log.d(TAG, "initializeLibrary() - libraryPathInJar:" + libraryPathInJar + " libraryPath:" + libraryPath);
            Log.d(TAG, "initializeLibrary() - e:" + e.getMessage());
            // A failed copy returns false and leaves isLoadLibrary false, so the next call retries
            // every step.
            return false;
        }

        try {
            // System.load takes the absolute file path built above, unlike loadLibrary, which
            // takes a bare name.
            System.load(libraryPath);
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.d(TAG, "initializeLibrary() - libraryPath:" + libraryPath);
            Log.d(TAG, "initializeLibrary() - e:" + e.getMessage());
            return false;
        }
        
        
        isLoadLibrary = true;

        return true;
    }

    /**
     * Checks the paths in a fixed order (libs/armeabi, lib/armeabi, libs/armeabi-v7a,
     * lib/armeabi-v7a) and returns the first one existLib finds, or the empty string when none is
     * present.
     */
    public static String findLibPath() {
        String strCheck = "/libs/armeabi/lib"+"priveno-apklib.so";
        if (existLib(strCheck)) {
            return strCheck;
        }

        strCheck ="/lib/armeabi/lib"+"priveno-apklib.so";
        if (existLib(strCheck)) {
            return strCheck;
        }

        strCheck ="/libs/armeabi-v7a/lib"+"priveno-apklib.so";
        if (existLib(strCheck)) {
            return strCheck;
        }

        strCheck ="/lib/armeabi-v7a/lib"+"priveno-apklib.so";
        if (existLib(strCheck)) {
            return strCheck;
        }

        return "";
    }

    /**
     * A leading slash makes getResourceAsStream resolve the path from the classpath root; the
     * stream is opened only to test presence and then closed, with a close failure ignored.
     */
    public static boolean existLib(String src) {
        InputStream is = NativeHelper.class.getResourceAsStream(src);
        if(is == null) {
            return false;
        }
        try {
            is.close();
        } catch (IOException e) {
        }

        return true;
    }

    public static void finalizeLibrary() {
    }

    public static native String getVersion();
    
    /**
     * Lazily creates the shared instance on first call; the public constructor still allows other,
     * separate instances.
     */
    public static SpeechRecognizer getInstance() {
        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        return mSavedSpeechRecognizer;
    }

    public SpeechRecognizer() {
        mAudioCapture = new AudioCapture();
        // Bridges capture events: capture start becomes onReady, each frame goes to the native
        // addSpeech and its result is reported as energy, and a capture error reports ERROR_AUDIO
        // and then cancels the session.
        mAudioCapture.setListener(new AudioCapture.Listener() {
            @Override
            public void onStart() {
                if (mListener != null) mListener.onReady();
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onRecord(short[] speech) {
                // Frames hold 320 samples, or a shorter copy when a read returned fewer.
                int energy = addSpeech(speech);
                handleOnEnergyChanged(energy);
            }

            @Override
            public void onError(int errorCode) {
                // When this runs on the capture thread, handleOnError's join returns at once
                // because AudioCapture.join skips its own thread. When start found a capture
                // thread already running, the error arrives on the caller's thread instead, and
                // join waits for that running capture to end before cancel runs.
                handleOnError(errorCode, "failed AudioRecorder");
                cancel();
            }
        });
    }
    
    public void setServer(String server, int port) {
        this.mHost = server;
        this.mPort = port;
    }
    
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Maps each accepted alias to one service name, for example "SEARCH" or "SERVICE_WEB" to
     * "WEB"; an unrecognized name leaves the current service unchanged, and a null name throws
     * from equals.
     */
    public void setService(String service) {
        if (service.equals("SERVICE_WAKEUP") || service.equals("WAKEUP")) {
            mService = "WAKEUP";
        } else if (service.equals("SERVICE_EIWR") || service.equals("EIWR") || service.equals("EWORD")) {
            mService = "EWORD";
        } else if (service.equals("SERVICE_IWR") || service.equals("WORD")) {
            mService = "WORD";
        } else if (service.equals("SERVICE_DICTATION") || service.equals("DICTATION")) {
            mService = "DICTATION";
        } else if (service.equals("SERVICE_WEB") || service.equals("WEB") || service.equals("SEARCH")) {
            mService = "WEB";
        } else if (service.equals("SERVICE_LOCAL") || service.equals("LOCAL")) {
            mService = "LOCAL";
        } else if (service.equals("SERVICE_KIDSAPP") || service.equals("KIDSAPP")) {
            mService = "KIDSAPP";
        } else if (service.equals("SERVICE_TEST") || service.equals("TEST")) {
            mService = "TEST";
        } else if (service.equals("LGUP_DICTATION")) {
            mService = "LGUP_DICTATION";
        } else if (service.equals("LGUP_WORD")) {
            mService = "LGUP_WORD";
        } else if (service.equals("LGUP_PHNNUM")) {
            mService = "LGUP_PHNNUM";
        }
    }
    
    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public void setUserDict(String userDict) {
        this.mUserDict = userDict;
    }

    public void setUUID(String UUID) {
        this.mUUID = UUID;
    }

    public void setAPIKey(String apiKey) {
        this.mApiKey = apiKey;
    }

    public void setTimeout(int msec) {
        this.mTimeout = msec;
    }

    public void setPingpongDictPath(String pingpongDictPath){
    	this.mPingpongDictPath = pingpongDictPath;
    }
    
    public void setReserve1(String value){
    	this.mReserve1 = value;
    }
    
    public void setReserve2(String value){
    	this.mReserve2 = value;
    }
    
    public void setReserve3(String value){
    	this.mReserve3 = value;
    }
    
    public void setReserve4(String value){
    	this.mReserve4 = value;
    }
    
    public void setReserve5(String value){
    	this.mReserve5 = value;
    }
    
    public void setReserve6(String value){
    	this.mReserve6 = value;
    }
    
    public void setReserve7(String value){
    	this.mReserve7 = value;
    }
    
    public void setReserve8(String value){
    	this.mReserve8 = value;
    }
    
    public void setReserve9(String value){
    	this.mReserve9 = value;
    }
    
    public void setReserve10(String value){
    	this.mReserve10 = value;
    }
    
    public void setPingpongConfPath(String pingpongConfPath){
    	this.mPingpongConfPath = pingpongConfPath;
    }
    
    public void setPingpongConfFlag(int flag){
    	this.mPingpongConfFlag = flag;
    }
    
    public void setRecordingPath(String sampleSavePath){
    	Log.d(TAG, "setRecordingPath() - recordingPath : " + sampleSavePath);
    	// Creates missing directories; a failed mkdirs is only logged and the path is stored
    	// anyway.
    	File path = new File(sampleSavePath);
        if(path.exists() == false) {
            if (path.mkdirs() == false) {
                Log.d(TAG, "setRecordingPath() - create directory failed");
            }
        }
    	this.mRecordingPath = sampleSavePath;
    }
    
    public void setRecordingFlag(int flag){
    	this.mRecordingFlag = flag;
    }
    
    public void setEncryptTextFlag(int flag){
    	this.mEncryptTextFlag = flag;
    }

    public boolean startListening() {
        Log.d(TAG, "startListening()");
        PackageInfo packInfo = null;
        try {
            Log.d(TAG, "startListening()" + mContextGet.getPackageName());

        	// This lookup only logs; the next line fetches the same PackageInfo again for the
        	// native call.
        	if (null != mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0)) {
        	    Log.d(TAG, "startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
        	}

            packInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            // Capture starts only after the native session accepts the start, so a rejected start
            // returns false with no capture thread created.
            if (startListeningJNI(packInfo)) {
                mAudioCapture.start();
                return true;
            }  else {
                Log.d(TAG, "startListening() - startListeningJNI: false");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package returns false without starting capture.
            Log.d(TAG, "startListening() - NameNotFoundException");
        }

        return false;
    }

    public boolean stopListening() {
        // Only the native side is told; capture keeps running until its run flag is cleared by
        // cancel or by a handleOn method that stops it.
        return stopListeningJNI();
    }

    public boolean cancel() {
        // Clears the capture run flag without waiting, so a read already in progress can still
        // deliver one more frame to addSpeech while cancelJNI runs.
        mAudioCapture.stop();
        return cancelJNI();
    }

    public void join() {
        // Waits for the capture thread first, so no addSpeech call from it overlaps joinJNI.
        mAudioCapture.join();

        joinJNI();
    }

    public boolean isRunning() {
        return isRunningJNI();
    }

    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }

    //---------------------------------------------------------------------
    // SpeechRecognizer Callback
    //---------------------------------------------------------------------
    private void handleOnInactive() {
        // Stop then join ends capture before the Listener hears the event, so no onRecord or
        // energy callback follows it.
        mAudioCapture.stop();
        mAudioCapture.join();
        if (mListener != null) mListener.onInactive();
    }

    private void handleOnReady() {
        // nothing to do
    }

    private void handleOnBeginPointDetect() {
        if (mListener != null) mListener.onBeginPointDetect();
    }

    private void handleOnEnergyChanged(int energy) {
        if (mListener != null) mListener.onEnergyChanged(energy);
    }

    private void handleOnPartialResult(String partialResult) {
        if (mListener != null) mListener.onPartialResult(partialResult);
    }

    private void handleOnEndPointDetect() {
        // Same ordering as handleOnInactive: capture is over before onEndPointDetect reaches the
        // Listener.
        mAudioCapture.stop();
        mAudioCapture.join();
        if (mListener != null) mListener.onEndPointDetect();
    }

    private void handleOnFinalResult(String[] mutiFinalResult) {
        if (mListener != null) mListener.onFinalResult(mutiFinalResult);
    }

    private void handleOnFinalResultConf(String[] mutiFinalResult, int[] mutiFinalResultConf) {
        if (mListener != null) mListener.onFinalResultConf( mutiFinalResult, mutiFinalResultConf);
    }

    private void handleOnError(int errorCode, String message) {
        // Stops and waits for capture before reporting, so the Listener sees the error after the
        // last frame; on the capture thread the join returns immediately.
        mAudioCapture.stop();
        mAudioCapture.join();
        if (mListener != null) mListener.onError(errorCode, message);
    }
    //---------------------------------------------------------------------
    // JNI
    //---------------------------------------------------------------------
    private native boolean startListeningJNI(PackageInfo packInfo);
    private native boolean stopListeningJNI();
    private native boolean cancelJNI();
    private native void joinJNI();
    private native boolean isRunningJNI();
    private native int getSentDataSizeSessionJNI();
    private native int getRecvDataSizeSessionJNI();

    /**
     * Receives one captured frame per call and returns the int that onRecord forwards as
     * onEnergyChanged's level.
     */
    private native int addSpeech(short[] speech);

}
