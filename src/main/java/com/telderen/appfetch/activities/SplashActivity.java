/*
 * Shows the splash layout, then finishes itself after SHOW_MILLIS so that the screen which started
 * it comes back into view.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.telderen.appfetch.R;

/**
 * Shows the app's name and logo for a moment, on the very first launch and for About.
 */
public class SplashActivity extends Activity {

    private static final long SHOW_MILLIS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // A Handler made in onCreate uses the main looper, so finish() runs on the UI thread 2000
        // ms later; nothing cancels this posted runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SHOW_MILLIS);
    }
}
