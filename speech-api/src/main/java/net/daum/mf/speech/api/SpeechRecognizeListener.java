/*
 * Receives the events that SpeechRecognizerClient forwards from its engine. onFinished follows the
 * engine going inactive, and onPartialResult fires only when startRecording asked for partial
 * results.
 */
package net.daum.mf.speech.api;

import android.os.Bundle;

/**
 * Events of a SpeechRecognizerClient's recording, called on the recognizer's own threads.
 */
public interface SpeechRecognizeListener {
    void onReady();

    void onBeginningOfSpeech();

    void onPartialResult(String partialResult);

    /**
     * @param audioLevel the loudness of the latest audio, from 0 (silence) to 1 (full scale)
     */
    void onAudioLevel(float audioLevel);

    void onEndOfSpeech();

    /**
     * @param results "recognition_results": the texts, best first (ArrayList of String);
     *            "is_marked_result": true when stopRecording asked for the result
     */
    void onResults(Bundle results);

    void onError(int errorCode, String errorMsg);

    void onFinished();
}
