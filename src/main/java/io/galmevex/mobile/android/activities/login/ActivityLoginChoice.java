/*
 * Login screen that shows the app version and starts an OAuth authorization-code login with PKCE
 * through AppAuth. The button builds the request from AuthManager's configuration and client
 * settings, saves a fresh code verifier to shared preferences, and launches the request. AppAuth
 * returns the result through a PendingIntent that opens ActivityLogin_v2Receiver, which reads the
 * saved verifier back for the token exchange.
 */
package io.galmevex.mobile.android.activities.login;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.galmevex.mobile.android.BuildConfig;
import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.services.SharedPreferencesService;
import io.galmevex.mobile.android.services.auth.Auth;
import io.galmevex.mobile.android.services.auth.AuthManager;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.CodeVerifierUtil;

public class ActivityLoginChoice extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choice);

        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("version " + BuildConfig.VERSION_NAME);

        findViewById(R.id.bPortalV2).setOnClickListener(view -> {
            AuthManager authManager = AuthManager.getInstance(view.getContext());
            Auth auth = authManager.getAuth();

            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    authManager.getAuthConfig(),
                    auth.getClientId(),
                    auth.getResponseType(),
                    Uri.parse(auth.getRedirectUri())
            ).setScope(auth.getScope());

            // The verifier must outlive this activity: the receiver is a separate activity that
            // needs this same value, so it is saved before the request is sent.
            String codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier();
            SharedPreferencesService.getInstance().saveCodeVerifier(codeVerifier);
            builder.setCodeVerifier(codeVerifier);

            AuthorizationRequest authRequest = builder.build();
            Intent i = new Intent(view.getContext(), ActivityLogin_v2Receiver.class);
            authManager.getAuthService().performAuthorizationRequest(
                    authRequest,
                    PendingIntent.getActivity(view.getContext(), authRequest.hashCode(), i, 0));
        });
    }

    /**
     * onPause and onStop only call the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
