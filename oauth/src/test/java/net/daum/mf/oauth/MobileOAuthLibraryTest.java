/*
 * Robolectric tests of the MobileOAuthLibrary singleton under client id 12345, whose redirect
 * scheme is therefore daum-12345. The listener records every callback as a string in events.
 * signIn() authorises through a callback URL carrying a token. Resource requests run against a
 * local HttpServer whose path picks the HTTP status. Because the library is shared, tearDown
 * expires the token and uninitialises it, so no stored token reaches the next test.
 */
package net.daum.mf.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import net.daum.mf.oauth.OAuthError.OAuthErrorCodes;
import net.daum.mf.oauth.gen.DaumOAuthSDKAndroidMeta;
import net.daum.mf.oauth.impl.Constant;
import net.daum.mf.oauth.impl.OAuthRequestAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.crypto.CryptoProvider;

@RunWith(RobolectricTestRunner.class)
public class MobileOAuthLibraryTest {
    private final MobileOAuthLibrary oauth = MobileOAuthLibrary.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Authorisation failures are recorded as "code:message", but resource failures only by code
     * name, so those tests check the code alone.
     */
    private final MobileOAuthLibrary.OAuthListener listener = new MobileOAuthLibrary.OAuthListener() {
        public void onAuthorizeSuccess() { events.add("success"); }
        public void onAuthorizeFail(OAuthErrorCodes code, String message) { events.add(code + ":" + message); }
        public void onRequestResourceSuccess(String response) { events.add("body:" + response); }
        public void onRequestResourceFail(OAuthErrorCodes code, String message) { events.add(code.name()); }
    };
    private Context context;
    private Activity activity;

    @Before
    public void setUp() {
        // The stub provider is registered only if missing, because one test removes it and the
        // next setUp must restore it.
        if (Security.getProvider("Crypto") == null) {
            Security.addProvider(new CryptoProvider());
        }
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        oauth.initialize(context, "12345");
    }

    @After
    public void tearDown() {
        oauth.expireAuthorization();
        oauth.uninitialize();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void signIn() {
        oauth.authorize(activity, listener);
        // The token sits in the URL fragment; the scheme must match the client id for the library
        // to accept it.
        oauth.handleUrlScheme(Uri.parse("daum-12345://oauth/callback#access_token=T&expires_in=3600"));
    }

    @Test
    public void authorizeOpensTheAuthorizeUrl() {
        oauth.authorize(activity, listener);
        // getNextStartedActivity removes the Intent it returns, so the second authorize below is
        // read fresh.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://apis.daum.net/oauth2/authorize?response_type=token&client_id=12345"
                + "&redirect_uri=daum-12345%3A%2F%2Foauth%2Fcallback", intent.getDataString());
        // With no Daum app installed, the Intent names no package and any browser may open it.
        assertNull(intent.getPackage());

        // Once the Daum app is installed, authorize targets its package.
        PackageInfo daumApp = new PackageInfo();
        daumApp.packageName = Constant.PACKAGE_DAUM_APP;
        shadowOf(context.getPackageManager()).installPackage(daumApp);
        // The extra argument "abc" is appended to the scheme, which gives daum-12345-abc.
        oauth.authorize(activity, listener, "12345", "abc");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constant.PACKAGE_DAUM_APP, intent.getPackage());
        assertTrue(intent.getDataString().endsWith("redirect_uri=daum-12345-abc%3A%2F%2Foauth%2Fcallback"));
    }

    @Test
    public void authorizeRejectsBadArguments() {
        try {
            // A null listener is rejected, and so is an empty client id in the four-argument form.
            oauth.authorize(activity, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            oauth.authorize(activity, listener, "", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void callbackWithTokenAuthorizes() {
        assertFalse(oauth.isAuthorized());
        signIn();
        assertEquals("[success]", events.toString());
        assertTrue(oauth.isAuthorized());
    }

    @Test
    public void callbackWithErrorFails() {
        oauth.authorize(activity, listener);
        // There are four failures in order. A bare access_denied uses the library's message, and
        // an error_description replaces it. The foreign scheme daum-999 counts as an invalid
        // authorisation request. An unrecognised error maps to unknown.
        oauth.handleUrlScheme(Uri.parse("daum-12345://oauth/callback#error=access_denied"));
        oauth.authorize(activity, listener);
        oauth.handleUrlScheme(Uri.parse("daum-12345://oauth/callback#error=access_denied&error_description=no"));
        oauth.authorize(activity, listener);
        oauth.handleUrlScheme(Uri.parse("daum-999://oauth/callback#access_token=T&expires_in=3600"));
        oauth.authorize(activity, listener);
        oauth.handleUrlScheme(Uri.parse("daum-12345://oauth/callback#error=server_error"));
        assertEquals("[OAuthErrorAccessDenied:" + OAuthError.OAuthErrorMessageAccessDenied
                + ", OAuthErrorAccessDenied:no, OAuthErrorInvalidAuthorizationRequest:"
                + OAuthError.OAuthErrorMessageInvalidAuthorizationRequest
                + ", OAuthErrorUnknown:" + OAuthError.OAuthErrorMessageUnknown + "]", events.toString());
        assertFalse(oauth.isAuthorized());
    }

    @Test
    public void storedTokenSurvivesRelaunchUntilExpired() {
        signIn();
        // Uninitialising and initialising again simulates a relaunch; the stored token still
        // authorises.
        oauth.uninitialize();
        oauth.initialize(context, "12345");
        assertTrue(oauth.isAuthorized());

        // Expiring removes the stored token as well, so the next relaunch is unauthorised.
        oauth.expireAuthorization();
        oauth.uninitialize();
        oauth.initialize(context, "12345");
        assertFalse(oauth.isAuthorized());

        // Newer platforms have no "Crypto" provider; the token is still stored.
        Security.removeProvider("Crypto");
        signIn();
        oauth.uninitialize();
        oauth.initialize(context, "12345");
        assertTrue(oauth.isAuthorized());
    }

    private String request(String url) throws InterruptedException {
        // Clears earlier events, then runs the main looper up to 1000 times about 10 ms apart,
        // roughly 10 seconds, until a callback arrives.
        events.clear();
        oauth.requestResourceWithPath(context, listener, url);
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.toString();
    }

    @Test
    public void requestResourceCallsTheApiWithTheToken() throws Exception {
        // With no token the request fails at once as an invalid token, before port 1 is ever
        // contacted.
        assertEquals("[OAuthErrorInvalidToken]", request("http://127.0.0.1:1/none"));
        signIn();
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // The path gives the status code: /401 answers 401.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            byte[] body = "{\"id\":1}".getBytes(StandardCharsets.UTF_8);
            // "?cut" announces one byte more than is sent: the body breaks off.
            exchange.sendResponseHeaders(status, body.length + (exchange.getRequestURI().getQuery().startsWith("cut") ? 1 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            setNetwork(true);
            // The body is reported with a newline after it.
            assertEquals("[body:{\"id\":1}\n]", request(base + "/200?a=1"));
            String agent = new OAuthRequestAsyncTask(context, listener, "", "").getUserAgent(context);
            assertTrue(agent.endsWith(" DaumOAuthSDK/" + DaumOAuthSDKAndroidMeta.getVersion()));
            // The token is appended with & after the existing query, and the user agent ends with
            // the SDK version.
            assertEquals("[/200?a=1&access_token=T " + agent + "]", seen.toString());
            // Each outcome maps to its own code: 401 to an invalid token, 500 to a server error, a
            // truncated body to a network error, and 204 to an unknown error.
            assertEquals("[OAuthErrorInvalidToken]", request(base + "/401"));
            assertEquals("[OAuthErrorServer]", request(base + "/500"));
            assertEquals("[OAuthErrorNetwork]", request(base + "/200?cut"));
            assertEquals("[OAuthErrorUnknown]", request(base + "/204"));
            // Offline, the request fails as a network error without reaching the server; the count
            // of 5 shows that only the five earlier requests arrived.
            setNetwork(false);
            assertEquals("[OAuthErrorNetwork]", request(base + "/200"));
            assertEquals(5, seen.size());
        } finally {
            server.stop(0);
        }
    }
}
