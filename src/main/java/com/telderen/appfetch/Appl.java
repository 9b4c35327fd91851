/*
 * Process-wide Application that starts LauncherService when launch preferences are non-zero and
 * sets up in-app billing through a single IabHelper. Once setup succeeds it asks the store which
 * products are owned and copies each answer into a Settings flag. removeAds, buyEditCategories and
 * buyUninstall launch a purchase flow for one product, and set the matching flag on success. The
 * last two first ask the user through a confirmation dialog. mHelper is shared by all of these and
 * is null after onTerminate, so each purchase path checks it first. The class also holds a
 * one-shot uninstalling flag that is cleared when it is read.
 */
package com.telderen.appfetch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.telderen.appfetch.services.LauncherService;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.utils.IabHelper;
import com.telderen.appfetch.utils.IabResult;
import com.telderen.appfetch.utils.Inventory;
import com.telderen.appfetch.utils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class Appl extends Application {
    private IabHelper mHelper;
    /**
     * One-shot flag: setUninstalling raises it and the first getUninstalling call lowers it again.
     */
    private boolean mUninstalling;

    @Override
    public void onCreate() {
        super.onCreate();
        // Any non-zero launch preference starts LauncherService together with the process; zero
        // leaves it unstarted.
        if (Settings.getLaunchPreferences(this) !=0){
            Intent i = new Intent(this, LauncherService.class);
            this.startService(i);
        }
        //launch licensing activation
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(true);
        // Setup is asynchronous. The inventory is queried only after success; on failure nothing
        // runs and the stored Settings flags keep their previous values.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()){
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add("af_no_ads");
                    additionalSkuList.add("af_super_pack");
                    additionalSkuList.add("af_rename_and_delete");
                    additionalSkuList.add("af_unistall");

                    // The true argument with this product list asks for item details as well as
                    // the products already owned.
                    mHelper.queryInventoryAsync(true, additionalSkuList,
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    if (result.isFailure()){
                                        Log.e(getClass().getSimpleName(), "FAIL QUERY!"+result);
                                    }
                                    else {
                                        // Each flag is overwritten with true or false, so on every
                                        // start the stored values follow what the store reports as
                                        // owned.
                                        Settings.setNoAds(Appl.this, inventory.hasPurchase("af_no_ads"));
                                        Settings.setUninstall(Appl.this, inventory.hasPurchase("af_unistall"));
                                        Settings.setEditCategories(Appl.this, inventory.hasPurchase("af_rename_and_delete"));
                                        Settings.setSuperPack(Appl.this, inventory.hasPurchase("af_super_pack"));
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Leaves mHelper null, which the purchase methods test before use.
        mHelper.dispose();
        mHelper = null;
    }

    public IabHelper getIabHelper(){
        return mHelper;
    }

    public void removeAds(final Activity act){
        if (mHelper !=null) {
            // Clears any async operation still marked as running, such as the startup inventory
            // query, so launchPurchaseFlow is not turned away as busy.
            mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(act, "af_no_ads", 1, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    // Failure includes the user backing out; only a toast is shown and the flag
                    // stays as it was.
                    if (result.isFailure())
                        Toast.makeText(act, "Puchase aborted", Toast.LENGTH_LONG).show();
                    else {
                        // Only the local flag is set here; the inventory query on the next start
                        // writes it again from the store.
                        Settings.setNoAds(Appl.this, true);
                    }
                }
            });
        }
    }
    /**
     * Shows a confirmation dialog; "Buy now" starts the af_rename_and_delete purchase and "Cancel"
     * only closes the dialog.
     */
    public void buyEditCategories(final Activity act){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("Editing categories is a premium feature.");
        builder.setPositiveButton("Buy now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the helper has been disposed, tapping "Buy now" does nothing.
                if (mHelper != null) {
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(act, "af_rename_and_delete", 1, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.isFailure())
                                Toast.makeText(act, "Puchase aborted", Toast.LENGTH_LONG).show();
                            else {
                                Settings.setEditCategories(Appl.this, true);
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Same dialog-then-purchase pattern as buyEditCategories, for af_unistall, setting the
     * uninstall flag on success.
     */
    public void buyUninstall(final Activity act){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("Uninstalling apps is a premium feature.");
        builder.setPositiveButton("Buy now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mHelper != null) {
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(act, "af_unistall", 1, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.isFailure())
                                Toast.makeText(act, "Puchase aborted", Toast.LENGTH_LONG).show();
                            else {
                                Settings.setUninstall(Appl.this, true);
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void setUninstalling(){
        mUninstalling = true;
    }

    /**
     * Reads and resets the flag in one call. For example, after setUninstalling the first call
     * returns true and the second returns false.
     */
    public boolean getUninstalling() {
        boolean res = false;
        if (mUninstalling){
            res = true;
            mUninstalling = false;
        }
        return res;
    }
}
