/*
 * Turns text into microphone input for tests. say plays the text through TextToSpeech while a
 * ShadowAudioTrack listener copies every written byte into a buffer. It waits for the engine to go
 * inactive and returns the bytes as little-endian 16-bit samples. feed makes ShadowAudioRecord
 * return those samples and then zeros. Short writes reach that listener only when
 * ShadowPcmAudioTrack is in the test's Robolectric config.
 */
package com.priveno.speech;

import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.priveno.speech.tts.TextToSpeech;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Speech for the tests: made by TextToSpeech, and fed to the microphone. */
public final class Speech {
    private Speech() {
    }

    /** ShadowAudioTrack hands on byte writes only; the 16-bit writes are handed on as bytes. */
    @Implements(AudioTrack.class)
    public static class ShadowPcmAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            // Little-endian, the same byte order in which say reads the captured bytes back.
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            // Halved so the count is in shorts again; e.g. 800 bytes written means 400 samples.
            return native_write_byte(bytes.array(), 0, size * 2, format, isBlocking) / 2;
        }
    }

    /** The 16 kHz samples that TextToSpeech plays for the text, its closing silence included. */
    public static short[] say(String language, String text) throws InterruptedException {
        // Room for 60 seconds at 16 kHz, 1,920,000 bytes; longer output makes put throw
        // BufferOverflowException.
        ByteBuffer played = ByteBuffer.allocate(16000 * 2 * 60).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.put(data);
            }
        };
        CountDownLatch done = new CountDownLatch(1);
        TextToSpeech tts = TextToSpeech.getInstance();
        tts.setLanguage(language);
        tts.setSpeechText(text);
        tts.setListener(new TextToSpeech.Listener() {
            public void onInactive() { done.countDown(); }
            public void onError(int code, String message) { }
        });
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            assertTrue(tts.playTTS());
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            // Removed in finally so a failed assertion does not leave it capturing audio in later
            // tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        synchronized (played) {
            short[] samples = new short[played.position() / 2];
            // flip sets the limit to the bytes written, so the short view covers exactly those
            // samples.
            played.flip();
            played.asShortBuffer().get(samples);
            return samples;
        }
    }

    /** The microphone hears these samples, then silence. */
    public static void feed(short[] speech) {
        feed(speech, new CountDownLatch(0));
    }

    /** The same, once the microphone is switched on: until then a read waits. */
    public static void feed(short[] speech, CountDownLatch switchedOn) {
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    switchedOn.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, position[0]++) {
                    // Past the end of the speech each sample is 0; position keeps counting across
                    // reads.
                    buffer[offset + i] = position[0] < speech.length ? speech[position[0]] : 0;
                }
                return size;
            }
        });
    }
}
