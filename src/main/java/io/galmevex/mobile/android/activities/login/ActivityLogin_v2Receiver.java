/*
 * Final step of the login that ActivityLoginChoice starts: it receives the authorization redirect
 * and exchanges the code for tokens. AuthManager records the response or error first. The token
 * request uses the client secret and the code verifier saved in shared preferences. On success, a
 * PortalV2Service holding the access and ID tokens becomes the app's portal service and
 * ActivityFeature opens. Every path ends by finishing this activity.
 */
package io.galmevex.mobile.android.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.galmevex.mobile.android.activities.ActivityFeature;
import io.galmevex.mobile.android.services.SharedPreferencesService;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.services.auth.AuthManager;
import io.galmevex.mobile.android.services.portal.PortalV2Service;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenRequest;

public class ActivityLogin_v2Receiver extends Activity {
    private AuthorizationService mAuthService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());

        AuthManager authManager = AuthManager.getInstance();
        // The state is recorded before the null check, so a failed or cancelled authorization is
        // stored too.
        authManager.setAuthState(resp, ex);

        // resp is null when the intent carries no authorization response, for example on error;
        // the activity then just closes.
        if (resp != null) {
            ClientAuthentication clientAuth;
            clientAuth = new ClientSecretPost(authManager.getAuth().getClientSecret());

            TokenRequest.Builder tokenRequest = new TokenRequest.Builder(
                    authManager.getAuthConfig(),
                    authManager.getAuth().getClientId()
            )
                    .setAuthorizationCode(resp.authorizationCode)
                    .setRedirectUri(Uri.parse(authManager.getAuth().getRedirectUri()))
                    .setCodeVerifier(SharedPreferencesService.getInstance().getCodeVerifier());

            mAuthService = authManager.getAuthService();
            mAuthService.performTokenRequest(tokenRequest.build(), clientAuth,
                    (tokenResponse, tokenException) -> {
                        if (tokenException == null) {
                            authManager.updateAuthState(tokenResponse, tokenException);

                            // Later getPortalService() calls, such as the NFC jobs' password and
                            // encryption requests, go through this service and its tokens.
                            UnitOfWork.getInstance().setPortalService(new PortalV2Service(tokenResponse.accessToken, tokenResponse.idToken));

                            startActivity(new Intent(this, ActivityFeature.class));
                            finish();
                        }
                        else{
                            // A failed token exchange closes the activity without showing any
                            // message.
                            finish();
                        }
                    });

            } else {
            finish();
        }
    }
}
