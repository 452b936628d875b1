package io.galmevex.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import io.galmevex.mobile.android.activities.features.ActivityNetworkConfigReadWrite;
import io.galmevex.mobile.android.activities.features.ActivityNfcReadWrite;
import io.galmevex.mobile.android.services.NfcTagService;
import io.galmevex.mobile.android.stubs.NfcTagStandIn;
import io.galmevex.mobile.android.stubs.Phone;
import io.galmevex.mobile.android.stubs.StandIns;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    /**
     * The serial of a device belonging to ada, the account that setUp signs in, so the portal
     * accepts it.
     */
    private static final String ADA_DEVICE = "04a1b2c3d4e580";

    /**
     * Every test starts signed in as ada on the feature list.
     */
    @Before
    public void signIn() throws Exception {
        Phone.newProcess();
        Phone.launch();
        Phone.signIn("ada", "ada-tech-7");
        Phone.click("bPortalV2");
    }

    /** The editor, from the feature list: WPA2 Enterprise with EAP-TLS, a static IP, on-premise. */
    private static void writeEnterpriseConfiguration() throws Exception {
        // Row 1 is ada's write feature, which opens the editor.
        Phone.tapRow(1);
        Phone.type("etWiFiSSID", "Lab-5G");
        // Type 3 with phase 2 choice 1 reads back below as WPA2 Enterprise and EAP-TLS. That pair
        // hides the password field, so no password is typed.
        Phone.select("spWiFiAuthenticationType", 3);
        Phone.select("spWiFiEapPhase2", 1);
        Phone.type("etWiFiUsername", "sensor-12");
        Phone.click("rbIPStatic");
        Phone.type("etIP", "10.20.0.15");
        Phone.type("etMask", "255.255.255.0");
        Phone.type("etGateway", "10.20.0.1");
        Phone.type("etDNS", "10.20.0.2");
        Phone.click("rbOnPremise");
        Phone.type("etServer", "devices.lab-site.local");
        // The form must be valid and open the NFC screen; otherwise the tests below would hold
        // tags to the wrong screen.
        assertEquals(ActivityNfcReadWrite.class, Phone.click("bWriteConfig").getClass());
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void configurationWrittenToTagReadsBackEqual() throws Exception {
        writeEnterpriseConfiguration();
        // Holding the tag writes the configuration, and the status text names the tag's serial.
        Activity screen = Phone.holdTag(ADA_DEVICE);
        assertEquals("Configuration successfully written on " + ADA_DEVICE, shown(screen, R.id.tvError));

        // Two backs leave the NFC screen and then the editor, returning to the list. There, row 0
        // is the read feature.
        Phone.back();
        Phone.back();
        Phone.tapRow(0);
        // Reading the tag opens the editor filled from the stored configuration. Each field and
        // choice typed above must come back unchanged.
        Activity editor = Phone.holdTag(ADA_DEVICE);

        assertEquals(ActivityNetworkConfigReadWrite.class, editor.getClass());
        assertEquals(ADA_DEVICE, shown(editor, R.id.etDeviceSerialNumber));
        assertEquals("Lab-5G", shown(editor, R.id.etWiFiSSID));
        assertEquals("WPA2 Enterprise", editor.<android.widget.Spinner>findViewById(R.id.spWiFiAuthenticationType).getSelectedItem().toString());
        assertEquals("EAP-TLS", editor.<android.widget.Spinner>findViewById(R.id.spWiFiEapPhase2).getSelectedItem().toString());
        assertEquals("sensor-12", shown(editor, R.id.etWiFiUsername));
        assertEquals("10.20.0.15", shown(editor, R.id.etIP));
        assertEquals("10.20.0.2", shown(editor, R.id.etDNS));
        assertEquals("devices.lab-site.local", shown(editor, R.id.etServer));
        assertTrue(editor.<android.widget.RadioButton>findViewById(R.id.rbOnPremise).isChecked());
        // A configuration read from a tag opens read-only, with no write button and fields
        // disabled, until bEditConfig unlocks them.
        assertEquals(View.GONE, editor.findViewById(R.id.bWriteConfig).getVisibility());
        assertTrue(!editor.findViewById(R.id.tilWiFiSSID).isEnabled());

        Phone.click("bEditConfig");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bWriteConfig).getVisibility());
        assertTrue(editor.findViewById(R.id.tilWiFiSSID).isEnabled());
    }

    @Test
    public void alteredFrameShowsDecryptionError() throws Exception {
        writeEnterpriseConfiguration();
        Phone.holdTag(ADA_DEVICE);
        // After the write, one bit is flipped in one byte of the tag's stored memory, so the next
        // read gets altered data.
        NfcTagStandIn.memory(ADA_DEVICE).pages[48 * 4 + 30] ^= 1;
        Phone.back();
        Phone.back();
        Phone.tapRow(0);

        Activity screen = Phone.holdTag(ADA_DEVICE);
        assertEquals(ActivityNfcReadWrite.class, screen.getClass());
        // startsWith allows more text after the HTTP 400 code that the portal's refusal reports.
        assertTrue(shown(screen, R.id.tvError).startsWith("Error while decrypting the network configuration. HttpCode: 400"));
    }

    @Test
    public void portalAndTagErrorsShowTheirMessages() throws Exception {
        writeEnterpriseConfiguration();
        // A serial that is not in the portal's data.
        Activity screen = Phone.holdTag("04deadbeef0001");
        assertEquals("This device is unknown to the GALMEVEX portal.", shown(screen, R.id.tvError));

        // A serial belonging to another account. The same screen shows each result in turn, so
        // holding one tag after another needs no navigation.
        Phone.holdTag("04c0ffee123481");
        assertEquals("This device does not belong to your account.", shown(screen, R.id.tvError));

        // With the portal host down, even ada's own device fails, with the connection message.
        StandIns.setDown(StandIns.PORTAL_HOST, true);
        Phone.holdTag(ADA_DEVICE);
        assertEquals("Could not contact the GALMEVEX server. Check the connection and try again.", shown(screen, R.id.tvError));
        // Brought back up so the last case reaches the tag itself.
        StandIns.setDown(StandIns.PORTAL_HOST, false);

        // ada's device, but its tag has another password: the portal answers, the tag refuses.
        Phone.holdTag(ADA_DEVICE, "00000000");
        // A write refused by the tag shows the keep-still advice, which differs from every portal
        // message above.
        assertEquals("Error while writing the tag. Keep the phone still against the device and try again.", shown(screen, R.id.tvError));
    }

    @Test
    public void withoutNfcTheScreenSaysSoAndCloses() throws Exception {
        // Start maps "none" to false for the first argument and "on" to true for the second. So
        // this call means NFC is present but switched off.
        Phone.setNfc(true, false);
        Phone.tapRow(0);
        Activity nfcOff = Phone.started().get(Phone.started().size() - 1);
        assertTrue(nfcOff.isFinishing());

        // No NFC hardware at all.
        Phone.setNfc(false, false);
        Phone.tapRow(0);
        Activity noNfc = Phone.started().get(Phone.started().size() - 1);
        // A new, different activity started, and it too is already finishing.
        assertTrue(noNfc != nfcOff && noNfc.isFinishing());
        // Both cases show the same toast, as the last two recorded events.
        assertEquals(Arrays.asList("toast: NFC must be enabled", "toast: NFC must be enabled"), Phone.events().subList(Phone.events().size() - 2, Phone.events().size()));
    }

    @Test
    public void tagServiceRoundsFramesToPagesAndRetriesReadBack() throws Exception {
        NfcTagService tag = new NfcTagService(NfcTagStandIn.tag("04000000000001", "01020304"));
        byte[] password = {1, 2, 3, 4};
        try {
            // 18 is not a multiple of the 4-byte page, so the service throws an IOException
            // instead of padding the frame.
            tag.writeNetworkConfig(password, new byte[18]);
            fail("a frame of 18 bytes is not whole pages");
        } catch (IOException expected) {
        }

        // Version, a data length of 10, the data, a checksum: 18 bytes, padded to 5 pages.
        byte[] frame = {0, 1, 0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 0};
        // The 20-byte frame is 5 pages of 4 bytes. Losing 5 writes spoils one attempt, and the
        // service's retry then succeeds.
        NfcTagStandIn.memory("04000000000001").writesToLose = 5;
        tag.writeNetworkConfig(password, frame);
        // The read returns 18 bytes, the framed length, so the two zero padding bytes are left
        // off.
        assertArrayEquals(Arrays.copyOf(frame, 18), tag.readNetworkConfig(password));

        // 15 lost writes cover three 5-page attempts in a row, using up all 3 trials named in the
        // message.
        NfcTagStandIn.memory("04000000000001").writesToLose = 15;
        try {
            tag.writeNetworkConfig(password, new byte[20]);
            fail("three torn writes in a row");
        } catch (IOException expected) {
            assertEquals("Failed writing configuration after 3 trials", expected.getMessage());
        }
    }
}
