package io.galmevex.mobile.android;

import android.app.Activity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, from the launcher, and shows the screen the user then sees: its
 * texts on the console and a picture in target/screen.png. Not part of the test run: the README's
 * start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Phone.newProcess();
    }

    @Test
    public void start() throws Exception {
        Activity screen = Phone.launch();
        System.out.println(Phone.screen(screen));
        Phone.png(screen, new File("target/screen.png"));
    }
}
