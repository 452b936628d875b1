package io.galmevex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import io.galmevex.mobile.android.activities.ActivityFeature;
import io.galmevex.mobile.android.activities.login.ActivityLoginChoice;
import io.galmevex.mobile.android.activities.login.ActivityLogin_v2Receiver;
import io.galmevex.mobile.android.services.SharedPreferencesService;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.services.portal.PortalV2Service;
import io.galmevex.mobile.android.stubs.Phone;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.CodeVerifierUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void newProcess() throws Exception {
        Phone.newProcess();
        // Every test starts on the login choice screen, where bPortalV2 is.
        Phone.launch();
    }

    @Test
    public void portalV2ButtonHandsPkceRequestToBrowser() throws Exception {
        Phone.click("bPortalV2");

        // With no sign-in arranged, the first page the browser opens is the authorization request.
        Uri request = Phone.pages().get(0);
        // Clearing the query leaves only the endpoint, so host and path are checked apart from the
        // parameters.
        assertEquals("https://login.example/connect/authorize", request.buildUpon().clearQuery().toString());
        assertEquals("CLIENT_ID_PLACEHOLDER", request.getQueryParameter("client_id"));
        assertEquals("code", request.getQueryParameter("response_type"));
        assertEquals("io.galmevex.mobile.android://callback", request.getQueryParameter("redirect_uri"));
        assertEquals("openid mobile-api identityServer-api", request.getQueryParameter("scope"));
        // With S256, the challenge is the base64url SHA-256 of the verifier. Recomputing it from
        // the verifier saved in SharedPreferencesService proves that the saved verifier produced
        // this request, which the later token exchange relies on.
        assertEquals("S256", request.getQueryParameter("code_challenge_method"));
        String verifier = SharedPreferencesService.getInstance().getCodeVerifier();
        assertEquals(CodeVerifierUtil.deriveCodeVerifierChallenge(verifier), request.getQueryParameter("code_challenge"));
    }

    @Test
    public void signInExchangesCodeAndOpensFeatureList() throws Exception {
        // Phone.signIn is arranged before the click, and the click then has to end on the feature
        // list.
        Phone.signIn("ada", "ada-tech-7");
        Activity screen = Phone.click("bPortalV2");

        assertEquals(ActivityFeature.class, screen.getClass());
        // A successful exchange sets the portal-v2 service in UnitOfWork for the screens that
        // follow.
        assertTrue(UnitOfWork.getInstance().getPortalService() instanceof PortalV2Service);
        AuthState saved = SharedPreferencesService.getInstance().getAuthState();
        // AppAuth's isAuthorized requires the saved state to hold a token and no recorded error.
        assertTrue(saved.isAuthorized());
    }

    @Test
    public void refusedOrFailedSignInClosesReceiverAndOpensNothing() throws Exception {
        Phone.refuseSignIn();
        Phone.click("bPortalV2");
        // The refusal is kept in the saved AuthState as the OAuth error access_denied.
        assertEquals("access_denied", SharedPreferencesService.getInstance().getAuthState().getAuthorizationException().error);
        assertClosedWithoutSignIn();

        // A redirect with a code that the identity service never issued: the exchange is refused.
        Phone.click("bPortalV2");
        // The second page opened is the new authorization request. Reusing its state makes the
        // forged redirect look like its reply, so only the rejection of the unknown code can stop
        // the sign-in.
        String state = Phone.pages().get(1).getQueryParameter("state");
        Phone.browse("io.galmevex.mobile.android://callback?code=forged&state=" + state);
        assertClosedWithoutSignIn();
    }

    private static void assertClosedWithoutSignIn() {
        // The receiver is the last activity started, and it must already be finishing.
        Activity receiver = Phone.started().get(Phone.started().size() - 1);
        assertEquals(ActivityLogin_v2Receiver.class, receiver.getClass());
        assertTrue(receiver.isFinishing());
        assertEquals(ActivityLoginChoice.class, Phone.current().getClass());
        // A failed sign-in leaves no portal service set.
        assertNull(UnitOfWork.getInstance().getPortalService());
    }

    @Test
    public void logoutEndsSessionWithIdTokenAndClosesList() throws Exception {
        Phone.signIn("ada", "ada-tech-7");
        Activity features = Phone.click("bPortalV2");
        // The ID token is read before logout, while the saved state still holds it.
        String idToken = SharedPreferencesService.getInstance().getAuthState().getIdToken();

        Phone.menu("logout_menu");

        // The last page opened is the end-session request.
        Uri endSession = Phone.pages().get(Phone.pages().size() - 1);
        assertEquals("/connect/endsession", endSession.getPath());
        // The hint must be exactly the ID token from the sign-in.
        assertEquals(idToken, endSession.getQueryParameter("id_token_hint"));
        assertTrue(features.isFinishing());
        // The identity service ends the sign-in and redirects back; AppAuth has no request pending and closes.
        assertTrue(Phone.events().contains("browser: " + endSession + " -> 302 io.galmevex.mobile.android://callback"));
        // Checked by class: the last activity started belongs to AppAuth, not to the app.
        Activity handler = Phone.started().get(Phone.started().size() - 1);
        assertEquals(AuthorizationManagementActivity.class, handler.getClass());
        assertTrue(handler.isFinishing());
        assertEquals(ActivityLoginChoice.class, Phone.current().getClass());
    }
}
