/*
 * Keeps one process-wide flag for SpeechRecognizer's native library. initializeLibrary stores
 * whatever the library's own initialize call returns, and finalizeLibrary clears it after
 * finalizing. All three accessors synchronize on the single eager instance, so a reader never sees
 * the flag mid-change.
 */
package net.daum.mf.speech.api;

import android.content.Context;

import com.priveno.speech.recognition.SpeechRecognizer;

/**
 * Loads and releases the speech engine that every SpeechRecognizerClient uses.
 */
public class SpeechRecognizerManager {
    private static final SpeechRecognizerManager instance = new SpeechRecognizerManager();

    private boolean initialized;

    public static SpeechRecognizerManager getInstance() {
        return instance;
    }

    private SpeechRecognizerManager() {
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void initializeLibrary(Context context) {
        initialized = SpeechRecognizer.initializeLibrary(context);
    }

    public synchronized void finalizeLibrary() {
        SpeechRecognizer.finalizeLibrary();
        initialized = false;
    }
}
