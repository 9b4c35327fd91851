/*
 * Maps an options-menu item id to an activity class and starts that activity from the given one;
 * callers use the returned boolean to tell whether the item was handled.
 */
package com.telderen.appfetch.utils;

import android.app.Activity;
import android.content.Intent;

import com.telderen.appfetch.R;
import com.telderen.appfetch.activities.EditCategoriesActivity;
import com.telderen.appfetch.activities.EditColorsActivity;
import com.telderen.appfetch.activities.InappPurchasesActivity;
import com.telderen.appfetch.activities.LaunchPreferencesActivity;
import com.telderen.appfetch.activities.SplashActivity;

/**
 * Opens the screen that an options menu item stands for.
 */
public class MenuHandler {

    /**
     * @return true when the item opened a screen, false for an item it does not know.
     */
    public static boolean handleMenu(int itemId, Activity activity) {
        // Each known id sets screen and breaks; an unknown id returns before any Intent is built,
        // so nothing is started for it.
        Class<? extends Activity> screen;
        switch (itemId) {
            case R.id.action_edit_categories:
                screen = EditCategoriesActivity.class;
                break;
            case R.id.action_edit_colors:
                screen = EditColorsActivity.class;
                break;
            case R.id.action_launch_preferences:
                screen = LaunchPreferencesActivity.class;
                break;
            case R.id.action_inapp_purchases:
                screen = InappPurchasesActivity.class;
                break;
            // About reuses SplashActivity, which finishes itself after its delay and so returns to
            // the calling screen.
            case R.id.action_About:
                screen = SplashActivity.class;
                break;
            default:
                return false;
        }
        // An explicit Intent with no extras or flags; the target is given only by its class.
        activity.startActivity(new Intent(activity, screen));
        return true;
    }
}
