package com.priveno.speech.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * Records 16 kHz mono 16-bit PCM on its own thread and hands each 20 ms frame to the listener
 * until stopped.
 */
public class AudioCapture implements Runnable {
    private static final String TAG = "AudioCapture";

    public interface Listener {
        // Capture start
        void onStart();

        // Capture end
        void onStop();

        // Capture error
        void onError(int errorCode);

        // Recording speech
        void onRecord(short[] speech);
    }

    // Recording speech frequency
    private static final int SAMPLING_FREQ = 16000;

    // Recording speech max seconds
    private static final int SAMPLING_MAX_SECS = 5;

    /**
     * 16000 / 1000 * 2 * 5 * 1000 = 160000 bytes, room for five seconds of 16-bit mono audio.
     */
    private static final int SAMPLING_BUFFER_SIZE_IN_BYTES
            = SAMPLING_FREQ / 1000 * 2 * SAMPLING_MAX_SECS * 1000;


    // size of buffer to store speech each time, 320 * 2 = 640 bytes = 20ms
    private static final int FRAME_SIZE = 320;
    /**
     * Reused for every read, so the array passed to onRecord is overwritten by the next frame.
     */
    private short[] speech = new short[FRAME_SIZE];

    private Listener listener;
    private Thread thread;
    private volatile boolean runFlag;

    private AudioRecord audioRecord;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // Only one capture at a time; starting again before the thread has ended reports
        // ERROR_AUDIO.
        if (this.thread != null) {
            if (listener != null) {
                listener.onError(SpeechRecognizer.ErrorCode.ERROR_AUDIO);
            }
            return;
        }

        this.thread = new Thread(this);
        this.thread.setName(TAG);
        // Set before the thread runs, so a stop() that comes first is not overwritten.
        runFlag = true;
        this.thread.start();
    }

    public void stop() {
        if (this.thread == null) {
            return;
        }
        // Only clears the flag; the loop exits after the current read returns. Call join to wait
        // for it.
        runFlag = false;
    }

    public void join() {
        // Read once: the capture thread clears the field as it ends. The capture thread itself,
        // reporting an error, does not wait for its own end.
        Thread thread = this.thread;
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "AudioCapture started");

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLING_FREQ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    SAMPLING_BUFFER_SIZE_IN_BYTES);
            audioRecord.startRecording();

            if (listener != null) listener.onStart();
            while (runFlag) {
                int read = audioRecord.read(speech, 0, FRAME_SIZE);
                // A negative count is an error code, such as a lost device.
                if (read < 0) {
                    if (listener != null) listener.onError(SpeechRecognizer.ErrorCode.ERROR_AUDIO);
                    break;
                }
                if (listener != null) listener.onRecord(read < FRAME_SIZE ? Arrays.copyOf(speech, read) : speech);
            }
        } catch (Exception e) {
            if (listener != null) listener.onError(SpeechRecognizer.ErrorCode.ERROR_AUDIO);
        } finally {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                // Released whether or not it initialized: a failed recorder holds resources too.
                audioRecord.release();
            }
        }
        // Cleared before onStop, so start may be called again from that callback.
        this.thread = null;

        if (listener != null) listener.onStop();
        Log.d(TAG, "AudioCapture stopped");
    }
}
