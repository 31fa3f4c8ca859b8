/*
 * Exercises SpeechRecognizer and TextToSpeech directly under Robolectric, feeding the recognizer
 * audio from Speech and capturing TTS output through ShadowPcmAudioTrack. Both engines report to
 * event, which collapses consecutive repeats and counts down the inactive latch. awaitInactive
 * waits for that latch and swaps in a fresh one, so each phase of a test must reach inactive
 * before the next phase starts. Tests then compare the event list, or parts of it, with the
 * expected callback order and error codes.
 */
package com.priveno.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioRecord;

import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.tts.TextToSpeech;
import com.priveno.speech.util.NativeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speech.ShadowPcmAudioTrack.class)
public class SpeechEngineTest {
    private static final String DICT = "open the map\ncall my mother\nplay music";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private CountDownLatch inactive = new CountDownLatch(1);

    private synchronized void event(String name) {
        // Only a repeat of the event just before is dropped: [energy, energy, silence, energy] is
        // kept as [energy, silence, energy].
        if (events.isEmpty() || !events.get(events.size() - 1).equals(name)) {
            events.add(name);
        }
        if (name.equals("inactive")) {
            inactive.countDown();
        }
    }

    private void awaitInactive() throws InterruptedException {
        assertTrue(inactive.await(60, TimeUnit.SECONDS));
        // A fresh latch is needed because the spent one would let the next phase's wait return at
        // once.
        inactive = new CountDownLatch(1);
    }

    @Before
    public void setUp() {
        // TextToSpeech is loaded too because Speech.say synthesizes the recognizer's input with
        // it.
        assertTrue(TextToSpeech.initializeLibrary(context));
        assertTrue(SpeechRecognizer.initializeLibrary(context));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private TextToSpeech tts(String text) {
        TextToSpeech tts = TextToSpeech.getInstance();
        tts.setLanguage(TextToSpeech.Language.LANGUAGE_KO);
        tts.setSpeechText(text);
        tts.setListener(new TextToSpeech.Listener() {
            public void onInactive() { event("inactive"); }
            public void onError(int code, String message) { event("error " + code); }
        });
        return tts;
    }

    /**
     * onPartial is called with the recognizer inside each partial callback, letting a test stop or
     * cancel mid-speech.
     */
    private SpeechRecognizer recognizer(String dict, Consumer<SpeechRecognizer> onPartial) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.setLanguage(SpeechRecognizer.Language.LANGUAGE_EN);
        recognizer.setUserDict(dict);
        recognizer.setListener(new SpeechRecognizer.Listener() {
            public void onInactive() { event("inactive"); }
            public void onBeginPointDetect() { event("begin"); }
            public void onReady() { event("ready"); }
            public void onEndPointDetect() { event("end"); }
            public void onPartialResult(String partialResult) {
                event("partial");
                onPartial.accept(recognizer);
            }
            public void onFinalResult(String[] result) { event("final " + result[0]); }
            public void onFinalResultConf(String[] result, int[] conf) { event("final " + result[0]); }
            public void onError(int code, String message) { event("error " + code); }
            // A level of 0 or below is logged as silence, and anything above as energy.
            public void onEnergyChanged(int dbLevel) { event(dbLevel > 0 ? "energy" : "silence"); }
        });
        return recognizer;
    }

    @Test
    public void recognisesAPhraseOfTheUserDictionary() throws InterruptedException {
        Speech.feed(Speech.say(SpeechRecognizer.Language.LANGUAGE_EN, "open the map"));
        SpeechRecognizer recognizer = recognizer(DICT, r -> { });
        assertTrue(recognizer.startListening());
        awaitInactive();
        recognizer.join();
        assertFalse(recognizer.isRunning());
        assertTrue(recognizer.getSentDataSizeSession() > 0);
        // Silence events are dropped so the expected list does not depend on the quiet around the
        // speech.
        events.removeIf("silence"::equals);
        // After that only first occurrences remain, so energy heard after begin folds into its
        // first place after ready.
        assertEquals("[ready, energy, begin, partial, end, final open the map, inactive]",
                new ArrayList<>(new LinkedHashSet<>(events)).toString());
    }

    @Test
    public void stopGivesWhatWasHeardAndCancelGivesNothing() throws InterruptedException {
        short[] speech = Speech.say(SpeechRecognizer.Language.LANGUAGE_EN, "open the map");
        Speech.feed(speech);
        // Stops at the first partial result, so the final result may hold only the words heard so
        // far.
        SpeechRecognizer recognizer = recognizer(DICT, SpeechRecognizer::stopListening);
        assertTrue(recognizer.startListening());
        awaitInactive();
        String result = events.get(events.size() - 2);
        // substring(6) drops "final ", and the rest must start the phrase, e.g. "open" or "open
        // the".
        assertTrue(result, result.startsWith("final ") && "open the map".startsWith(result.substring(6)));
        assertTrue(events.contains("end"));

        events.clear();
        Speech.feed(speech);
        recognizer = recognizer(DICT, SpeechRecognizer::cancel);
        assertTrue(recognizer.startListening());
        awaitInactive();
        // Cancelling at the first partial must give neither a final result nor an end point.
        assertFalse(events.toString(), events.toString().contains("final") || events.contains("end"));
    }

    @Test
    public void silenceAndAMissingDictionaryEndInErrors() throws InterruptedException {
        // Nothing is fed in this phase; the expected events show only silence heard, then error 4.
        SpeechRecognizer recognizer = recognizer(DICT, r -> { });
        assertTrue(recognizer.startListening());
        assertFalse(recognizer.startListening());
        awaitInactive();
        assertEquals("[ready, silence, error 4, inactive]", events.toString());

        events.clear();
        recognizer = recognizer("", r -> { });
        recognizer.setService("WORD");
        assertTrue(recognizer.startListening());
        awaitInactive();
        assertTrue(events.toString(), events.contains("error 12"));

        // A lost microphone is an audio error, not silence.
        events.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // AudioRecord's code for a recording object that is no longer valid; the expected
                // events show it reported as error 1, with no silence event.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        assertTrue(recognizer(DICT, r -> { }).startListening());
        awaitInactive();
        assertEquals("[ready, error 1, inactive]", events.toString());
    }

    /** Samples from the first loud one to the last. */
    private static int loudSpan(short[] samples, int end) {
        int first = 0;
        int last = end - 1;
        while (first < last && Math.abs(samples[first]) < 300) {
            first++;
        }
        while (last > first && Math.abs(samples[last]) < 300) {
            last--;
        }
        return last - first;
    }

    @Test
    public void speaksTheTextAt16kHz() throws Exception {
        short[] samples = Speech.say(TextToSpeech.Language.LANGUAGE_KO, "안녕하세요");
        // Needs espeak-ng on the PATH; its WAV output on stdout is the reference for how long the
        // speech should last.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "ko", "--stdout", "안녕하세요").start();
        short[] wav;
        try (InputStream in = espeak.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            // Skips the 44-byte canonical WAV header and reads the rest as little-endian 16-bit
            // samples.
            wav = new short[(bytes.length - 44) / 2];
            ByteBuffer.wrap(bytes, 44, wav.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wav);
        }
        // The last 4800 samples, 0.3 s at 16 kHz, must all be zero: the closing silence that say
        // keeps.
        int speech = samples.length - 4800;
        assertTrue(IntStream.range(speech, samples.length).allMatch(i -> samples[i] == 0));
        // Rescales the span to the reference's 22050 Hz rate, e.g. 16000 samples become 22050.
        long heard = loudSpan(samples, speech) * 22050L / 16000;
        int expected = loudSpan(wav, wav.length);
        // The spans must agree to within a tenth of the reference's.
        assertTrue(heard + " vs " + expected, Math.abs(heard - expected) < expected / 10);

        TextToSpeech tts = tts("안녕하세요");
        assertTrue(tts.playTTS());
        // Refused while the first playback runs, and without adding an event.
        assertFalse(tts.playTTS());
        awaitInactive();
        tts.join();
        assertEquals("[inactive]", events.toString());
    }

    @Test
    public void emptyTextFailsAndCancelStopsSpeech() throws InterruptedException {
        // Empty text is accepted by playTTS, then reported as error 9 before inactive.
        assertTrue(tts("").playTTS());
        awaitInactive();
        assertEquals("[error 9, inactive]", events.toString());

        events.clear();
        // A long text, so cancel is called while speech is still under way; the expected events
        // hold no error.
        char[] longText = new char[2000];
        Arrays.fill(longText, '가');
        TextToSpeech tts = tts(new String(longText));
        assertTrue(tts.playTTS());
        assertTrue(tts.cancel());
        awaitInactive();
        tts.join();
        assertFalse(tts.isRunning());
        assertEquals("[inactive]", events.toString());
    }

    @Test
    public void libraryInstallNeedsTheLibraryInTheClassPath() throws IOException {
        assertEquals("", SpeechRecognizer.findLibPath());
        File target = new File(context.getCacheDir(), "copy");
        try {
            NativeHelper.installLibrary("", target.getPath());
            fail();
        } catch (IOException expected) {
        }
        // Any class path resource works; the copy's bytes are then checked against that file's
        // known content.
        NativeHelper.installLibrary("/robolectric.properties", target.getPath());
        assertEquals("sdk=35\n", new String(java.nio.file.Files.readAllBytes(target.toPath())));
    }
}
