package io.galmevex.mobile.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.galmevex.mobile.android.activities.login.ActivityLoginChoice;
import io.galmevex.mobile.android.services.SharedPreferencesService;

public class Bootstrap extends AppCompatActivity {

    /**
     * Process-wide flag: only the first launch in a process initializes preferences and opens the
     * login choice; later launches just close this activity.
     */
    static private boolean alreadyStarted;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!alreadyStarted) {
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
