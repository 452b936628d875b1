/*
 * Drives the network configuration editor, reached by signing in as ada and tapping the second
 * feature row. It checks that fields appear and disappear as the Wi-Fi authentication type, EAP
 * phase 2, IP mode and server choice change. A valid form must open the NFC screen in write mode,
 * with the configuration as Gson JSON in the intent. An invalid form must stay open and show
 * errors on the checked fields.
 */
package io.galmevex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import io.galmevex.mobile.android.activities.features.ActivityNetworkConfigReadWrite;
import io.galmevex.mobile.android.activities.features.ActivityNfcReadWrite;
import io.galmevex.mobile.android.models.network.NetworkConfiguration;
import io.galmevex.mobile.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Set by openEditor before each test. The helpers below look up views only on this activity.
     */
    private Activity mEditor;

    @Before
    public void openEditor() throws Exception {
        Phone.newProcess();
        Phone.launch();
        Phone.signIn("ada", "ada-tech-7");
        Phone.click("bPortalV2");
        // For ada, row 1 is the write feature, which opens this editor.
        mEditor = Phone.tapRow(1);
        assertEquals(ActivityNetworkConfigReadWrite.class, mEditor.getClass());
    }

    private int visibility(int id) {
        return mEditor.findViewById(id).getVisibility();
    }

    private CharSequence error(int id) {
        return mEditor.<EditText>findViewById(id).getError();
    }

    @Test
    public void validFormOpensNfcScreenInWriteModeWithConfigurationJson() throws Exception {
        Phone.type("etWiFiSSID", "Office");
        Phone.type("etWiFiPassword", "pw-1234");
        Activity nfc = Phone.click("bWriteConfig");

        assertEquals(ActivityNfcReadWrite.class, nfc.getClass());
        assertEquals("Write network configuration", ((AppCompatActivity) nfc).getSupportActionBar().getTitle());
        NetworkConfiguration sent = new Gson().fromJson(nfc.getIntent().getStringExtra("NetworkConfiguration"), NetworkConfiguration.class);
        assertEquals("Office", sent.getWifiSSID());
        // Only the SSID and password were typed. The type value 2 is therefore what the untouched
        // authentication spinner sends.
        assertEquals(2, sent.getWifiType());
        assertEquals("pw-1234", sent.getWifiPassword());
        assertFalse(sent.isNetworkIPStatic());
        // The server field starts hidden, so the server sent here is a built-in name, not typed
        // input.
        assertEquals("api.vendor.example", sent.getGalmevexServerURI());
    }

    @Test
    public void fieldsFollowWifiTypeIpModeAndServer() throws Exception {
        // Position 0 needs no credentials: username, password and EAP phase 2 are all hidden.
        Phone.select("spWiFiAuthenticationType", 0);
        assertEquals(View.GONE, visibility(R.id.tilWiFiUsername));
        assertEquals(View.GONE, visibility(R.id.tilWiFiPassword));
        assertEquals(View.GONE, visibility(R.id.spWiFiEapPhase2));

        // Position 1 asks for a password but no username.
        Phone.select("spWiFiAuthenticationType", 1);
        assertEquals(View.VISIBLE, visibility(R.id.tilWiFiPassword));
        assertEquals(View.GONE, visibility(R.id.tilWiFiUsername));

        // Position 3 reads back as WPA2 Enterprise in NfcTest. It shows the EAP phase 2 choice
        // together with both username and password.
        Phone.select("spWiFiAuthenticationType", 3);
        assertEquals(View.VISIBLE, visibility(R.id.tvWiFiEapPhase2));
        assertEquals(View.VISIBLE, visibility(R.id.tilWiFiUsername));
        assertEquals(View.VISIBLE, visibility(R.id.tilWiFiPassword));
        // Phase 2 position 1, read back as EAP-TLS in NfcTest, keeps the username and hides the
        // password.
        Phone.select("spWiFiEapPhase2", 1);
        assertEquals(View.VISIBLE, visibility(R.id.tilWiFiUsername));
        assertEquals(View.GONE, visibility(R.id.tilWiFiPassword));

        // The IP fields start hidden, so dynamic addressing is the starting mode.
        assertEquals(View.GONE, visibility(R.id.tilIP));
        Phone.click("rbIPStatic");
        assertEquals(View.VISIBLE, visibility(R.id.tilIP));
        assertEquals(View.VISIBLE, visibility(R.id.tilDNS));
        Phone.click("rbIPDynamic");
        assertEquals(View.GONE, visibility(R.id.tilGateway));

        // The server field likewise starts hidden, and choosing Cloud hides it again.
        assertEquals(View.GONE, visibility(R.id.tilServer));
        Phone.click("rbOnPremise");
        assertEquals(View.VISIBLE, visibility(R.id.tilServer));
        Phone.click("rbCloud");
        assertEquals(View.GONE, visibility(R.id.tilServer));
    }

    @Test
    public void writeWithInvalidVisibleFieldsShowsErrorsAndStays() throws Exception {
        Phone.click("rbIPStatic");
        // 300 is above 255, so only the IP address fails validation. The mask, gateway and DNS
        // values are valid.
        Phone.type("etIP", "10.0.0.300");
        Phone.type("etMask", "255.255.255.0");
        Phone.type("etGateway", "10.0.0.1");
        Phone.type("etDNS", "10.0.0.2");
        Phone.click("rbOnPremise");
        Phone.type("etServer", "bad server!");

        // Pressing write returns the editor itself, meaning no NFC screen opened while errors
        // remain.
        assertEquals(mEditor, Phone.click("bWriteConfig"));
        assertEquals("This field must not be empty", error(R.id.etWiFiSSID));
        assertEquals("This field must not be empty", error(R.id.etWiFiPassword));
        // Both username and password are empty, but only the password gets an error. So a field is
        // checked only when the chosen type shows it.
        assertNull(error(R.id.etWiFiUsername));
        assertEquals("Not a valid IP address", error(R.id.etIP));
        // The valid mask has no error while the IP next to it does, so each field is judged on its
        // own.
        assertNull(error(R.id.etMask));
        assertEquals("Not a valid server name", error(R.id.etServer));
    }
}
