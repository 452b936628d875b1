/*
 * Checks what the launcher opens in a fresh simulated process: the login choice screen showing the
 * app version. A second launch brings back that same screen instead of adding another. After
 * backing out of it, the next launch creates the screen again.
 */
package io.galmevex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;

import io.galmevex.mobile.android.activities.login.ActivityLoginChoice;
import io.galmevex.mobile.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before each test, so every test starts from Phone's new-process state and no
        // screens from an earlier test remain.
        Phone.newProcess();
    }

    @Test
    public void launcherOpensLoginChoiceOnceOverOpenScreens() throws Exception {
        Activity screen = Phone.launch();
        assertEquals(ActivityLoginChoice.class, screen.getClass());
        assertEquals("version 2.0.1909000005", ((TextView) screen.findViewById(R.id.tvVersion)).getText().toString());

        // assertSame proves that the second launch returned the existing activity object, not a
        // new instance.
        assertSame(screen, Phone.launch());
        // Across both launches, three activities have been started in total.
        assertEquals(3, Phone.started().size());
    }

    @Test
    public void launcherOpensLoginChoiceAgainAfterBackingOut() throws Exception {
        Phone.launch();
        // Backing out of the only open screen leaves nothing on top, which Phone.back reports as
        // null.
        assertNull(Phone.back());

        Activity screen = Phone.launch();
        assertEquals(ActivityLoginChoice.class, screen.getClass());
    }
}
