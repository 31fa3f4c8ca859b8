/*
 * Supplies the recognition screen's texts, layouts and view ids to SpeechRecognizerActivity, then
 * turns its outcome into this activity's result. onResourcesWillInitialize fills the string and
 * view tables that the base class builds its screen from. A success stores the recognised texts
 * and the marked flag under the EXTRA_ keys and closes the screen. A failure only records
 * RESULT_CANCELED with the error code and leaves the screen open, so the user can retry or close
 * it.
 */
package net.daum.mf.speech.example;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.daum.mf.speech.api.SpeechRecognizerActivity;

/**
 * An app's recognition screen: it gives the screen its texts and views, and returns the result.
 * Start it with the extras of SpeechRecognizerActivity (EXTRA_KEY_USER_DICTIONARY, ...).
 */
public class SpeechActivity extends SpeechRecognizerActivity {
    /**
     * Keys of the result Intent: EXTRA_RESULTS holds the texts, best first; EXTRA_MARKED_RESULT
     * and EXTRA_ERROR_CODE hold the flag and the code passed to the callbacks below.
     */
    public static final String EXTRA_RESULTS = "results";
    public static final String EXTRA_MARKED_RESULT = "marked_result";
    public static final String EXTRA_ERROR_CODE = "error_code";

    @Override
    protected void onResourcesWillInitialize() {
        putString(RES_STRINGS.PLEASE_SPEAK, getString(R.string.please_speak));
        putString(RES_STRINGS.THIS_DEVICE_MAY_BE_NOT_SUPPORTED, getString(R.string.this_device_may_be_not_supported));
        putString(RES_STRINGS.SELECT_THAT_YOU_SPEAK_FROM_SUGGEST, getString(R.string.select_that_you_speak_from_suggest));
        putString(RES_STRINGS.RETRY_SPEAKING_WITH_TOUCH_BUTTON, getString(R.string.retry_speaking_with_touch_button));
        putString(RES_STRINGS.PLEASE_SPEAK_NATURAL, getString(R.string.please_speak_natural));
        putString(RES_STRINGS.TOUCH_BUTTON_TO_USE_RESULT_INSTANTLY, getString(R.string.touch_button_to_use_result_instantly));
        putString(RES_STRINGS.SORRY_RECOGNITION_FAILED, getString(R.string.sorry_recognition_failed));
        putString(RES_STRINGS.RETRY_AFTER_A_WHILE, getString(R.string.retry_after_a_while));
        putString(RES_STRINGS.NETWORK_IS_UNSTABLE, getString(R.string.network_is_unstable));

        // The first two entries are layout resources (the whole screen and one suggestion row);
        // every entry after them is the id of a view inside activity_speech.
        putViewId(RES_VIEWID.VIEW_VOICE_RECO_ACTIVITY, R.layout.activity_speech);
        putViewId(RES_VIEWID.VIEW_SUGGEST_LIST_ITEM, R.layout.suggest_item);
        // The key BUTTON_TOP_DAUM is served by the layout's button_top_home.
        putViewId(RES_VIEWID.BUTTON_TOP_DAUM, R.id.button_top_home);
        putViewId(RES_VIEWID.BUTTON_TOP_RETRY, R.id.button_top_retry);
        putViewId(RES_VIEWID.BUTTON_TOP_CLOSE, R.id.button_top_close);
        putViewId(RES_VIEWID.BUTTON_RETRY, R.id.button_retry);
        putViewId(RES_VIEWID.BUTTON_VOICE_START, R.id.button_voice_start);
        putViewId(RES_VIEWID.LAYOUT_MAIN, R.id.layout_main);
        putViewId(RES_VIEWID.LAYOUT_SUGGEST_LANDSCAPE, R.id.layout_suggest_landscape);
        putViewId(RES_VIEWID.LAYOUT_TOP, R.id.layout_top);
        putViewId(RES_VIEWID.LISTVIEW_SUGGEST_PORTRAIT, R.id.list_suggest_portrait);
        putViewId(RES_VIEWID.LISTVIEW_SUGGEST_LANDSCAPE, R.id.list_suggest_landscape);
        putViewId(RES_VIEWID.PROGRESSBAR_ANALYSIS, R.id.progress_analysis);
        putViewId(RES_VIEWID.TEXTVIEW_MESSAGE, R.id.text_message);
        putViewId(RES_VIEWID.TEXTVIEW_SUGGEST, R.id.text_suggest);
        putViewId(RES_VIEWID.TEXTVIEW_TIP, R.id.text_tip);
        putViewId(RES_VIEWID.TEXTVIEW_INTERMEDIATE_MESSAGE, R.id.text_intermediate_message);
        // The canvas must be a SurfaceView; the tests show that any other view makes the screen
        // finish while it is created.
        putViewId(RES_VIEWID.CANVAS_SURFACE_VIEW, R.id.canvas);
    }

    @Override
    protected void onRecognitionSuccess(List<String> data, boolean isMarkedResult) {
        // The list is copied into an ArrayList because putStringArrayListExtra takes only that
        // type. isMarkedResult is true when the result was delivered without the user choosing a
        // suggestion.
        setResult(RESULT_OK, new Intent()
                .putStringArrayListExtra(EXTRA_RESULTS, new ArrayList<String>(data))
                .putExtra(EXTRA_MARKED_RESULT, isMarkedResult));
        finish();
    }

    @Override
    protected void onRecognitionFailed(int errorCode, String errMsg) {
        // There is no finish() here: the screen stays up with its retry button. A later success
        // overwrites this result, and closing the screen returns it as it stands.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR_CODE, errorCode));
    }
}
