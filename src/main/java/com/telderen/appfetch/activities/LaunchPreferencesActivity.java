/*
 * Lets the user choose when the launcher service should run. The choice is stored as mode 0, 1 or
 * 2 in Settings, and LauncherService is started or stopped to match. On create the radio button
 * for the stored mode is checked. The change listener then saves each new choice, sends a stop
 * request for mode 0 and a start command for any other mode. The button only closes the screen,
 * because every choice is saved as soon as it is made.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.telderen.appfetch.R;
import com.telderen.appfetch.services.LauncherService;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.utils.MenuHandler;

public class LaunchPreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_preferences);

        getActionBar().setIcon(R.drawable.ic_ab);
        RadioGroup rg = (RadioGroup)findViewById(R.id.launch);
        // The button is checked before the change listener is attached below, so restoring the
        // saved choice neither saves it again nor sends any command to the service. A stored value
        // outside 0 to 2 leaves no button checked.
        final int prefs = Settings.getLaunchPreferences(this);
        // 0: normal app, 1: home and drawer, 2: anywhere
        switch (prefs){
            case 0:((RadioButton)findViewById(R.id.normal_app)).setChecked(true);break;
            case 1:((RadioButton)findViewById(R.id.home_and_drawer)).setChecked(true);break;
            case 2:((RadioButton)findViewById(R.id.anywhere)).setChecked(true);break;
        }

        findViewById(R.id.goToAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.normal_app:
                        Settings.setLaunchPreferences(0, LaunchPreferencesActivity.this);
                        // stop launcher service
                        Intent stopIntent = new Intent(LaunchPreferencesActivity.this, LauncherService.class);
                        stopIntent.putExtra("stop_service", true);
                        startService(stopIntent);
                        break;
                    case R.id.home_and_drawer:
                        Settings.setLaunchPreferences(1, LaunchPreferencesActivity.this);break;
                    case R.id.anywhere:
                        Settings.setLaunchPreferences(2, LaunchPreferencesActivity.this);break;
                }
                // The mode is read back from Settings rather than from checkedId. Modes 1 and 2
                // send a start command on every change; for example, switching from 1 to 2 sends
                // another start command.
                if(Settings.getLaunchPreferences(LaunchPreferencesActivity.this)!= 0) {
                    // start launcher service
                    Intent startIntent = new Intent(LaunchPreferencesActivity.this, LauncherService.class);
                    startService(startIntent);
                }

            }
        });

    }
    @Override
    public boolean onNavigateUp() {
        // Up navigation behaves like back, returning to the screen that opened this one.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launch_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Entries that open another screen are handed to MenuHandler, and this activity
            // finishes and returns true. Other ids return MenuHandler's result.
            case R.id.action_edit_categories:
            case R.id.action_edit_colors:
            case R.id.action_launch_preferences:
            case R.id.action_inapp_purchases:
            case R.id.action_About:
                MenuHandler.handleMenu(item.getItemId(), this);
                finish();
                break;

            default:
                handled = MenuHandler.handleMenu(item.getItemId(), this);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Verificar si tiene o NO, compro pack
        if(!Settings.hasNoAds(this) && !Settings.hasSuperPack(this)) {
            // The ad is visible only when neither no-ads nor the super pack is owned. Checking on
            // each resume reflects a purchase made on another screen.
            findViewById(R.id.ad).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ad).setVisibility(View.GONE);
        }
    }

}
