/*
 * Runs one authenticated GET request to a resource API off the main thread and reports the outcome
 * to an OAuthListener. onPreExecute builds the User-Agent on the main thread. doInBackground
 * builds the URL from the path and access token, sends the request and packs the status and body
 * into an OAuthRequestResult. onPostExecute turns that status into exactly one success or failure
 * callback. Offline and local failures are folded into status codes 0, 400 and 408, so the same
 * switch handles them, and a cancelled task calls no listener method.
 */
package net.daum.mf.oauth.impl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.daum.mf.oauth.MobileOAuthLibrary;
import net.daum.mf.oauth.OAuthError;
import net.daum.mf.oauth.gen.DaumOAuthSDKAndroidMeta;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OAuthRequestAsyncTask extends AsyncTask<Void, Void, OAuthRequestAsyncTask.OAuthRequestResult> {

    /**
     * Only the application context is kept, so a running task does not hold on to the caller's
     * Activity.
     */
    private final Context context;
    private final MobileOAuthLibrary.OAuthListener oAuthListener;
    private final String path;
    private final String accessToken;

    /**
     * Set by onCancelled; onPostExecute checks it and returns without calling the listener.
     */
    private boolean isCanceled;
    /**
     * Written in onPreExecute and read in doInBackground, so it is always set before the request
     * is built.
     */
    private String userAgent;

    /**
     * statusCode is either the server's status or a local one: 0 means no network, 400 a protocol
     * failure, and 408 an I/O failure or a body that could not be read.
     */
    class OAuthRequestResult {

        int statusCode;
        String contentString;

        @Override
        public String toString() {
            return "OAuthRequestResult{"+
                    "statusCode=" + statusCode +
                    ", contentString='" + contentString + '\'' +
                    '}';
        }
    }

    public OAuthRequestAsyncTask(Context context, MobileOAuthLibrary.OAuthListener oAuthListener, String path, String accessToken) {
        this.context = context.getApplicationContext();
        this.oAuthListener = oAuthListener;
        this.path = path;
        this.accessToken = accessToken;
    }

    @Override
    protected void onPreExecute() {
        // A WebView has to be created on the main thread, which is where onPreExecute runs;
        // doInBackground could not do this.
        userAgent = getUserAgent(context);
    }

    @Override
    protected OAuthRequestResult doInBackground(Void... params) {
        OAuthRequestResult result = new OAuthRequestResult();

        // When offline, no request is sent and status 0 is passed on, which onPostExecute reports
        // as a network error.
        if (NetworkConnectionUtils.isNetworkConnected(context)) {

            // A path starting with "http" is used as a full URL; any other path is appended to the
            // API base. The separator is "&" if the URL already has a query (for example
            // "/a?x=1"), otherwise "?".
            String host = (path.startsWith("http")) ? path : Constant.URL_BASE_OPEN_API + path;
            String separator = host.contains("?") ? "&" : "?";

            // The access token is sent as a query parameter, not as a header.
            String queryStrings = separator + String.format(Constant.PARAM_TEMPLITE, Constant.PARAM_ACCESS_TOKEN, accessToken);

            Logging.debug("url : " + host);

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpParams httpParams = httpClient.getParams();
                // Both the connect timeout and the socket read timeout use the same limit.
                HttpConnectionParams.setConnectionTimeout(httpParams, Constant.THIRTY_SECONDS);
                HttpConnectionParams.setSoTimeout(httpParams, Constant.THIRTY_SECONDS);

                HttpGet httpGet = new HttpGet(host + queryStrings);
                httpGet.setHeader("User-Agent", userAgent);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity httpEntity = httpResponse.getEntity();

                result.statusCode = httpResponse.getStatusLine().getStatusCode();
                // The body is read only for 2xx responses that have one (204 has none); otherwise
                // contentString stays null.
                if (isSuccessStatusCode(result.statusCode) && httpEntity != null) {
                    InputStream inputStream = httpEntity.getContent();
                    // getContentLength returns -1 when the length is unknown; the value only sizes
                    // the buffer, and only when it is positive.
                    int contentLength = (int)httpEntity.getContentLength();
                    result.contentString = getContentString(inputStream, Constant.DEFAULT_ENCODING, contentLength);
                    // A body that breaks off is reported as a network error, like other I/O failures.
                    if (result.contentString == null) {
                        result.statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                    }
                }
            } catch (ClientProtocolException e) {
                // A protocol failure is reported as 400, so the listener sees it as an invalid
                // resource request.
                result.statusCode = HttpStatus.SC_BAD_REQUEST;
            } catch (IOException e) {
                // Timeouts and other I/O errors become 408, which the switch reports as a network
                // error.
                result.statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
            } finally {
                // One client per request: its connections are closed once the request is done.
                httpClient.getConnectionManager().shutdown();
            }

        } else {
            result.statusCode = 0;
        }

        return result;
    }

    @Override
    protected void onPostExecute(OAuthRequestResult oAuthRequestResult) {
        Logging.debug("onPostExecute : " + oAuthRequestResult);

        if (isCanceled == true) {
            Logging.debug("OAuthRequestResult is canceled");
            return ;
        }

        // Each status maps to one error code and a fixed user-facing message; the listener is
        // called exactly once.
        switch (oAuthRequestResult.statusCode) {
            // Only 200 counts as success here; another 2xx, such as 201 with a body, reaches
            // default and is reported as unknown.
            case HttpStatus.SC_OK:
                oAuthListener.onRequestResourceSuccess(oAuthRequestResult.contentString);
                break;
            case HttpStatus.SC_BAD_REQUEST:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorInvalidResourceRequest,
                        "\uc815\uc0c1\uc801\uc778 \uc694\uccad\uc774 \uc544\ub2d9\ub2c8\ub2e4.");
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorInvalidToken,
                        "\uc720\ud6a8\ud55c \ud1a0\ud070\uc774 \uc544\ub2d9\ub2c8\ub2e4.");
                break;
            case HttpStatus.SC_FORBIDDEN:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorInsufficientScope,
                        "\uc694\uccad \uad8c\ud55c\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4.");
                break;
            case HttpStatus.SC_NOT_FOUND:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorServiceNotFound,
                        "\uc11c\ube44\uc2a4\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            case HttpStatus.SC_NOT_IMPLEMENTED:
            case HttpStatus.SC_BAD_GATEWAY:
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_GATEWAY_TIMEOUT:
            case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
            case HttpStatus.SC_INSUFFICIENT_STORAGE:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorServer,
                        "\uc77c\uc2dc\uc801\uc778 \uc624\ub958\ub85c \uc811\uc18d\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4 \ud574\uc8fc\uc138\uc694.");
                break;
            // Status 0 (offline) and 408 (local I/O failure or server timeout) share the network
            // error.
            case 0:
            case HttpStatus.SC_REQUEST_TIMEOUT:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorNetwork,
                        "\ub124\ud2b8\uc6cc\ud06c\uac00 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ud655\uc778 \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                break;
            // Any status not listed, including 3xx and other 4xx codes, ends up here.
            default:
                oAuthListener.onRequestResourceFail(OAuthError.OAuthErrorCodes.OAuthErrorUnknown,
                        "\uc54c \uc218 \uc5c6\ub294 \uc774\uc720\ub85c \uc131\uacf5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4 \ud574\uc8fc\uc138\uc694.");

        }
    }

    @Override
    protected void onCancelled() {
        isCanceled = true;
    }

    /**
     * Reads the WebView's default User-Agent, destroys the temporary view and appends "
     * DaumOAuthSDK/" plus the SDK version.
     */
    public String getUserAgent(Context context) {
        WebView webView = new WebView(context);
        String userAgent = webView.getSettings().getUserAgentString();

        webView.destroy();

        // Pass the daum oauth sdk info
        return String.format("%s DaumOAuthSDK/%s", userAgent, DaumOAuthSDKAndroidMeta.getVersion());
    }

    /**
     * True for 200 through 299: 200 and 204 are included, and 300 is not.
     */
    public boolean isSuccessStatusCode(int statusCode) {
        return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    /**
     * Returns the host app's versionName, or null if the package lookup throws; the exception is
     * only logged.
     */
    public String getVersion(Context context) {
        Application application = (Application)context.getApplicationContext();

        PackageManager packageManager = application.getPackageManager();

        String version = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            Log.e("DaumOAuthSDK", null, e);
        }
        return version;
    }

    /**
     * Reads the whole stream as text in the given charset and returns null if reading fails. The
     * stream is closed in every case, and an empty stream gives "" rather than null.
     */
    public String getContentString(InputStream inputStream, String charSet, int contentLength) {
        String content = null;

        try {
            StringBuilder sb;
            // A positive length presizes the buffer; 0 or -1 leaves the default capacity.
            if (contentLength > 0) {
                sb = new StringBuilder(contentLength);
            } else {
                sb = new StringBuilder();
            }


            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charSet));
            String temp = null;
            while ((temp = bufferedReader.readLine()) != null) {
                // readLine drops line terminators, so "\n" is appended after each line. For
                // example, "a\r\nb" comes back as "a\nb\n", always with a trailing newline.
                sb.append(temp).append("\n");
            }

            content = sb.toString();
        } catch (Exception e) {
            Log.e("DaumOAuthSDK", null, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("DaumOAuthSDK", null, e);
                }
            }
        }
        return content;
    }
}
