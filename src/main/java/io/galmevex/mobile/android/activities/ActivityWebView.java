/*
 * Activity that, on creation, only runs the base AppCompatActivity setup and keeps a URL string
 * that starts empty.
 */
package io.galmevex.mobile.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityWebView extends AppCompatActivity {

    private String mUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



    }



}
