package io.galmevex.mobile.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.galmevex.mobile.android.activities.login.ActivityLoginChoice;
import io.galmevex.mobile.android.services.SharedPreferencesService;

public class Bootstrap extends AppCompatActivity {

    /**
     * Process-wide flag: the first launch in a process, and any launch that starts a new task (the
     * user backed out of the app), initializes preferences and opens the login choice; a launch on
     * top of the app's open screens just closes this activity.
     */
    static private boolean alreadyStarted;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!alreadyStarted || isTaskRoot()) {
            alreadyStarted = true;

            SharedPreferencesService.initialize(this);

            finish();
            Intent login = new Intent(getBaseContext(), ActivityLoginChoice.class);
            startActivity(login);

        }
        else {
            finish();
        }
    }
}
