/*
 * Main screen that hosts CategorisationFragment. Every creation records the launch time. On the
 * very first launch it also stacks IntroductionFragment on top and opens SplashActivity. On each
 * resume it hides the ad view when no-ads or the super pack is owned. It gets the ORMLite Database
 * helper lazily and releases it in onDestroy. It also reports start and stop to analytics.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telderen.appfetch.R;
import com.telderen.appfetch.fragments.CategorisationFragment;
import com.telderen.appfetch.fragments.IntroductionFragment;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.storage.Settings;

public class CategorisationActivity extends Activity implements
		OnFragmentInteractionListener {
	private Database databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change.
        Settings.setLastLaunch(this, System.currentTimeMillis());
        getActionBar().setIcon(R.drawable.ic_ab);
        setContentView(R.layout.activity_categorisation);
        // Only on a fresh start; after recreation the FragmentManager restores the fragments
        // itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, CategorisationFragment.newInstance())
					.commit();
			SharedPreferences prefs = this.getSharedPreferences("START", Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = prefs.edit();
			// The preference defaults to true when absent and is written false at once, so this
			// branch runs only once per install.
			if (prefs.getBoolean("isFirst", true)){
				// Added to the back stack as "INTRO", so Back pops the introduction and reveals
				// the categorisation fragment under it.
				this.getFragmentManager().beginTransaction()
				.add(R.id.container, IntroductionFragment.newInstance())
				.addToBackStack("INTRO")
				.commit();
				edt.putBoolean("isFirst", false);
				edt.commit();
				Intent i = new Intent(this, SplashActivity.class);
				startActivity(i);
			}
        }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases only a helper that getHelper obtained, keeping OpenHelperManager's acquire and
    	// release calls paired.
    	if (databaseHelper != null){
    		OpenHelperManager.releaseHelper();
    		databaseHelper = null;
    	
    	}
    }
    
    public synchronized Database getHelper(){
    	if (databaseHelper == null){
    		 databaseHelper = OpenHelperManager.getHelper(this, Database.class);
    	}
    	// If the cached helper has been closed, a fresh one is fetched instead of handing back the
    	// closed one.
    	if (!databaseHelper.isOpen()){
    		databaseHelper = OpenHelperManager.getHelper(this, Database.class);
    	}
    	return databaseHelper;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        //handle nothing
    }

   
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a purchase made on another screen hides the ad when the user
		// returns.
		if (Settings.hasNoAds(this) || Settings.hasSuperPack(this)){
			findViewById(R.id.ad).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.ad).setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	

}
