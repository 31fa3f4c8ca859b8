/*
 * Shared strings for the authorization flow: callback scheme formats, the authorize request URL,
 * callback parameter names, the preferred app package, the URL encoding and a timeout in
 * milliseconds.
 */
package net.daum.mf.oauth.impl;

/**
 * 아래와 같은 구조를 따라야만 한다.
 * Implicit grant방식이기 때문에 access token은 리스폰스의 Fragments로 던지기 때문에 아래와 같은 형태로 리다이렉트 시킨다.
 */
public class Constant {
    public static final String SCHEME_OAUTH_PREFIX = "daum-";
    public static final String URL_AUTHORIZE_CALLBACK = SCHEME_OAUTH_PREFIX + "%s://oauth/callback"; 
    public static final String URL_AUTHORIZE_CALLBACK_WITH_SUFFIX = SCHEME_OAUTH_PREFIX + "%s-%s://oauth/callback";
    public static final String URL_BASE_OPEN_API = "https://apis.daum.net"; // https
    /**
     * The first %s is client_id; the second is a redirect_uri that has already been URL-encoded.
     */
    public static final String URL_AUTHORIZE_REQUEST = URL_BASE_OPEN_API + "/oauth2/authorize"
            + "?response_type=token&client_id=%s&redirect_uri=%s";

    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_EXPIRES_IN = "expires_in"; // second
    
    public static final String PACKAGE_DAUM_APP = "net.daum.android.daum";
    public static final String DEFAULT_ENCODING = "utf-8";
    
    public static final String PARAM_TEMPLITE = "%s=%s";

    /**
     * 30,000 milliseconds.
     */
    public static final int THIRTY_SECONDS = 30 * 1000;
}
