/*
 * Runs an implicit-grant OAuth flow on Android, then calls protected resources with the token it
 * gets back. A caller first calls initialize, which loads any saved token through
 * AccessTokenStore. authorize then records the listener, client id and suffix, and opens the
 * authorize URL in a browsable activity. The app must pass the URI that returns on its callback
 * scheme to handleUrlScheme, which reports success or failure once and stores the new token.
 * requestResourceWithPath checks isAuthorized and hands the stored token, path and listener to
 * OAuthRequestAsyncTask; all state lives in one shared singleton.
 */
package net.daum.mf.oauth;

import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageAccessDenied;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageInvalidAuthorizationRequest;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageInvalidResourceRequest;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageInvalidScope;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageInvalidToken;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageUnauthorizedClient;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageUnknown;
import static net.daum.mf.oauth.OAuthError.OAuthErrorMessageUnsupportedResponseType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.mf.oauth.OAuthError.OAuthErrorCodes;
import net.daum.mf.oauth.impl.AccessTokenStore;
import net.daum.mf.oauth.impl.Constant;
import net.daum.mf.oauth.impl.Logging;
import net.daum.mf.oauth.impl.OAuthRequestAsyncTask;
import net.daum.mf.oauth.impl.OAuthUtils;

/**
 * Daum의 OAuth 2.0를 이용하여 인증과 Open API 호출을 할 수 있도록 하는 서비스를 제공하는 클래스
 */
public class MobileOAuthLibrary {
    /**
     * OAuth 관련 이벤트를 전달 받기 위한 interface
     */
    public interface OAuthListener {
        /**
         * 인증에 성공 했을 경우, 호출. 이 시점 이후에는 정상적으로 API 호출이 가능하다.
         */
        void onAuthorizeSuccess();

        /**
         * 인증에 실패 했을경우 호출.
         *
         * @param errorCode 에러 코드
         * @param errorMessage 에러 메시지
         */
        void onAuthorizeFail(OAuthErrorCodes errorCode, String errorMessage);

        /**
         * Api 호출에 성공 했을 경우.
         *
         * @param response json string 형태로 결과값이 전달 된다.
         */
        void onRequestResourceSuccess(String response);

        /**
         * Api 호출에 실패 했을 경우.
         *
         * @param errorCode 에러 코드
         * @param errorMessage 에러 메시지
         */
        void onRequestResourceFail(OAuthErrorCodes errorCode, String errorMessage);
    }

    /**
     * The single shared instance; it is volatile so that the double-checked creation in
     * getInstance publishes a fully built object to other threads.
     */
    private static volatile MobileOAuthLibrary instance;

    /**
     * Singleton Instance
     *
     * @return Singleton Instance
     */
    public static MobileOAuthLibrary getInstance() {
        // The first check, outside the lock, keeps later calls lock-free; the second check inside
        // the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (MobileOAuthLibrary.class) {
                if (instance == null) {
                    instance = new MobileOAuthLibrary();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the library.
     */
    private MobileOAuthLibrary() {

    }

    /**
     * Application context kept from initialize; expireAuthorization uses it, and so does the token
     * store built on a successful callback.
     */
    private Context context;
    /**
     * Set by initialize and overwritten by the four-argument authorize; handleUrlScheme matches
     * the callback scheme against the latest value.
     */
    private String clientId;
    /**
     * Only authorize sets this, and handleUrlScheme needs it to recognise the returning scheme.
     */
    private String urlSchemeSuffix;

    private AccessTokenStore accessTokenStore;

    /**
     * Guards initialize so that only the first call after construction, or after uninitialize,
     * takes effect.
     */
    private AtomicBoolean isInit = new AtomicBoolean(false);

    /**
     * Initialize Method.
     *
     * @param context The context. Context can be Activity/Application
     * @param clientId The assigned Client ID
     */
    public void initialize(Context context, String clientId) {
        // double init.
        if (isInit.getAndSet(true)) {
            // A repeated call is ignored, its clientId included, so switching clients needs
            // uninitialize first.
            return;
        }
        this.context = context.getApplicationContext();
        // Loads the token saved earlier for this client id, if there is one.
        accessTokenStore = new AccessTokenStore(context, clientId);

        // to use all of the other library methods
        this.clientId = clientId;
    }

    /**
     * Uninitialize Method.
     */
    public void uninitialize() {
        // uninitialize
        context = null;
        // With the store gone, isAuthorized returns false and requestResourceWithPath reports
        // OAuthErrorInvalidToken until initialize runs again or a callback succeeds.
        accessTokenStore = null;

        // re initialization can be avaible, resetting the atomic boolean
        isInit.set(false);

        // Drops any pending authorization, so a callback that arrives later is ignored by
        // handleUrlScheme.
        oAuthListener = null;
    }

    /**
     * 정상 인증 또는 엑세스 토큰 존재 유무
     * 
     * @return boolean
     */
    public boolean isAuthorized() {
        // False before initialize or after uninitialize, because no store exists then.
        if (accessTokenStore == null) {
            return false;
        } else {
            // A store with no token has an expiry of 0, so it reads as expired.
            return !accessTokenStore.isExpired();
        }
    }

    /**
     * 토큰 만료 시키기
     * <p>
     * 더 이상 사용자 토큰이 필요 없는 경우, 지금까지 받은 토큰은 삭제시킨다.
     */
    public void expireAuthorization() {
        if (accessTokenStore != null) {
            // Clears the token in memory and in storage, so isAuthorized turns false right after
            // this call.
            accessTokenStore.removeToken(context);
        }
    }

    /**
     * Takes the URI the app received on its callback scheme and does nothing unless an authorize
     * call is pending. Each outcome calls exactly one listener method and then clears the
     * listener, so a second call for the same redirect does nothing.
     */
    public void handleUrlScheme(Uri url) {
        Logging.debug("handleUrlScheme : " + url.getScheme() + ", oAuthListener : " + oAuthListener);

        if (oAuthListener == null)
            return;

        String urlScheme = url.getScheme();
        // 전달받은 주소가 지정된 형태의 주소와 일치하는지 판단
        if (OAuthUtils.isAuthrizationCallbackUrl(urlScheme, clientId, urlSchemeSuffix)) {
            String refinedUrl = url.toString().replace("#", "?");
            Uri convertUri = Uri.parse(refinedUrl);

            // 에러 리스폰스 체크
            String error = convertUri.getQueryParameter("error");
            String errorDesc = convertUri.getQueryParameter("error_description");
            // Below, a non-empty error_description from the server is preferred over the library's
            // default message for each code.
            boolean existDesc = !TextUtils.isEmpty(errorDesc);

            // 에러의 경우
            if (error != null) {
                // Maps the standard OAuth error values to codes; any other value falls through to
                // OAuthErrorUnknown.
                if (error.equals("invalid_request")) {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorInvalidAuthorizationRequest,
                            existDesc ? errorDesc : OAuthErrorMessageInvalidAuthorizationRequest);
                } else if (error.equals("unauthorized_client")) {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorUnauthorizedClient,
                            existDesc ? errorDesc : OAuthErrorMessageUnauthorizedClient);
                } else if (error.equals("access_denied")) {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorAccessDenied,
                            existDesc ? errorDesc : OAuthErrorMessageAccessDenied);
                } else if (error.equals("unsupported_response_type")) {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorUnsupportedResponseType,
                            existDesc ? errorDesc : OAuthErrorMessageUnsupportedResponseType);
                } else if (error.equals("invalid_scope")) {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorInvalidScope,
                            existDesc ? errorDesc : OAuthErrorMessageInvalidScope);
                } else {
                    oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorUnknown,
                            existDesc ? errorDesc : OAuthErrorMessageUnknown);
                }
            }
            // 정상 수신 응답인 경우
            else {
                // 수신 응답의 파라미터를 통해 토큰을 생성하고 저장한다.
                accessTokenStore = new AccessTokenStore(context, clientId, convertUri);
                // The store built just above replaces any earlier one, so a fresh token overrides
                // the one loaded by initialize.
                oAuthListener.onAuthorizeSuccess();
            }
        } else {
            // 일치하지 않는 경우
            oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorInvalidAuthorizationRequest,
                    OAuthErrorMessageInvalidAuthorizationRequest);
        }

        // Clearing the listener here makes it single-use: one authorize call gets exactly one
        // result.
        oAuthListener = null;
    }

    /**
     * 인증 요청을 전송한다.
     *
     * @param activity 인증 요청을 시작하는 Activity
     * @param oAuthListener 인증 결과를 받을 리스너
     */
    public void authorize(Activity activity, OAuthListener oAuthListener) {
        // Uses the client id from initialize and no suffix; if initialize was never called the id
        // is null, and the overload below throws.
        authorize(activity, oAuthListener, clientId, null);
    }
    
    /**
     * 인증 요청을 전송한다.
     *
     * @param activity 인증 요청을 시작하는 Activity
     * @param oAuthListener 인증 결과를 받을 리스너
     * @param clientId 인증 요청을 하는 클라이언트 아이디
     * @param urlSuffix 인증 후 다시 돌아 올 가상 스키마에 접합해야되는 Suffix
     *            <p>
     *            Android에서 Implicit grant방식을 사용하여 인증을 받기 위해서는 아래와 같은 접합 형태를 지켜야한다.
     *            <p>
     *            daum-[client id]-[접근 토큰을 전달 받을 가상 스키마]://oauth/callback
     *            <p>
     *            예를 들어 Suffix가 "abc" 이고 클라이언트 id가 "12345"라고 가정할 경우, 아래와 같이 가상의 스키마가 정의된다.
     *            <p>
     *            daum-12345-abc://oauth/callback
     *            <p>
     *            따라서 접근 토큰 수신 가상 스키마는 매니페스트에 정의 되어야 한다.
     */
    public void authorize(Activity activity, OAuthListener oAuthListener, String clientId, String urlSuffix) {
        // Bad arguments throw instead of reaching the listener, since there may be no listener to
        // report to.
        if (oAuthListener == null || TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException(OAuthErrorMessageInvalidAuthorizationRequest);
        }

        String callBackUrl = null;
        String refinedUrl = null;
        try {
            callBackUrl = OAuthUtils.getAuthrizationCallbackUrl(clientId, urlSuffix);
            refinedUrl = String.format(Constant.URL_AUTHORIZE_REQUEST, clientId,
                    URLEncoder.encode(callBackUrl, Constant.DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            // Reported through the listener; no field has changed yet, so any earlier pending
            // authorization is left as it was.
            oAuthListener.onAuthorizeFail(OAuthErrorCodes.OAuthErrorInvalidAuthorizationRequest,
                    e.getMessage());
            return;
        }
        Logging.debug("authorize url : " + refinedUrl + ", oAuthListener : " + oAuthListener + ", clientId : "
                + clientId + ", urlSchemeSuffix : " + urlSuffix);

        // These must be stored before the activity starts, because handleUrlScheme reads them when
        // the redirect comes back.
        this.oAuthListener = oAuthListener;
        this.clientId = clientId;
        this.urlSchemeSuffix = urlSuffix;

        Intent intent = new Intent();
        PackageManager pm = activity.getPackageManager();

        // daum app이 설치되어 있는 경우 daum app으로 연동
        try {
            // Throws NameNotFoundException when the package is absent; the empty catch then leaves
            // the intent unrestricted, so any browsable handler opens the URL.
            pm.getPackageInfo(Constant.PACKAGE_DAUM_APP, PackageManager.GET_ACTIVITIES);
            intent.setPackage(Constant.PACKAGE_DAUM_APP);
        } catch (NameNotFoundException e) {
        }

        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(refinedUrl));

        // Returns at once; the result arrives later through handleUrlScheme.
        activity.startActivity(intent);
    }

    /**
     * Listener of the pending authorization; authorize sets it, and handleUrlScheme and
     * uninitialize clear it.
     */
    private OAuthListener oAuthListener;

    /**
     * Dynamic 루트 정보를 기반으로 한 Oauth Api 호출
     * <p>
     * 전달 되는 JSONString 형식의 데이터 사용법은 관련 오픈 API 문서를 참고 한다.
     *
     * @param context Activity
     * @param oAuthListener 오픈 API에 대한 리스너
     * @param path 호출 할 오픈 API 경로
     */
    public void requestResourceWithPath(Context context, OAuthListener oAuthListener, String path) {
        Logging.debug("requestResourceWithPath path : " + path + ", oAuthListener : " + oAuthListener);
        // Invalid arguments throw, while a missing or expired token is reported through the
        // listener below.
        if (oAuthListener == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(OAuthErrorMessageInvalidResourceRequest);
        }

        // 인증과정을 통해 Access Token이 얻어지지 않은 경우 error처리
        if (!isAuthorized()) {
            oAuthListener.onRequestResourceFail(OAuthErrorCodes.OAuthErrorInvalidToken, OAuthErrorMessageInvalidToken);
            return;
        }

        // 서버를 통해 요청한다.
        new OAuthRequestAsyncTask(context, oAuthListener, path, accessTokenStore.getAccessToken()).execute();
    }

}
