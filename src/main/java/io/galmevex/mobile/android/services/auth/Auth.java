/*
 * A plain mutable holder of seven OAuth strings, each with a getter and a setter. Nothing is
 * validated, defaulted or copied. Every getter returns null until its setter has run, and after
 * that it returns whatever value was set last.
 */
package io.galmevex.mobile.android.services.auth;

/**
 * The OAuth client settings that AuthManager sets and the login activities read.
 */
public class Auth {

    /**
     * Each field may be null or empty. Callers that build a request from these values must check
     * them themselves, because no setter rejects anything.
     */
    private String mClientId;
    private String mClientSecret;
    private String mRedirectUri;
    private String mScope;
    private String mAuthorizationEndpointUri;
    private String mTokenEndpointUri;
    /**
     * Both the response type and the scope are kept as single strings, exactly as given, with no
     * parsing into parts.
     */
    private String mResponseType;

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        mRedirectUri = redirectUri;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String scope) {
        mScope = scope;
    }

    public String getAuthorizationEndpointUri() {
        return mAuthorizationEndpointUri;
    }

    public void setAuthorizationEndpointUri(String authorizationEndpointUri) {
        mAuthorizationEndpointUri = authorizationEndpointUri;
    }

    public String getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    public void setTokenEndpointUri(String tokenEndpointUri) {
        mTokenEndpointUri = tokenEndpointUri;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
    }
}
