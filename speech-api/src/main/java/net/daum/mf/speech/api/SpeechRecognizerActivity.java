/*
 * Runs a full-screen speech recognition screen whose layout and text all come from two maps that a
 * subclass fills in onResourcesWillInitialize before onCreate inflates anything. onCreate binds
 * the views in setupView and builds a SpeechRecognizerClient from intent extras. After that,
 * onResume starts recording and onPause cancels it. Recognizer callbacks that touch views are
 * posted through runOnUiThread and recheck isFinishing, and they drive one of three states:
 * listening, failure with retry, or a suggestion list. Subclasses observe the outcome through the
 * onRecognitionSuccess, onRecognitionFailed and onClick* hooks.
 */
package net.daum.mf.speech.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.priveno.speech.recognition.SpeechRecognizer;

import net.daum.mf.speech.api.impl.util.DeviceUtils;
import net.daum.mf.speech.api.impl.util.PermissionUtils;
import net.daum.mf.speech.api.impl.view.SpecialSearchRenderer;

/**
 * Every view lookup goes through idsMap, so a subclass must register ids with putViewId and
 * strings with putString inside onResourcesWillInitialize, before setContentView reads
 * VIEW_VOICE_RECO_ACTIVITY.
 */
public class SpeechRecognizerActivity extends Activity {

    private static final String TAG = "SpeechRecognizerActivity";

    // intent extra keys
    public static final String EXTRA_KEY_API_KEY = "api_key";
    /**
     * The user dictionary and service type extras go straight to the client builder in initialize,
     * and absent extras are passed as null. HOME_BUTTON and SHOW_SUGGEST_LIST are read with a
     * default of true.
     */
    public static final String EXTRA_KEY_SERVICE_TYPE = "service_type";
    public static final String EXTRA_KEY_USER_DICTIONARY = "user_dictionary";
    public static final String EXTRA_KEY_SPEECH_GUIDE = "speech_guide";
    public static final String EXTRA_KEY_HOME_BUTTON = "home_button";
    public static final String EXTRA_KEY_SHOW_SUGGEST_LIST = "show_suggest_list";
    
    // return code for start recording
    public static final int STARTING_SUCCESS = 0;
    /**
     * startRecording returns these codes. NETWORK_DISCONNECTED is returned only when the
     * network-state permission is granted and no network is connected. ALREADY_STARTED is returned
     * when the client's startRecording reports false. UNINITIALIZED is returned when no client was
     * built.
     */
    public static final int STARTING_NETWORK_DISCONNECTED = 1;
    public static final int STARTING_ALREADY_STARTED = 2;
    public static final int STARTING_UNINITIALIZED = 3;
    
    // Android releases on which the screen orientation is locked for the canvas surface view
    private static final String[] canvasSurfaceViewExceptionVersionList = {
        "4.3",
    };
    /**
     * Matches by substring on Build.VERSION.RELEASE, so a release of "4.3.1" contains "4.3" and
     * returns true.
     */
    private static boolean isCanvasSurfaceViewExceptionVersionList() {
        boolean ret = false;
        for(String versionInfo : canvasSurfaceViewExceptionVersionList) {
            if(Build.VERSION.RELEASE.contains(versionInfo)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // enum for declaring resource
    protected static enum RES_VIEWID {
        /**
         * Each constant needs a nonzero resource id registered through putViewId;
         * isValidResourceMappings reports every constant that has none.
         */
        VIEW_VOICE_RECO_ACTIVITY,
        VIEW_SUGGEST_LIST_ITEM,
        BUTTON_TOP_DAUM,
        BUTTON_TOP_RETRY,
        BUTTON_TOP_CLOSE,
        BUTTON_RETRY,
        BUTTON_VOICE_START,
        LAYOUT_MAIN,
        LAYOUT_SUGGEST_LANDSCAPE,
        LAYOUT_TOP,
        LISTVIEW_SUGGEST_PORTRAIT,
        LISTVIEW_SUGGEST_LANDSCAPE,
        PROGRESSBAR_ANALYSIS,
        TEXTVIEW_MESSAGE,
        TEXTVIEW_SUGGEST,
        TEXTVIEW_TIP,
        TEXTVIEW_INTERMEDIATE_MESSAGE,
        CANVAS_SURFACE_VIEW,
    }
    
    /**
     * Each key names one user-visible text. A missing key makes stringsMap.get return null, and
     * that null is passed on to setText or to updateUIOnFail.
     */
    protected static enum RES_STRINGS {
        PLEASE_SPEAK,
        THIS_DEVICE_MAY_BE_NOT_SUPPORTED,
        SELECT_THAT_YOU_SPEAK_FROM_SUGGEST,
        RETRY_SPEAKING_WITH_TOUCH_BUTTON,
        PLEASE_SPEAK_NATURAL,
        TOUCH_BUTTON_TO_USE_RESULT_INSTANTLY,
        SORRY_RECOGNITION_FAILED,
        RETRY_AFTER_A_WHILE,
        NETWORK_IS_UNSTABLE,
        
    }
    
    /**
     * To abstract resource dependencies
     */
    final protected Map<RES_STRINGS, String> getStringsMap() {
        // Returns the backing map itself, so edits made through the result change what every later
        // lookup in this class sees.
        return stringsMap;
    }
    final protected Map<RES_VIEWID, Integer> getIdsMap() {
        return idsMap;
    }
    /**
     * A second put with the same key replaces the earlier value.
     */
    final protected void putString(RES_STRINGS key, String value){
        stringsMap.put(key, value);
    }
    final protected void putViewId(RES_VIEWID key, int value) {
        idsMap.put(key, value);
    }
    /**
     * verify if all the resources have been set correctly
     * @return true if it's ok
     */
    final protected boolean isValidResourceMappings() {
        // Keeps checking after the first gap so that one call logs every missing entry. A null or
        // empty string counts as missing, and so does an id that resolves to 0.
        boolean isOK = true;
        
        for(RES_STRINGS key : RES_STRINGS.values()) {
            if(TextUtils.isEmpty(stringsMap.get(key))) {
                Log.w(TAG, key.name() + " string resource is empty.");
                isOK = false;
            }
        }
        
        for(RES_VIEWID key : RES_VIEWID.values()) {
            if(getViewId(key) == 0) {
                Log.w(TAG, key.name() + " view id doesn't exist.");
                isOK = false;
            }
        }

        return isOK;
    }
    /**
     * Turns an absent key into 0 instead of unboxing null, which would throw.
     */
    private int getViewId(final RES_VIEWID resId) {
        Integer value = idsMap.get(resId);
        if(value == null)
            return 0;
        else 
            return value;
    }
    /**
     * Filled by the subclass hooks before the layout is set, then read on every view lookup and
     * text update.
     */
    private Map<RES_STRINGS, String> stringsMap = new HashMap<SpeechRecognizerActivity.RES_STRINGS, String>();
    private Map<RES_VIEWID, Integer> idsMap = new HashMap<SpeechRecognizerActivity.RES_VIEWID, Integer>();
    
    
    /**
     * Built only in initialize. It stays null if onCreate finishes early, and startRecording
     * checks for that.
     */
    private SpeechRecognizerClient recognizer;
    private View mTopRetryButton;
    private View mVoiceButton;
    private View mRetryButton;
    private SpecialSearchRenderer mSpecialSearchRenderer;
    private SpeechRecognizerSurfaceView mCanvasSurfaceView;

    private TextView mIntermediateMessageView, mMessageView, mTipView;
    private ProgressBar mProgressBar;
    
    private LinearLayout mSuggestLandScapeLayout;
    private ListView mSuggestListViewPortrait;
    private SuggestListAdapter mSuggestListAdapter;
    /**
     * Holds up to three audio levels of at least 0.2 each, which onAudioLevel averages into one
     * bounce value. cancelRecording empties it.
     */
    private List<Float> mVolumes = new ArrayList<Float>();

    /**
     * When false, results that are not marked skip the suggestion list and go straight to the
     * success path.
     */
    private boolean showSuggestResultsListView = true;
    
    /**
     * Initializes the shared library only when the manager reports it is not yet initialized. It
     * then builds the client from three extras and attaches the listener, so callbacks are wired
     * before onResume first calls startRecording.
     */
    private void initialize(Intent intent) {
        if (!SpeechRecognizerManager.getInstance().isInitialized()) {
            SpeechRecognizerManager.getInstance().initializeLibrary(this);
        }

        SpeechRecognizerClient.Builder builder = new SpeechRecognizerClient.Builder();
        builder.setApiKey(intent.getStringExtra(EXTRA_KEY_API_KEY))
               .setUserDictionary(intent.getStringExtra(EXTRA_KEY_USER_DICTIONARY))
               .setServiceType(intent.getStringExtra(EXTRA_KEY_SERVICE_TYPE));
        
        this.recognizer = builder.build();
        this.recognizer.setSpeechRecognizeListener(callback);
        
        // Read here rather than in setupView, so the flag is only valid once initialize has run.
        showSuggestResultsListView = intent.getBooleanExtra(EXTRA_KEY_SHOW_SUGGEST_LIST, true);
        
        Log.d(TAG, "initialized.");
    }

    /**
     * Taken when the results bundle has no texts. It shows the same failure text and retry tip as
     * a recognizer error, but does not call onRecognitionFailed.
     */
    private void processRecognitionFailure() {
        updateUIOnFail(stringsMap.get(RES_STRINGS.SORRY_RECOGNITION_FAILED), stringsMap.get(RES_STRINGS.RETRY_SPEAKING_WITH_TOUCH_BUTTON));
    }
    
    /**
     * Shows the first candidate in black in the intermediate view and hides the retry button. One
     * second later it hands the whole list to onRecognitionSuccess with isMarkedResult set to
     * true.
     */
    private void processRecognitionSuccess(List<String> data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(!isFinishing()) {
                    // Show selected string only
                    SpannableString spanString = new SpannableString(data.get(0));
                    spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                    mIntermediateMessageView.setText(spanString);
                    
                    mMessageView.setVisibility(View.GONE);
                    mIntermediateMessageView.setVisibility(View.VISIBLE);
                    mRetryButton.setVisibility(View.GONE);
                    
                    // Do not show immediately. Show after a moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                onRecognitionSuccess(data, true);
                            }
                        }
                    }, 1000);
                }
            }
        });
    }
    
    /**
     * Switches to the suggestion state: the progress bar is hidden, the retry button is shown and
     * a prompt to pick a candidate appears. The candidates are then appended to the adapter that
     * both list views share.
     */
    private void processRecognitionSuggest(List<String> data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(!isFinishing()) {
                    mProgressBar.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);
                    mIntermediateMessageView.setVisibility(View.GONE);
                    mTipView.setText(stringsMap.get(RES_STRINGS.RETRY_SPEAKING_WITH_TOUCH_BUTTON));
                    // To show Suggest msg
                    mMessageView.setVisibility(View.VISIBLE);
                    mMessageView.setText(stringsMap.get(RES_STRINGS.SELECT_THAT_YOU_SPEAK_FROM_SUGGEST));
                    
                    // Tablets always use the centred landscape list. Phones choose by the current
                    // orientation, and an orientation value matching neither case shows no list
                    // even though items are added.
                    if(DeviceUtils.isTablet(getApplicationContext())) {
                        mSuggestListAdapter.setTextGravity(Gravity.CENTER);
                        mSuggestLandScapeLayout.setVisibility(View.VISIBLE);
                    } else {
                        switch(getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_LANDSCAPE:
                            mSuggestListAdapter.setTextGravity(Gravity.CENTER);
                            mSuggestLandScapeLayout.setVisibility(View.VISIBLE);
                            break;
                        case Configuration.ORIENTATION_PORTRAIT:
                            mSuggestListAdapter.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            mSuggestListViewPortrait.setVisibility(View.VISIBLE);
                            mTopRetryButton.setVisibility(View.GONE);
                            break;
                        }
                    }
                    
                    // Caps the list at five entries. With 7 results the first five are added; with
                    // 3 results all three are added. The adapter is cleared in updateUIOnStart and
                    // updateUIOnFail, so entries from an earlier attempt do not remain.
                    for(String str : data.subList(0, (data.size() < 5 ? data.size() : 5))) {
                        mSuggestListAdapter.add(str);
                    }
                }
            }
        });
    }
    
    /**
     * Callbacks that change views post to the UI thread and recheck isFinishing inside the
     * Runnable. onAudioLevel works on mVolumes and the renderer directly.
     */
    private SpeechRecognizeListener callback = new SpeechRecognizeListener() {

        @Override
        public void onBeginningOfSpeech() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()) {
                        mVoiceButton.setEnabled(true);
                        mVoiceButton.setSelected(true);
                        mTipView.setText(stringsMap.get(RES_STRINGS.TOUCH_BUTTON_TO_USE_RESULT_INSTANTLY));
                    }
                }
            });
        }

        @Override
        public void onEndOfSpeech() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()) {
                        mVoiceButton.setVisibility(View.INVISIBLE);
                        mVoiceButton.setSelected(false);
                        mRetryButton.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onError(final int errorCode, final String errorMsg) {
            cancelRecording();
            updateUIOnFail(stringsMap.get(RES_STRINGS.SORRY_RECOGNITION_FAILED), stringsMap.get(RES_STRINGS.RETRY_SPEAKING_WITH_TOUCH_BUTTON));
            // 리스너의 이벤트가 발생하더라도 단말의 음성 인식 종료로 인해 UI 작접 동작이 필요 없다면 리턴
            if(isFinishing()) {
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()) {
                        onRecognitionFailed(errorCode, errorMsg);
                        // ERROR_NETWORK replaces both the message and the tip. Any other code
                        // keeps the retry tip set by updateUIOnFail and shows the generic failure
                        // message.
                        switch (errorCode) {
                            // unstable network
                            case SpeechRecognizer.ErrorCode.ERROR_NETWORK:
                            	mMessageView.setText(stringsMap.get(RES_STRINGS.NETWORK_IS_UNSTABLE));
                            	mTipView.setText(stringsMap.get(RES_STRINGS.RETRY_AFTER_A_WHILE));
                            	break;
                            default:
                                mMessageView.setText(stringsMap.get(RES_STRINGS.SORRY_RECOGNITION_FAILED));
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onResults(Bundle results) {
            cancelRecording();

            final ArrayList<String> texts = results.getStringArrayList("recognition_results");
            if (texts == null || texts.isEmpty()) {
                processRecognitionFailure();
            } else {
                final boolean isMarkedResult = results.getBoolean("is_marked_result", false);
                if (!isMarkedResult && showSuggestResultsListView) {
                    processRecognitionSuggest(texts);
                } else {
                    processRecognitionSuccess(texts);
                }
            }
        }

        @Override
        public void onPartialResult(final String partialResult) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()) {
                        String ellipsizedStr = TextUtils.ellipsize(partialResult, mMessageView.getPaint(),
                                mMessageView.getWidth() * 2, TextUtils.TruncateAt.START).toString();
    
                        mMessageView.setVisibility(View.GONE);
                        mIntermediateMessageView.setVisibility(View.VISIBLE);
                        mIntermediateMessageView.setText(ellipsizedStr);
                    }
                }
            });
        }

        @Override
        public void onAudioLevel(float audioLevel) {
        	if(audioLevel < 0.2) {
        		return;
        	}
        	if (mVolumes.size() < 3) {
				mVolumes.add(audioLevel);
				return;
			}
			float vol = 0;
			for (Float volume : mVolumes) {
				vol += volume;
			}
			vol /= mVolumes.size();
			mVolumes.clear();

			final float threshold = 0.8f;
			if (vol > threshold) {
				vol = threshold;
			}

			// Adds one more flying image to the renderer on each averaged update, so the animation
			// grows as speech continues.
			mSpecialSearchRenderer.addIncrementalRandomFlyingImage(false);
			mSpecialSearchRenderer.setBounce(vol / threshold);
        }

        @Override
        public void onFinished() {
        }
    };

    /**
     * A non-empty EXTRA_KEY_SPEECH_GUIDE replaces the default PLEASE_SPEAK text; a null or empty
     * extra keeps the default.
     */
    private String getSpeechGuideString() {
    	String speechGuideString = stringsMap.get(RES_STRINGS.PLEASE_SPEAK);
    	String guideExtra = getIntent().getStringExtra(EXTRA_KEY_SPEECH_GUIDE);
    	if(!TextUtils.isEmpty(guideExtra)) {
    		speechGuideString = guideExtra;
    	}
    	return speechGuideString;
    }

    @Override
    @SuppressLint("Wakelock")
    public void onCreate(Bundle savedInstanceState) {
        // The resource hook runs right after super, because setContentView and setupView both
        // resolve ids from idsMap.
        super.onCreate(savedInstanceState);
        
        // Override to initailize strings and ids
        onResourcesWillInitialize();

        // Keeps the screen awake for as long as this window is shown, so the display does not
        // sleep mid-recognition.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getViewId(RES_VIEWID.VIEW_VOICE_RECO_ACTIVITY));

        // setupView fails only when the canvas view is missing or of another type. In that case
        // the method returns before initialize, so recognizer stays null. Calling finish inside
        // onCreate goes straight to onDestroy, without onResume or onPause.
        if(!setupView()) {
            Log.e(TAG, "CANVAS_SURFACE_VIEW is not SpeechRecognizerSurfaceView");
            finish();
            return;
        } else if(!DeviceUtils.isSupportedDevice()) {
            // The toast appears only when the subclass registered a text for
            // THIS_DEVICE_MAY_BE_NOT_SUPPORTED; the activity finishes either way.
            String msg = stringsMap.get(RES_STRINGS.THIS_DEVICE_MAY_BE_NOT_SUPPORTED);
			if (!TextUtils.isEmpty(msg)) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
            finish();
            return;
        }
        
        // Sets the guide once here; updateUIOnStart sets it again each time recording starts.
        mMessageView.setText(getSpeechGuideString());

        initialize(getIntent());
    }
    
    /**
     * Hook for subclasses to register strings and view ids
     */
    protected void onResourcesWillInitialize() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        resizeLayout(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * On tablets the main layout sits at the bottom, the top area is 275 dp and the suggest layout
     * is 312.5 dp; at density 2.0 those are 550 px and 625 px. On phones in portrait, the top
     * height is width * 550 / 720, so a 1080 px wide screen gives 594000 / 720 = 825 px.
     */
    private void resizeLayout(int orientation) {
        FrameLayout mainLayout = (FrameLayout)findViewById(getViewId(RES_VIEWID.LAYOUT_MAIN));
        FrameLayout.LayoutParams mainLayoutParams = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
        FrameLayout topLayout = (FrameLayout)findViewById(getViewId(RES_VIEWID.LAYOUT_TOP));
        LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams)topLayout.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        
        if(DeviceUtils.isTablet(this)) {
            FrameLayout.LayoutParams suggestListLayoutParams = (FrameLayout.LayoutParams)mSuggestLandScapeLayout.getLayoutParams();
            mainLayoutParams.gravity = Gravity.BOTTOM;
            topLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, displayMetrics);
            suggestListLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 312.5f, displayMetrics);
            mSuggestListAdapter.setTextGravity(Gravity.CENTER);
        } else {
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    topLayoutParams.height = displayMetrics.widthPixels * 550 / 720;
                    mainLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // A suggestion list that was showing in landscape is moved to the portrait
                    // list. Both list views share one adapter, so the items stay, and the top
                    // retry button is hidden as in the portrait branch of
                    // processRecognitionSuggest.
                    if(mSuggestLandScapeLayout.getVisibility() == View.VISIBLE) {
                        mSuggestListAdapter.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        mSuggestListViewPortrait.setVisibility(View.VISIBLE);
                        mSuggestListViewPortrait.invalidate();
                        mMessageView.setText(stringsMap.get(RES_STRINGS.SELECT_THAT_YOU_SPEAK_FROM_SUGGEST));
                        mSuggestLandScapeLayout.setVisibility(View.GONE);
                        mTopRetryButton.setVisibility(View.GONE);
                    }
                    // Below 320 dpi both the message and the tip shrink to 10.5 dp; otherwise only
                    // the tip is set, to 12 dp.
                    if (displayMetrics.densityDpi < 320) {
                        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f);
                        mTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f);
                    } else {
                        mTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Zero height with weight 1 lets the top area take the space left over in its
                    // LinearLayout parent.
                    topLayoutParams.height = 0;
                    topLayoutParams.weight = 1.0f;
                    mainLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mSuggestListAdapter.setTextGravity(Gravity.CENTER);
                    // The landscape list takes on the portrait list's visibility, and the top
                    // retry button follows it, before the portrait list is hidden.
                    mSuggestLandScapeLayout.setVisibility(mSuggestListViewPortrait.getVisibility());
                    mTopRetryButton.setVisibility(mSuggestLandScapeLayout.getVisibility());
                    mSuggestLandScapeLayout.invalidate();
                    mSuggestListViewPortrait.setVisibility(View.GONE);
                    mTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    break;
            }
        }
    }
    
    private void clearBitmapList() {
        // No renderer exists when onCreate finished on a wrong canvas view.
        if (mSpecialSearchRenderer != null) mSpecialSearchRenderer.clearRandomBitmaps();
    }
    
    /**
     * Set the random bitmaps that renderer uses to show user an image file.
     *@param drawableIds bitmap ids
     */
    final protected void setRendererRandomBitmapIds(int[] drawableIds){
        ArrayList<Bitmap> _bitmaps = new ArrayList<Bitmap>();
        Resources resources = getResources();
        for(int id : drawableIds) {
            BitmapDrawable bitmapWrapper = (BitmapDrawable) resources.getDrawable(id);
            if(bitmapWrapper != null) {
                Bitmap bitmap = bitmapWrapper.getBitmap();
                _bitmaps.add(bitmap);
            }
        }
        setRendererRandomBitmaps(_bitmaps);
    }
    final protected void setRendererRandomBitmaps(List<Bitmap> bitmaps){
        mSpecialSearchRenderer.setRandomBitmaps(bitmaps);
    }
    
    
    /**
     * Only the canvas view is required. Buttons are wired only when found, and the renderer plus
     * the start-position listener are set up before the first resizeLayout.
     */
    private boolean setupView() {
        // fill content items
        View canvasView = findViewById(getViewId(RES_VIEWID.CANVAS_SURFACE_VIEW));
        if(canvasView instanceof SpeechRecognizerSurfaceView) {
            mCanvasSurfaceView = (SpeechRecognizerSurfaceView)canvasView;
        } else {
            return false;
        }
        
        mCanvasSurfaceView.setFormat(PixelFormat.RGBA_8888);
        
        mSpecialSearchRenderer = new SpecialSearchRenderer(this);
        mCanvasSurfaceView.setRenderer(mSpecialSearchRenderer);
        
        // One listener dispatches by view id and ignores views that are disabled or not visible.
        // It runs on the UI thread, so the Runnable posted by cancelRecording runs immediately and
        // finishes before startRecording.
        View.OnClickListener buttonListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(!view.isEnabled() || view.getVisibility() != View.VISIBLE) {
                    return;
                }
                int id = view.getId();
                if (id == getViewId(RES_VIEWID.BUTTON_TOP_DAUM)) {
                    onClickDaumButton(view);
                } else if (id == getViewId(RES_VIEWID.BUTTON_RETRY)) {
                    cancelRecording();
                    startRecording();
                    onClickRetryButton(view);
                } else if (id == getViewId(RES_VIEWID.BUTTON_TOP_RETRY)) {
                    cancelRecording();
                    startRecording();
                    onClickTopRetryButton(view);
                } else if (id == getViewId(RES_VIEWID.BUTTON_TOP_CLOSE)) {
                    onClickCloseButton(view);
                    finish();
                } else if (id == getViewId(RES_VIEWID.BUTTON_VOICE_START)) {
                    // Asks the client to stop capturing and deliver what it heard; the outcome
                    // arrives through onResults or onError.
                    stopRecordingForResult();
                    onClickStartButton(view);
                }
            }
        };
        View daumButton = findViewById(getViewId(RES_VIEWID.BUTTON_TOP_DAUM));
        if(daumButton != null) {
            // The button is shown and wired unless the extra is explicitly false, in which case it
            // is removed from the layout.
            if(getIntent().getBooleanExtra(EXTRA_KEY_HOME_BUTTON, true)) {
                daumButton.setOnClickListener(buttonListener);
            } else {
                daumButton.setVisibility(View.GONE);
            }
        }
        mTopRetryButton = findViewById(getViewId(RES_VIEWID.BUTTON_TOP_RETRY));
        if(mTopRetryButton != null) {
            mTopRetryButton.setOnClickListener(buttonListener);
        }
        mRetryButton = findViewById(getViewId(RES_VIEWID.BUTTON_RETRY));
        if(mRetryButton != null) {
            mRetryButton.setOnClickListener(buttonListener);
        }
        mVoiceButton = findViewById(getViewId(RES_VIEWID.BUTTON_VOICE_START));
        if(mVoiceButton != null) {
            mVoiceButton.setOnClickListener(buttonListener);
        }
        View closeButton = findViewById(getViewId(RES_VIEWID.BUTTON_TOP_CLOSE));
        if(closeButton != null) {
            closeButton.setOnClickListener(buttonListener);
        }

        mProgressBar = (ProgressBar) findViewById(getViewId(RES_VIEWID.PROGRESSBAR_ANALYSIS));
        mMessageView = (TextView) findViewById(getViewId(RES_VIEWID.TEXTVIEW_MESSAGE));
        mIntermediateMessageView = (TextView) findViewById(getViewId(RES_VIEWID.TEXTVIEW_INTERMEDIATE_MESSAGE));
        mTipView = (TextView) findViewById(getViewId(RES_VIEWID.TEXTVIEW_TIP));

        mSuggestLandScapeLayout = (LinearLayout)findViewById(getViewId(RES_VIEWID.LAYOUT_SUGGEST_LANDSCAPE));
        mSuggestListViewPortrait = (ListView)findViewById(getViewId(RES_VIEWID.LISTVIEW_SUGGEST_PORTRAIT));
        ListView suggestListViewLandscape = (ListView)findViewById(getViewId(RES_VIEWID.LISTVIEW_SUGGEST_LANDSCAPE));
        // One adapter feeds both list views, so switching orientation moves the list without
        // losing its entries.
        mSuggestListAdapter = new SuggestListAdapter(this);
        if(mSuggestListViewPortrait != null) {
            mSuggestListViewPortrait.setAdapter(mSuggestListAdapter);
        }
        if(suggestListViewLandscape != null) {
            suggestListViewLandscape.setAdapter(mSuggestListAdapter);
        }
        
        // Configurate Renderer
        checkAnimationStartPosition();
        
        // Configure the layout
        int orientation = getResources().getConfiguration().orientation;
        resizeLayout(orientation);

        // Lock the current orientation on the listed releases.
        if(isCanvasSurfaceViewExceptionVersionList()) {
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
        
        
        return true;
    }
    
    protected void onClickDaumButton(View view) {}
    protected void onClickTopRetryButton(View view) {}
    protected void onClickRetryButton(View view) {}
    protected void onClickCloseButton(View view) {}
    protected void onClickStartButton(View view) {}
    
    @SuppressWarnings("deprecation")
    private void checkAnimationStartPosition() {
        if(mVoiceButton == null || mRetryButton == null) {
            return;
        }
        ViewParent parent1 = mVoiceButton.getParent();
        ViewParent parent2 = mRetryButton.getParent();
        if(parent1 == null || !parent1.equals(parent2)) {
            return;
        }
        final ViewGroup frameButton = (ViewGroup)parent1;
        ViewTreeObserver vto = frameButton.getViewTreeObserver();
        if(vto == null) {
            return;
        }
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  

            @Override  
            public void onGlobalLayout() {
                if(frameButton.getWidth() == 0 || frameButton.getHeight() == 0) {
                    return;
                }
                Rect canvasRect = new Rect();
                Rect frameRect = new Rect();
                mCanvasSurfaceView.getGlobalVisibleRect(canvasRect);
                frameButton.getGlobalVisibleRect(frameRect);
                int canvasHeight = mCanvasSurfaceView.getHeight();
                float y = frameRect.top - canvasRect.top + frameButton.getHeight() / 2;
                float positionRatio = y / canvasHeight;
                mSpecialSearchRenderer.setStartPositionRatio(0.5f, positionRatio);
                mCanvasSurfaceView.invalidate();
            }  
        });  
    }

    /**
     * Resets to the listening state. The voice button stays disabled until onBeginningOfSpeech,
     * and any earlier suggestions are cleared.
     */
    private void updateUIOnStart() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!isFinishing()) {
                    mVoiceButton.setEnabled(false);
                    mVoiceButton.setSelected(false);
                    mVoiceButton.setVisibility(View.VISIBLE);
                    mTopRetryButton.setVisibility(View.VISIBLE);
                    mRetryButton.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mMessageView.setVisibility(View.VISIBLE);
                    mMessageView.setText(getSpeechGuideString());
                    mIntermediateMessageView.setVisibility(View.GONE);
                    mTipView.setText(stringsMap.get(RES_STRINGS.PLEASE_SPEAK_NATURAL));
                    mSuggestListAdapter.clear();
                    mSuggestListViewPortrait.setVisibility(View.GONE);
                    mSuggestLandScapeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Callback that user has interrupted or failed recording of voice input
     */
    private void updateUIOnFail(final String message, final String tip) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!isFinishing()) {
                    mVoiceButton.setVisibility(View.GONE);
                    mTopRetryButton.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mMessageView.setVisibility(View.VISIBLE);
                    mMessageView.setText(message);
                    mIntermediateMessageView.setVisibility(View.GONE);
                    mTipView.setText(tip);
                    mSuggestListAdapter.clear();
                    mSuggestListViewPortrait.setVisibility(View.GONE);
                    mSuggestLandScapeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    final protected void stopRecordingForResult() {
        recognizer.stopRecording();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCanvasSurfaceView.onPause();
        cancelRecording();
       
    }

    @Override
    public void onResume() {
        super.onResume();
        mCanvasSurfaceView.onResume();
        startRecording();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (SpeechRecognizerManager.getInstance().isInitialized()) {
            SpeechRecognizerManager.getInstance().finalizeLibrary();
        }
        if (recognizer != null) {
            recognizer.setSpeechRecognizeListener(null);
        }
        clearBitmapList();
        
        super.onDestroy();
    }
    
    /**
     * Mutes the music stream while the mic is open; onFinishRecording, reached through
     * cancelRecording, unmutes it. An override that skips super leaves the muting out.
     */
    protected void onStartRecording() {
    	AudioManager am = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
    	am.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Starts recognition after checking the network state (when that permission is granted).
     * @return one of the STARTING_* codes
     */
    final protected int startRecording() {
        if (PermissionUtils.checkMandatoryPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
            boolean isNetworkAvailable = false;

            ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                    isNetworkAvailable = true;
                }
            }

            if (!isNetworkAvailable) {
                updateUIOnFail(stringsMap.get(RES_STRINGS.NETWORK_IS_UNSTABLE), stringsMap.get(RES_STRINGS.RETRY_AFTER_A_WHILE));
                return STARTING_NETWORK_DISCONNECTED;
            }
        }
        
        if(recognizer == null) {
        	return STARTING_UNINITIALIZED;
        }

        // A false result from the client is reported as STARTING_ALREADY_STARTED, and in that case
        // neither the UI reset nor the muting runs.
        boolean isSucceed = recognizer.startRecording(true);
        if(!isSucceed) {
            return STARTING_ALREADY_STARTED;
        } else {
            updateUIOnStart();
            onStartRecording();
            return STARTING_SUCCESS;
        }
    }
    
    protected void onFinishRecording() {
    	AudioManager am = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
    	am.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * mVolumes is cleared at once on the calling thread, while the bounce reset, the client cancel
     * and the unmuting run on the UI thread. Called from a callback thread such as onResults, that
     * part runs later.
     */
    final protected void cancelRecording() {
    	mVolumes.clear();
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSpecialSearchRenderer.setBounce(0);
				if (recognizer != null) {
					recognizer.cancelRecording();
				}
				onFinishRecording();
			}
		});
    }
    
    @Override
    public void onBackPressed() {
        cancelRecording();
        // if list is visible, dismiss it
        if(mSuggestListViewPortrait.getVisibility() == View.VISIBLE || mSuggestLandScapeLayout.getVisibility() == View.VISIBLE) {
            mSuggestListViewPortrait.setVisibility(View.GONE);
            mSuggestLandScapeLayout.setVisibility(View.GONE);
            mMessageView.setText(getSpeechGuideString());
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * isMarkedResult is true from the delayed success path and false when the user picks a
     * suggestion row.
     */
    protected void onRecognitionSuccess(List<String> data, boolean isMarkedResult) {
        
    };
    
    protected void onRecognitionFailed(int errorCode, String errMsg) {
        
    };

    /**
     * Backs both suggestion lists; every row's text view uses this adapter as its click listener.
     */
    final private class SuggestListAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        private final LayoutInflater mLayoutInflater;
        private int mTextGravity;

        public SuggestListAdapter(Context context) {
            super(context, 0);
            mLayoutInflater = LayoutInflater.from(context);
        }
        
        public void setTextGravity(int gravity) {
            mTextGravity = gravity;
        }

        /**
         * Reuses convertView when one is given, and applies the current text gravity on every bind
         * so rows match the orientation mode.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(getViewId(RES_VIEWID.VIEW_SUGGEST_LIST_ITEM), parent, false);
            }
            TextView item = (TextView)convertView.findViewById(getViewId(RES_VIEWID.TEXTVIEW_SUGGEST));
            item.setGravity(mTextGravity);
            item.setText(getItem(position));
            item.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Builds the whole candidate list with each item equal to the clicked row's text moved
            // to the front, and the rest kept in order. For example, [a, b, c] with b clicked
            // gives [b, a, c]; [a, b, b] with b clicked gives [b, b, a].
            if(v.getId() == getViewId(RES_VIEWID.TEXTVIEW_SUGGEST)) {
                TextView clickedTextView = (TextView)v;
                int cnt = getCount();
                ArrayList<String> selectedList = new ArrayList<String>(cnt);
                for(int i = 0; i < cnt; i++) {
                    String item = getItem(i);
                    if(item.equals(clickedTextView.getText())) {
                        selectedList.add(0, item);
                    } else {
                        selectedList.add(item);
                    }
                }
                onRecognitionSuccess(selectedList, false);
            }
        }
    }
}
