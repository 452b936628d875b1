package io.galmevex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.galmevex.mobile.android.activities.ActivityFeature;
import io.galmevex.mobile.android.activities.features.ActivityNetworkConfigReadWrite;
import io.galmevex.mobile.android.activities.features.ActivityNfcReadWrite;
import io.galmevex.mobile.android.stubs.Phone;
import io.galmevex.mobile.android.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureListTest {

    @Before
    public void newProcess() throws Exception {
        Phone.newProcess();
    }

    /**
     * Calls Phone.signIn before the click, the same order SignInTest uses. The click then has to
     * land on ActivityFeature, or the helper fails right away.
     */
    private static Activity signIn(String name, String password) throws Exception {
        Phone.launch();
        Phone.signIn(name, password);
        Activity screen = Phone.click("bPortalV2");
        assertEquals(ActivityFeature.class, screen.getClass());
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /**
     * Looks the row up through the layout manager, so that row must already be laid out. For a
     * position not on screen, findViewByPosition gives null.
     */
    private static String row(Activity screen, int position, int id) {
        View row = list(screen).getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOneRowForEachGrantedFeature() throws Exception {
        Activity screen = signIn("ada", "ada-tech-7");

        // ada holds two features, shown with the read feature at row 0 and the write feature at
        // row 1.
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Read network configuration", row(screen, 0, R.id.feature_name));
        assertEquals("Read device network configuration", row(screen, 0, R.id.feature_description));
        assertEquals("Write network configuration", row(screen, 1, R.id.feature_name));
        ImageView icon = list(screen).getLayoutManager().findViewByPosition(1).findViewById(R.id.feature_image);
        // Robolectric's shadow records the drawable resource the icon was created from, which lets
        // the test check the write row's NFC image.
        assertEquals(R.drawable.phone_nfc, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The empty-state text is hidden whenever the list has rows.
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoFeatures).getVisibility());
    }

    @Test
    public void repeatedMixedCaseAndUnknownPermissionsGiveEachFeatureOnce() throws Exception {
        Activity screen = signIn("cy", "cy-writer-5");

        // cy's grants give exactly one row, the write feature, and no duplicate or extra rows.
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Write network configuration", row(screen, 0, R.id.feature_name));
    }

    @Test
    public void noGrantedFeatureOrPortalDownShowsNoRows() throws Exception {
        // ben holds no feature. The adapter exists but is empty, and the empty-state text is
        // shown.
        Activity screen = signIn("ben", "ben-rooms-2");
        assertEquals(0, list(screen).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoFeatures).getVisibility());

        Phone.newProcess();
        Phone.launch();
        Phone.signIn("ada", "ada-tech-7");
        // The portal host is taken down after sign-in but before the click that loads the list, so
        // the request that fails is the one reading the features.
        StandIns.setDown(StandIns.PORTAL_HOST, true);
        screen = Phone.click("bPortalV2");
        // On that failure no adapter is set at all, unlike ben's empty one, and a toast reports
        // the error.
        assertNull(list(screen).getAdapter());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoFeatures).getVisibility());
        assertTrue(Phone.events().contains("toast: Error while reading authorized features. Please try again."));
    }

    @Test
    public void tappingRowOpensItsFeatureWithName() throws Exception {
        signIn("ada", "ada-tech-7");

        // Row 0, the read feature, opens the NFC screen directly. The row's name is passed as the
        // "name" extra and becomes the title.
        Activity read = Phone.tapRow(0);
        assertEquals(ActivityNfcReadWrite.class, read.getClass());
        assertEquals("Read network configuration", read.getIntent().getStringExtra("name"));
        assertEquals("Read network configuration", ((ActivityNfcReadWrite) read).getSupportActionBar().getTitle());

        // Going back returns to the list, so the second tap starts from the same list.
        Phone.back();
        Activity write = Phone.tapRow(1);
        assertEquals(ActivityNetworkConfigReadWrite.class, write.getClass());
        assertEquals("Write network configuration", write.getIntent().getStringExtra("name"));
        // The write row opens the editor with its write button shown.
        assertEquals(View.VISIBLE, write.findViewById(R.id.bWriteConfig).getVisibility());
    }
}
