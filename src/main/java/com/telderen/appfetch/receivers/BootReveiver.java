/*
 * Starts LauncherService when the receiver gets a broadcast, unless the stored launch preference
 * is 0.
 */
package com.telderen.appfetch.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telderen.appfetch.storage.Settings;

public class BootReveiver extends BroadcastReceiver {
	public BootReveiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Settings.getLaunchPreferences(context) != 0){
			Intent i = new Intent(context, com.telderen.appfetch.services.LauncherService.class);
			context.startService(i);
		}
	}
}
