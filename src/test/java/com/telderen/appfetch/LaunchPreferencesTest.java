/*
 * Checks the launch preference screen: its radio buttons reflect the stored value, and each change
 * saves a new value and starts LauncherService, with or without the stop_service extra.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.telderen.appfetch.activities.LaunchPreferencesActivity;
import com.telderen.appfetch.services.LauncherService;
import com.telderen.appfetch.storage.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Choosing how the app launches starts or stops the tray service.
 */
public class LaunchPreferencesTest extends AppHostBase {

    @Test
    public void eachChoiceIsStoredAndStartsOrStopsTheTray() {
        // Stored value 2 maps to the anywhere button, and setting it before setup must not start
        // any service.
        Settings.setLaunchPreferences(2, app);
        Activity activity = Robolectric.buildActivity(LaunchPreferencesActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.anywhere)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        ((RadioButton) activity.findViewById(R.id.home_and_drawer)).setChecked(true);
        // Values traced here: home_and_drawer stores 1 and starts the service with no stop extra,
        // while normal_app stores 0 and sends a start carrying stop_service true.
        assertEquals(1, Settings.getLaunchPreferences(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LauncherService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra("stop_service"));

        ((RadioButton) activity.findViewById(R.id.normal_app)).setChecked(true);
        assertEquals(0, Settings.getLaunchPreferences(app));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("stop_service", false));
        // Only one service intent is sent for each choice, so none is left queued.
        assertNull(shadowOf(app).getNextStartedService());

        // goToAppBtn only finishes this screen.
        activity.findViewById(R.id.goToAppBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
