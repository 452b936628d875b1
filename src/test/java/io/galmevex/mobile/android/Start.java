/*
 * Each step's first word selects one Phone or StandIns call, and the remaining words are its
 * arguments. After every step, show prints the Phone events recorded since the previous step, then
 * the text of the current screen. An empty steps property runs only the launch.
 */
package io.galmevex.mobile.android;

import io.galmevex.mobile.android.stubs.Phone;
import io.galmevex.mobile.android.stubs.StandIns;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, from the launcher, then does the user's steps (the "steps"
 * property, separated by ";"), and shows each screen the user then sees: its texts on the console
 * and, for the last one, a picture in target/screen.png. Not part of the test run: the README's
 * start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Index of the first Phone event not yet printed. show advances it, so each event is printed
     * once.
     */
    private int mEventsShown;

    @Test
    public void start() throws Exception {
        Phone.newProcess();
        Phone.launch();
        show("launch");
        // With no property, split gives one empty step. Doubled ";" give empty steps too.
        for (String step : System.getProperty("steps", "").split(";")) {
            // The limit of 3 keeps spaces in the last word. For example, "type etWiFiSSID My Net"
            // types "My Net".
            String[] words = step.trim().split("\\s+", 3);
            switch (words[0]) {
                case "":
                    // continue also skips show, so an empty step prints nothing.
                    continue;
                case "signin":
                    Phone.signIn(words[1], words[2]);
                    break;
                case "refuse":
                    Phone.refuseSignIn();
                    break;
                case "click":
                    Phone.click(words[1]);
                    break;
                case "type":
                    // With no text given, an empty string is typed.
                    Phone.type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "select":
                    // A missing or non-numeric index throws, which ends the run.
                    Phone.select(words[1], Integer.parseInt(words[2]));
                    break;
                case "row":
                    Phone.tapRow(Integer.parseInt(words[1]));
                    break;
                case "menu":
                    Phone.menu(words[1]);
                    break;
                case "browse":
                    Phone.browse(words[1]);
                    break;
                case "back":
                    Phone.back();
                    break;
                case "launch":
                    Phone.launch();
                    break;
                case "nfc":
                    // "none" means no NFC at all, "on" means present and enabled, and any other
                    // word means present but switched off.
                    Phone.setNfc(!words[1].equals("none"), words[1].equals("on"));
                    break;
                case "tag":
                    if (words.length > 2) {
                        // A third word is passed to holdTag as the tag password.
                        Phone.holdTag(words[1], words[2]);
                    } else {
                        Phone.holdTag(words[1]);
                    }
                    break;
                case "down":
                    // No step brings a host back up, so it stays down for the rest of the run.
                    StandIns.setDown(words[1], true);
                    break;
                default:
                    // Stops the run and names the offending step in the message.
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            show(step.trim());
        }
        // Only the screen after the last step is saved as a picture.
        Phone.png(new File("target/screen.png"));
    }

    private void show(String step) {
        System.out.println("> " + step);
        // Phone's events build up across all steps, so printing starts at mEventsShown.
        for (; mEventsShown < Phone.events().size(); mEventsShown++) {
            System.out.println("  (" + Phone.events().get(mEventsShown) + ")");
        }
        System.out.println(Phone.screen() + "\n");
    }
}
