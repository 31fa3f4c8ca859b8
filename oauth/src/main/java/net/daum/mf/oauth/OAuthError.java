/*
 * Holds the error codes that the library reports through OAuthListener, plus a default user-facing
 * message for each code. MobileOAuthLibrary pairs a code with the message of matching name. When
 * the server sends a non-empty error_description, that text replaces the default message.
 */
package net.daum.mf.oauth;

/**
 * 오류 처리를 위한 class
 * <p>
 * 오픈 API 인증 에러 코드 인증과 관련하여 사용자가 정의 한 에러 코드와, 서버 통신에 따른 에러 코드로 구분 된다.
 * <p>
 * 인증과 관련하여 사용자가 정의 한 에러 코드<br>
 * OAuthErrorInvalidAuthorizationRequest<br>
 * OAuthErrorUnauthorizedClient<br>
 * OAuthErrorAccessDenied<br>
 * OAuthErrorUnsupportedResponseType<br>
 * OAuthErrorInvalidScope<br>
 * OAuthErrorInvalidResourceRequest<br>
 * OAuthErrorInvalidToken<br>
 * OAuthErrorInsufficientScope<br>
 * <p>
 * 서버 통신에 따른 에러 코드<br>
 * OAuthErrorNetwork<br>
 * OAuthErrorServer<br>
 * OAuthErrorServiceNotFound<br>
 * OAuthErrorUnknown<br>
 */
public abstract class OAuthError {
    /**
     * The first four codes describe transport or server failures; the rest match error values of
     * an authorization response or a resource request. handleUrlScheme maps invalid_request,
     * unauthorized_client, access_denied, unsupported_response_type and invalid_scope to the codes
     * of matching name, and maps anything else to OAuthErrorUnknown.
     */
    public static enum OAuthErrorCodes {
        /**
         * 서버와의 연결이 이루어지지 않음
         */
        OAuthErrorNetwork,
        /**
         * 서버와의 연결은 이루어 졌지만 서버 에러 발생
         */
        OAuthErrorServer,
        /**
         * 잘못된 URL을 요청 함.
         */
        OAuthErrorServiceNotFound,
        /**
         * 알 수 없는 오류
         */
        OAuthErrorUnknown,

        /**
         * 요청정보의 서식이 정상적이지 않음
         * <p>
         * 요청정보에 필요한 필수 파라미터(client_id, redirect_uri 등)가 누락되었거나, 유효하지 않는 값을 사용한 경우
         */
        OAuthErrorInvalidAuthorizationRequest,
        /**
         * 허락되지 않은 애플리케이션
         * <p>
         * 요청 받은 client_id가 유효하지 않거나 해당 애플리케이션의 상태가 Pending이거나 Reject 상태인경우
         */
        OAuthErrorUnauthorizedClient,
        /**
         * 사용자 거부
         * <p>
         * <li>Invalid Callback URL :
         * <p>
         * 입력받은 redirect_uri와 애플리케이션에 등록된 redirect_uri가 일치하지 않는 경우
         * <p>
         * <li>Permission Denied :
         * <p>
         * 사용자가 애플리케이션에 대한 사용자 정보 열람 및 Daum 서비스 이용에 대한 동의를 거부한 경우
         */
        OAuthErrorAccessDenied,
        /**
         * 지원하지 않는 인증 방식
         * <p>
         * 응답 유형이 유효하지 않을 때
         */
        OAuthErrorUnsupportedResponseType,
        /**
         * 유효하지 않는 권한 요청
         * <p>
         * 요청받은 권한을 보장할 수 없을 때
         */
        OAuthErrorInvalidScope,

        /**
         * 정상적인 요청이 아님
         * <p>
         * 요청정보에 액세스 토큰이 존재하지 않거나 정상적인 형식이 아닌 경우
         */
        OAuthErrorInvalidResourceRequest,
        /**
         * 유효하지 않는 토큰
         * <p>
         * 액세스 토큰이 유효하지 않거나 만료된 경우
         */
        OAuthErrorInvalidToken,
        /**
         * 요청 권한 부족
         * <p>
         * 현재 API가 요구하는 권한을 충족하지 못하는 경우
         */
        OAuthErrorInsufficientScope,
    };

    /**
     * Messages for the transport codes, paired in order with OAuthErrorNetwork, OAuthErrorServer,
     * OAuthErrorServiceNotFound and OAuthErrorUnknown; the Unknown message is also the fallback
     * for an unrecognised authorization error.
     */
    public final static String OAuthErrorMessageNework = "네트워크가 원활하지 않습니다. 확인 후 다시 시도해 주세요.";
    public final static String OAuthErrorMessageServer = "일시적인 오류로 접속하지 못했습니다. 잠시 후 다시 시도 해주세요.";
    public final static String OAuthErrorMessageServiceNotFounde = "서비스를 찾을 수 없습니다.";
    public final static String OAuthErrorMessageUnknown = "알 수 없는 이유로 성공하지 못했습니다. 잠시 후 다시 시도 해주세요.";
    /**
     * Also the message of the IllegalArgumentException that authorize throws for a null listener
     * or an empty client id, and the message sent when a callback scheme does not match.
     */
    public final static String OAuthErrorMessageInvalidAuthorizationRequest = "유효한 인증 요청이 아닙니다.";
    public final static String OAuthErrorMessageUnauthorizedClient = "승인되지 않은 Client입니다.";
    public final static String OAuthErrorMessageAccessDenied = "사용자가 승인을 거부했습니다.";
    public final static String OAuthErrorMessageUnsupportedResponseType = "지원하지 않는 인증 방식입니다.";
    public final static String OAuthErrorMessageInvalidScope = "유효한 권한 요청이 아닙니다.";
    /**
     * Message of the IllegalArgumentException that requestResourceWithPath throws for a null
     * listener or an empty path.
     */
    public final static String OAuthErrorMessageInvalidResourceRequest = "정상적인 요청이 아닙니다.";
    /**
     * Sent with OAuthErrorInvalidToken when requestResourceWithPath finds no valid token.
     */
    public final static String OAuthErrorMessageInvalidToken = "유효한 토큰이 아닙니다.";
    public final static String OAuthErrorMessageInsufficientScope = "요청 권한이 부족합니다.";
}
