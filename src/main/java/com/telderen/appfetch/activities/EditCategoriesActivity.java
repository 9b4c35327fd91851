/*
 * Screen for editing categories, hosting EditCategoriesFragment. Two action-bar views control it.
 * The reset view asks for confirmation, then re-categorises all apps on a background dispatch
 * queue while a horizontal progress dialog tracks the work. The uninstall view switches the
 * fragment's uninstall mode when that feature is owned, and otherwise offers it for sale through
 * Appl. Menu items that open other screens finish this activity. The Database helper is obtained
 * lazily and released in onDestroy.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.fragments.EditCategoriesFragment;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.interfaces.OnProgressChangedListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.utils.MenuHandler;

import java.sql.SQLException;

public class EditCategoriesActivity extends Activity implements
		OnFragmentInteractionListener {
	private Database databaseHelper;
	private ProgressDialog pd;
	/**
	 * Read by the action-bar handlers, so it must be set in onCreate before onCreateOptionsMenu
	 * reads isUninstalling.
	 */
	EditCategoriesFragment mFragment;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_categories);
		getActionBar().setIcon(R.drawable.ic_ab);
		if (savedInstanceState == null) {
			mFragment = EditCategoriesFragment.newInstance();
			getFragmentManager().beginTransaction()
					.add(R.id.container, mFragment).commit();
		} else {
			// After recreation the restored fragment is looked up in the container instead of
			// being added a second time.
			mFragment = (EditCategoriesFragment) getFragmentManager().findFragmentById(R.id.container);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the progress dialog whenever the activity leaves the foreground, so it is not
		// left attached to a screen that is going away.
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_categories, menu);
		// A custom action view replaces the plain item, so its clicks reach the view's listener
		// rather than onOptionsItemSelected.
		menu.findItem(R.id.clear_search).setActionView(
				R.layout.reset_button);
		menu.findItem(R.id.clear_search).getActionView()
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								EditCategoriesActivity.this);
						builder.setMessage("This will reset all categories to default, do you want to continue?");
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The dialog is created and shown before the background
										// work is queued, so the progress callbacks always have it
										// to update.
										pd = new ProgressDialog(EditCategoriesActivity.this);
										pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										pd.setMessage("Re-categorising apps, please wait.");
										pd.show();
										// Not cancelable, so Back cannot close the dialog while
										// apps are being re-categorised.
										pd.setCancelable(false);
										// Runs on the UI thread before the reset is queued.
										mFragment.resetInitialised();
										// run the reset off the UI thread
										ICDispatch.getInstance().executeOn(1, new ICBlock(){
											@Override
											public int doAction() {
												try {
													// The reset gets the fragment, this activity and the
													// database helper, and reports its progress through
													// the listener.
													UserApplications.getInstance().reset(mFragment, EditCategoriesActivity.this, getHelper(), new OnProgressChangedListener(){
														@Override
														public void onProgressChanged(final int current, final int max) {
															
															// progress updates go back to the UI thread
															ICDispatch.getInstance().executeOn(3, new ICBlock(){
																@Override
																public int doAction() {
																	// The maximum is set on every update, so the bar
																	// follows the total the reset reports. For example,
																	// current 40 with max 40 fills the bar and closes
																	// the dialog.
																	pd.setMax(max);
																	pd.setProgress(current);
																	if (current>=max)
																		pd.dismiss();
																	return 0;
																}
															});
														}
													});
												} catch (SQLException e) {
													e.printStackTrace();
												}
												return 0;
											}
										});
									}
								});
						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				});
		MenuItem uninstallItem = menu.findItem(R.id.action_uninstall);
		// The action view follows the current mode: done_button while uninstalling,
		// uninstall_button otherwise.
		if (mFragment.isUninstalling)
			uninstallItem.setActionView(R.layout.done_button);
		else
			uninstallItem.setActionView(R.layout.uninstall_button);
		uninstallItem.getActionView()
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mFragment != null) {
							// Without the uninstall purchase the mode is left alone and Appl's
							// purchase dialog appears instead.
							if (Settings.hasUninstall(EditCategoriesActivity.this)){
								mFragment.isUninstalling = !mFragment.isUninstalling;
								// Rebuilds the menu, which runs onCreateOptionsMenu again and
								// swaps the button layout to match the new mode.
								invalidateOptionsMenu();
								mFragment.modeChanged();
								if (mFragment.isUninstalling)
									Toast.makeText(
										EditCategoriesActivity.this,
										"Uninstall mode activated, long press an app to uninstall it.",
										Toast.LENGTH_LONG).show();
							}
							else{
								((Appl)getApplication()).buyUninstall(EditCategoriesActivity.this);
							}
						}
					}
				});
		return true;
	}

	@Override
	public boolean onNavigateUp() {
		// Up acts like Back, returning to whichever screen opened this one.
		super.onBackPressed();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()){
		// These items open other screens, so this activity finishes afterwards and does not remain
		// behind them.
		case R.id.action_edit_categories:
		case R.id.action_edit_colors:
		case R.id.action_launch_preferences:
		case R.id.action_inapp_purchases:
		case R.id.action_About:
			MenuHandler.handleMenu(item.getItemId(), this);
			EditCategoriesActivity.this.finish();
			handled = true;
			break;
		default:
			// Any other item goes to MenuHandler, and its answer decides whether the item counts
			// as handled.
			handled = MenuHandler.handleMenu(item.getItemId(), this);
			break;
		}
		return handled;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;

		}
	}

	/**
	 * Fetches the helper once and reuses it; onDestroy releases it.
	 */
	public Database getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, Database.class);
		}
		return databaseHelper;
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
		// handle nothing
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same rule as the main screen: the ad is hidden when no-ads or the super pack is owned.
		if (Settings.hasNoAds(this) || Settings.hasSuperPack(this)){
			findViewById(R.id.ad).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.ad).setVisibility(View.VISIBLE);
		}
	}
}
