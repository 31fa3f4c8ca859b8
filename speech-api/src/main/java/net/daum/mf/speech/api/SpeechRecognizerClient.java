/*
 * Wraps one engine SpeechRecognizer per client. The Builder collects optional settings, and the
 * constructor applies the non-null ones and installs an adapter that forwards each engine callback
 * to the current SpeechRecognizeListener. The engine calls that adapter on its own threads while
 * the caller changes the listener and the flags, so those fields are volatile. startRecording
 * resets the flags for each run; stopRecording marks the coming result; cancelRecording ends the
 * run with no result and blocks until it has ended.
 */
package net.daum.mf.speech.api;

import android.os.Bundle;

import com.priveno.speech.recognition.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records and recognises speech with the engine's SpeechRecognizer, and reports it to a
 * SpeechRecognizeListener. SpeechRecognizerManager must have initialised the library first.
 */
public class SpeechRecognizerClient {
    /** The engine's energy of full-scale 16-bit audio, in dB. */
    private static final float FULL_SCALE_DB = 90.3f;

    /**
     * Any setter left uncalled stays null, and build() then leaves that recognizer setting at its
     * default.
     */
    public static class Builder {
        private String apiKey;
        private String userDictionary;
        private String serviceType;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** Phrases to recognise, one per line. */
        public Builder setUserDictionary(String userDictionary) {
            this.userDictionary = userDictionary;
            return this;
        }

        /** A service name of SpeechRecognizer.setService, e.g. "DICTATION" or "WORD". */
        public Builder setServiceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public SpeechRecognizerClient build() {
            return new SpeechRecognizerClient(this);
        }
    }

    private final SpeechRecognizer recognizer = new SpeechRecognizer();
    /**
     * Written by the caller and read on engine threads. Each callback copies it to a local first,
     * so a listener cleared midway is never called after the null check.
     */
    private volatile SpeechRecognizeListener listener;
    /**
     * Both flags are set per recording by the start and stop methods and read when the engine
     * reports.
     */
    private volatile boolean partialResults;
    private volatile boolean markedResult;

    private SpeechRecognizerClient(Builder builder) {
        // A value not given leaves the recognizer's own setting.
        if (builder.apiKey != null) {
            recognizer.setAPIKey(builder.apiKey);
        }
        if (builder.userDictionary != null) {
            recognizer.setUserDict(builder.userDictionary);
        }
        if (builder.serviceType != null) {
            recognizer.setService(builder.serviceType);
        }
        recognizer.setListener(new SpeechRecognizer.Listener() {
            public void onInactive() {
                SpeechRecognizeListener l = listener;
                if (l != null) l.onFinished();
            }

            public void onBeginPointDetect() {
                SpeechRecognizeListener l = listener;
                if (l != null) l.onBeginningOfSpeech();
            }

            public void onReady() {
                SpeechRecognizeListener l = listener;
                if (l != null) l.onReady();
            }

            public void onEndPointDetect() {
                SpeechRecognizeListener l = listener;
                if (l != null) l.onEndOfSpeech();
            }

            public void onPartialResult(String partialResult) {
                SpeechRecognizeListener l = listener;
                // Partial texts are dropped unless this recording asked for them.
                if (l != null && partialResults) l.onPartialResult(partialResult);
            }

            public void onFinalResult(String[] result) {
                SpeechRecognizeListener l = listener;
                if (l != null) {
                    Bundle results = new Bundle();
                    // The array is copied into an ArrayList because the Bundle stores only that
                    // list type.
                    results.putStringArrayList("recognition_results", new ArrayList<String>(Arrays.asList(result)));
                    // Read at result time, so a stopRecording that came before the result marks
                    // it.
                    results.putBoolean("is_marked_result", markedResult);
                    l.onResults(results);
                }
            }

            public void onFinalResultConf(String[] result, int[] conf) {
                // The confidences are dropped; the texts are delivered as an ordinary final
                // result.
                onFinalResult(result);
            }

            public void onError(int code, String message) {
                SpeechRecognizeListener l = listener;
                if (l != null) l.onError(code, message);
            }

            public void onEnergyChanged(int dbLevel) {
                SpeechRecognizeListener l = listener;
                // The level is scaled against full scale and clamped to the range 0 to 1. For
                // example, 45 dB gives 45 / 90.3 ≈ 0.50, 120 dB gives 1, and a negative level
                // gives 0.
                if (l != null) l.onAudioLevel(Math.max(0f, Math.min(1f, dbLevel / FULL_SCALE_DB)));
            }
        });
    }

    public void setSpeechRecognizeListener(SpeechRecognizeListener listener) {
        this.listener = listener;
    }

    /**
     * @param partialResults whether onPartialResult reports the text recognised so far
     * @return false while a recording runs, or when the engine refuses to start
     */
    public boolean startRecording(boolean partialResults) {
        // While a recording runs, the flags are left untouched, so the running recording keeps its
        // settings.
        if (recognizer.isRunning()) {
            return false;
        }
        this.partialResults = partialResults;
        // Cleared so that a result ending on its own, without stopRecording, comes unmarked.
        markedResult = false;
        return recognizer.startListening();
    }

    /** Ends the recording now; the result of what was heard comes marked. */
    public void stopRecording() {
        // Set before stopListening, so the final result on the engine's thread already sees it.
        markedResult = true;
        recognizer.stopListening();
    }

    /** Ends the recording with no result, and waits until it has ended. */
    public void cancelRecording() {
        recognizer.cancel();
        recognizer.join();
    }
}
