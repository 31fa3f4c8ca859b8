/*
 * Robolectric tests that drive SpeechActivity end to end with synthesised speech. setUp grants the
 * permissions, connects a Wi-Fi network and initialises the speech library. start() then launches
 * the screen with a three-phrase user dictionary. speak() queues audio behind the microphoneOn
 * latch, so a test decides when speech arrives. runUntil pumps the main looper while the
 * recognizer's threads post their results. Each test reads views and the result Intent through
 * Robolectric shadows, and tearDown destroys whatever screen is still alive.
 */
package net.daum.mf.speech.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priveno.speech.Speech;
import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.daum.mf.speech.api.SpeechRecognizerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speech.ShadowPcmAudioTrack.class)
public class SpeechActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SpeechActivity> controller;
    private SpeechActivity activity;

    @Before
    public void setUp() {
        // Network state and audio recording are both needed before the screen will listen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO);
        setNetwork(true);
        // The library is initialised with the application before any test calls start or speak.
        TextToSpeech.initializeLibrary(app);
    }

    @After
    public void tearDown() {
        // A test that destroyed its own screen, as the wrong-canvas test does, must not be
        // destroyed a second time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Drops the counting audio source that the no-network test installs, so it cannot reach
        // later tests.
        ShadowAudioRecord.clearSource();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. Otherwise the device has a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void start(boolean showSuggestList) {
        // The dictionary is newline-separated, so the recognizer chooses among these three
        // phrases.
        Intent intent = new Intent(app, SpeechActivity.class)
                .putExtra(SpeechRecognizerActivity.EXTRA_KEY_USER_DICTIONARY, "open the map\ncall my mother\nplay music")
                .putExtra(SpeechRecognizerActivity.EXTRA_KEY_SHOW_SUGGEST_LIST, showSuggestList);
        // setup() takes the activity through create, start and resume, so its views exist when the
        // call returns.
        controller = Robolectric.buildActivity(SpeechActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Holds the fed audio until counted down, letting a test check the screen's first message
     * before any speech is heard.
     */
    private final CountDownLatch microphoneOn = new CountDownLatch(1);

    private void speak() throws InterruptedException {
        Speech.feed(Speech.say(SpeechRecognizer.Language.LANGUAGE_EN, "open the map"), microphoneOn);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main thread's tasks until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of about 10 ms each, roughly 30 seconds. Each round runs the
        // main-thread tasks that the recognizer posted and then yields to its threads.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(condition.getAsBoolean());
    }

    private ListView suggestions() throws InterruptedException {
        speak();
        start(true);
        // The latch is still closed, so no speech has arrived yet and the prompt is still showing.
        assertEquals(activity.getString(R.string.please_speak), text(R.id.text_message));
        microphoneOn.countDown();
        runUntil(() -> visible(R.id.list_suggest_portrait));
        // The partial text is non-empty, which proves partial results were reported before the
        // suggestions appeared.
        assertFalse("partial text shown", text(R.id.text_intermediate_message).isEmpty());
        assertEquals(activity.getString(R.string.select_that_you_speak_from_suggest), text(R.id.text_message));
        ListView list = activity.findViewById(R.id.list_suggest_portrait);
        // The list must offer between one and five choices.
        assertTrue(list.getAdapter().getCount() >= 1 && list.getAdapter().getCount() <= 5);
        return list;
    }

    @Test
    public void aTappedSuggestionIsTheResult() throws InterruptedException {
        ListView list = suggestions();
        // Builds the first suggestion row; its click is what chooses the result.
        TextView item = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("open the map", item.getText().toString());
        item.performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("open the map", result.getStringArrayListExtra(SpeechActivity.EXTRA_RESULTS).get(0));
        // The default is true, so this passes only when the extra is present and false: a tapped
        // choice is unmarked.
        assertFalse(result.getBooleanExtra(SpeechActivity.EXTRA_MARKED_RESULT, true));
    }

    @Test
    public void rotationCarriesTheSuggestionsOver() throws InterruptedException {
        suggestions();
        // A copy is changed, so the activity's own configuration is left untouched.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(configuration);
        // In landscape the suggestions move to the landscape layout and the portrait list is
        // hidden.
        assertTrue(visible(R.id.layout_suggest_landscape));
        assertFalse(visible(R.id.list_suggest_portrait));
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(configuration);
        assertTrue(visible(R.id.list_suggest_portrait));
        assertFalse(visible(R.id.layout_suggest_landscape));
        // After turning back, the suggestions and their prompt are still shown, so the state
        // survived both changes.
        assertEquals(activity.getString(R.string.select_that_you_speak_from_suggest), text(R.id.text_message));
    }

    /** An app whose layout gives a plain view as the canvas. */
    public static class WrongCanvasActivity extends SpeechActivity {
        @Override
        protected void onResourcesWillInitialize() {
            super.onResourcesWillInitialize();
            // Put after super's call, this entry replaces the canvas id set there.
            putViewId(RES_VIEWID.CANVAS_SURFACE_VIEW, R.id.text_tip);
        }
    }

    @Test
    public void aCanvasThatIsNoSurfaceViewFinishesTheScreen() {
        // Only create() runs, with no extras; the screen finishes during that step.
        ActivityController<WrongCanvasActivity> wrong = Robolectric.buildActivity(WrongCanvasActivity.class).create();
        activity = wrong.get();
        assertTrue(activity.isFinishing());
        // Destroyed here so that tearDown sees the screen as already destroyed.
        wrong.destroy();
    }

    @Test
    public void backClosesTheSuggestionsFirst() throws InterruptedException {
        suggestions();
        // The first back press only hides the suggestions and restores the prompt. The second
        // press finishes the screen.
        activity.onBackPressed();
        assertFalse(visible(R.id.list_suggest_portrait));
        assertEquals(activity.getString(R.string.please_speak), text(R.id.text_message));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSuggestionsTheResultComesASecondLater() throws InterruptedException {
        speak();
        // The latch opens before start, so speech flows as soon as the screen listens and no
        // prompt check is made.
        microphoneOn.countDown();
        start(false);
        // The chosen text shows as a coloured span; partial texts are plain.
        runUntil(() -> ((TextView) activity.findViewById(R.id.text_intermediate_message)).getText() instanceof Spanned);
        assertEquals("open the map", text(R.id.text_intermediate_message));
        // 999 ms after the chosen text shows, the screen is still open, and 1 ms more closes it.
        // So the result is delivered exactly 1000 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("open the map", result.getStringArrayListExtra(SpeechActivity.EXTRA_RESULTS).get(0));
        // The default is false, so this passes only if the result came marked.
        assertTrue(result.getBooleanExtra(SpeechActivity.EXTRA_MARKED_RESULT, false));
    }

    @Test
    public void silenceFails() throws InterruptedException {
        // No audio is fed, so the recognizer hears silence and reports ERROR_NO_RESULT.
        start(true);
        runUntil(() -> text(R.id.text_message).equals(activity.getString(R.string.sorry_recognition_failed))
                && shadowOf(activity).getResultCode() == Activity.RESULT_CANCELED);
        // -1 as the default means a missing extra fails the comparison.
        assertEquals(SpeechRecognizer.ErrorCode.ERROR_NO_RESULT,
                shadowOf(activity).getResultIntent().getIntExtra(SpeechActivity.EXTRA_ERROR_CODE, -1));
        assertTrue(visible(R.id.button_retry));
    }

    @Test
    public void withoutNetworkNothingIsRecordedAndCloseFinishes() throws InterruptedException {
        setNetwork(false);
        AtomicInteger reads = new AtomicInteger();
        // Counts every read of the microphone; each read claims to fill the whole requested size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        start(true);
        // Gives any recorder thread time to start before the main thread's tasks are run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.network_is_unstable), text(R.id.text_message));
        assertEquals(activity.getString(R.string.retry_after_a_while), text(R.id.text_tip));
        // Zero reads proves that, without a network, the screen never opened the microphone.
        assertEquals(0, reads.get());
        activity.findViewById(R.id.button_top_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
