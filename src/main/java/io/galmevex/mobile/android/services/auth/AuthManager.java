/*
 * Holds one process-wide AppAuth setup: fixed client settings, a service configuration built from
 * their endpoint URIs, the AuthState loaded from and saved to SharedPreferencesService, and an
 * AuthorizationService bound to a Context. getInstance(Context) must run before the no-argument
 * getInstance, which returns null until then. setAuthState creates the state from an authorization
 * response, and updateAuthState later folds token responses into it; both persist the result.
 * clearInstance undoes all of this.
 */
package io.galmevex.mobile.android.services.auth;

import android.content.Context;
import android.net.Uri;

import io.galmevex.mobile.android.services.SharedPreferencesService;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

public class AuthManager {
    private static AuthManager instance;

    private Auth mAuth;
    private AuthState mAuthState;
    private AuthorizationService mAuthService;
    private AuthorizationServiceConfiguration mAuthConfig;

    /**
     * Creates the instance lazily on the first call; later calls ignore their context, so the
     * AuthorizationService stays bound to the first one given.
     */
    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /**
     * Drops the shared instance, disposes its AuthorizationService and removes the stored auth
     * state and code verifier. The next getInstance(Context) then builds everything again and
     * finds no saved state.
     */
    public void clearInstance() {
        if (instance != null) {
            instance = null;
            mAuth = null;
            mAuthState = null;
            mAuthService.dispose();
            mAuthService = null;
            SharedPreferencesService.getInstance().clearAuthState();
            SharedPreferencesService.getInstance().clearCodeVerifier();
        }
    }

    public static AuthManager getInstance() {
        return instance;
    }

    private AuthManager(Context context) {
        // Must run before the configuration below, which reads the endpoint URIs from mAuth.
        setAuthData();

        mAuthConfig = new AuthorizationServiceConfiguration(
                Uri.parse(mAuth.getAuthorizationEndpointUri()),
                Uri.parse(mAuth.getTokenEndpointUri()),
                null);

        // Reuses any state saved by an earlier session, so setAuthState will not replace it.
        mAuthState = SharedPreferencesService.getInstance().getAuthState();
        AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder().build();
        mAuthService = new AuthorizationService(context, appAuthConfig);
    }

    public AuthorizationServiceConfiguration getAuthConfig() {
        return mAuthConfig;
    }

    public Auth getAuth() {
        // mAuth is null after clearInstance, so the settings are built again on demand.
        if (mAuth == null) {
            setAuthData();
        }
        return mAuth;
    }

    public AuthState getAuthState() {
        return mAuthState;
    }

    public void updateAuthState(TokenResponse response, AuthorizationException exception) {
        // Needs an existing state from setAuthState or storage; with mAuthState null this call
        // throws.
        mAuthState.update(response, exception);
        SharedPreferencesService.getInstance().saveAuthState(mAuthState);
    }

    public void setAuthState(AuthorizationResponse response, AuthorizationException exception) {
        // Only the first authorization response creates the state; when one exists, the arguments
        // are ignored and the existing state is saved again unchanged.
        if (mAuthState == null) {
            mAuthState = new AuthState(response, exception);
        }
        SharedPreferencesService.getInstance().saveAuthState(mAuthState);
    }

    public AuthorizationService getAuthService() {
        return mAuthService;
    }

    private void setAuthData() {
        mAuth = new Auth();
        mAuth.setClientId("CLIENT_ID_PLACEHOLDER");
        mAuth.setClientSecret("CLIENT_SECRET_PLACEHOLDER");
        mAuth.setRedirectUri("io.galmevex.mobile.android://callback");
        mAuth.setScope("openid mobile-api identityServer-api");
        mAuth.setAuthorizationEndpointUri("https://login.example/connect/authorize");
        mAuth.setTokenEndpointUri("https://login.example/connect/token");
        mAuth.setResponseType("code");
    }
}
