/*
 * Drives SpeechRecognizerClient end to end under Robolectric. setUp loads both native libraries,
 * synthesizes a phrase with TextToSpeech and queues it as microphone input. It then builds a
 * client whose listener records each callback as a name. record runs one session, waits for
 * onFinished and returns the names in first-seen order, which each test compares with the callback
 * order it expects.
 */
package net.daum.mf.speech.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.priveno.speech.Speech;
import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
public class SpeechRecognizerClientTest {
    private final List<String> events = new ArrayList<>();
    private CountDownLatch finished = new CountDownLatch(1);
    private SpeechRecognizerClient client;
    private boolean stopOnPartial;

    private synchronized void event(String name) {
        events.add(name);
    }

    @Before
    public void setUp() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        SpeechRecognizerManager.getInstance().initializeLibrary(context);
        assertTrue(SpeechRecognizerManager.getInstance().isInitialized());
        TextToSpeech.initializeLibrary(context);
        // The phrase becomes what AudioRecord reads, followed by endless zeros, so the session
        // hears it once and then silence.
        Speech.feed(Speech.say(SpeechRecognizer.Language.LANGUAGE_EN, "open the map"));
        client = new SpeechRecognizerClient.Builder().setUserDictionary("open the map\ncall my mother\nplay music").build();
        client.setSpeechRecognizeListener(new SpeechRecognizeListener() {
            public void onReady() { event("ready"); }
            public void onBeginningOfSpeech() { event("begin"); }
            public void onPartialResult(String partialResult) {
                event("partial");
                // Stopping from inside the first partial callback ends the session early; that
                // test expects the result to be flagged as marked.
                if (stopOnPartial) {
                    client.stopRecording();
                }
            }
            // An out-of-range level is logged as "bad level", which would break the expected
            // lists.
            public void onAudioLevel(float audioLevel) { event(audioLevel >= 0 && audioLevel <= 1 ? "level" : "bad level"); }
            public void onEndOfSpeech() { event("end"); }
            public void onResults(Bundle results) {
                event("results " + results.getStringArrayList("recognition_results").get(0) + " "
                        + results.getBoolean("is_marked_result"));
            }
            public void onError(int errorCode, String errorMsg) { event("error " + errorCode); }
            public void onFinished() {
                event("finished");
                finished.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private String record() throws InterruptedException {
        assertTrue(client.startRecording(true));
        // A second start while the session runs must be refused.
        assertFalse(client.startRecording(true));
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        // LinkedHashSet keeps each name's first occurrence in order, e.g. [ready, level, level,
        // begin, level] becomes [ready, level, begin].
        return new ArrayList<>(new LinkedHashSet<>(events)).toString();
    }

    @Test
    public void recognisesSpeechIntoResults() throws InterruptedException {
        assertEquals("[ready, level, begin, partial, end, results open the map false, finished]", record());
    }

    @Test
    public void stopRecordingGivesAMarkedResult() throws InterruptedException {
        stopOnPartial = true;
        String events = record();
        // The stop can land after one, two or three words, so the marked result is any leading
        // part of the phrase.
        assertTrue(events, events.matches(".*, end, results open( the( map)?)? true, finished]"));
    }
}
