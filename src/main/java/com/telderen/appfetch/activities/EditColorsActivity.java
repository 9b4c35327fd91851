/*
 * Hosts the colour-editing fragment and adds an action-bar button that turns the fragment's
 * uninstall mode on and off. If Settings says the uninstall feature isn't owned, the button starts
 * that purchase through the application object instead. The button layout is picked from the
 * fragment's isUninstalling flag each time the menu is built, so flipping the flag and
 * invalidating the menu keeps the button and the mode in step. Menu entries that open another
 * screen go to MenuHandler and then finish this activity. A database helper is taken lazily from
 * OpenHelperManager and released when the activity is destroyed.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.fragments.EditColorsFragment;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.utils.MenuHandler;

public class EditColorsActivity extends Activity implements OnFragmentInteractionListener{

    /**
     * Either newly created or found in the container after a restore; the menu's click listener
     * reads it, and both uses check it for null.
     */
    EditColorsFragment mFragment;

    /**
     * Dismissed in onPause whenever it is showing.
     */
    private ProgressDialog pd;
    /**
     * Null until getHelper is first called; a non-null value means a helper reference is held and
     * must be released once in onDestroy.
     */
    private Database databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);
        getActionBar().setIcon(R.drawable.ic_ab);

        // On a restore the fragment manager re-adds the earlier fragment by itself, so a new one
        // is added only on a fresh start; mFragment then takes the restored one.
        if (savedInstanceState == null) {
            mFragment = EditColorsFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mFragment).commit();
        } else {
            mFragment = (EditColorsFragment) getFragmentManager().findFragmentById(R.id.container);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(pd != null && pd.isShowing()) pd.dismiss();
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
        getMenuInflater().inflate(R.menu.edit_colors, menu);

        MenuItem item = menu.findItem(R.id.action_uninstall);

        // The action view shows the current mode: the done button while uninstalling, otherwise
        // the uninstall button. Because the view is replaced here, the click listener below is
        // attached again on every rebuild.
        if(mFragment != null && mFragment.isUninstalling){
            item.setActionView(R.layout.done_button);
        }else{
            item.setActionView(R.layout.uninstall_button);
        }
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFragment!=null) {
                    if(Settings.hasUninstall(EditColorsActivity.this)) {
                        // Flip the mode first, then invalidateOptionsMenu makes the system call
                        // onCreateOptionsMenu again so the button swaps layout. modeChanged lets
                        // the fragment react to the new flag.
                        mFragment.isUninstalling = !mFragment.isUninstalling;
                        invalidateOptionsMenu();
                        mFragment.modeChanged();
                        if(mFragment.isUninstalling){
                            Toast.makeText(EditColorsActivity.this, "Uninstall mode activated, long press an app to uninstall it.", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        ((Appl)getApplication()).buyUninstall(EditColorsActivity.this);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation behaves like back, returning to whichever screen opened this one;
        // returning true marks the event as handled.
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Entries that open another screen are passed to MenuHandler, and this activity then
            // finishes so it doesn't stay under the new one. Their MenuHandler result is ignored
            // and true is returned. Any other id returns MenuHandler's own answer.
            case R.id.action_edit_colors:
            case R.id.action_edit_categories:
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
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only when getHelper actually acquired a helper, so acquire and release stay
        // paired; clearing the field prevents a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * You'll need this in your class to get the helper from the manager once per class.
     */
    public Database getHelper() {
        // The first call acquires the helper and later calls reuse the same instance, so each
        // activity instance acquires at most once.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, Database.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Verificar si tiene o NO, compro pack
        if(!Settings.hasNoAds(this) && !Settings.hasSuperPack(this)) {
            // The ad is visible only when neither no-ads nor the super pack is owned. Checking in
            // onResume picks up a purchase made while another screen was in front.
            findViewById(R.id.ad).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ad).setVisibility(View.GONE);
        }
    }
}
