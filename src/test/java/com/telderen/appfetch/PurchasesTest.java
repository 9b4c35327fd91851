/*
 * Covers billing as the app sees it: the purchases screen list, Appl's start-up inventory query
 * through IabHelper's test setting, the purchase flows started from another screen, and the
 * Settings flags for each sku. No purchase completes in these tests, so each flow ends with a
 * toast and no flag set.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telderen.appfetch.activities.InappPurchasesActivity;
import com.telderen.appfetch.activities.LaunchPreferencesActivity;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.utils.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Billing: the purchases screen, Appl's start-up query and its purchase flows, all unpaid here.
 */
public class PurchasesTest extends AppHostBase {

    @Test
    public void purchasesScreenListsTheItemsWithPricesAndATapEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(InappPurchasesActivity.class).setup().get();
        ListView items = activity.findViewById(R.id.listView);
        // Four items, the first being Remove ads at $0.99.
        assertEquals(4, items.getAdapter().getCount());
        View first = items.getAdapter().getView(0, null, items);
        assertEquals("Remove ads", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertEquals("$0.99", ((TextView) first.findViewById(R.id.price)).getText().toString());

        // Tapping an item here shows "Something went wrong" and leaves the no-ads flag unset.
        tap(items, 0);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.hasNoAds(app));
    }

    @Test
    public void startUpQueryTakesWhatTheInventoryHoldsAndTheSuperPackOpensThePaidPaths() throws Exception {
        // setBoughtForTest sets the skus the inventory reports, and running onCreate again repeats
        // the start-up query and copies them into Settings.
        IabHelper.setBoughtForTest(InappPurchasesActivity.SKU_SUPER_PACK);
        app.onCreate();
        // The super pack answers yes for uninstall and edit categories but not for no ads, yet the
        // launcher still hides the ad.
        assertTrue(Settings.hasSuperPack(app));
        assertTrue(Settings.hasUninstall(app));
        assertTrue(Settings.hasEditCategories(app));
        assertFalse(Settings.hasNoAds(app));
        assertEquals(View.GONE, startLauncher().findViewById(R.id.ad).getVisibility());

        // An empty bought list clears the flag again, so the query overwrites stored flags rather
        // than only adding to them.
        IabHelper.setBoughtForTest();
        app.onCreate();
        assertFalse(Settings.hasSuperPack(app));
    }

    @Test
    public void purchaseFlowsEndUnpaid() {
        Activity activity = Robolectric.buildActivity(LaunchPreferencesActivity.class).setup().get();
        // removeAds goes straight to the purchase, while buyEditCategories first shows the premium
        // dialog and starts the purchase only on its positive button; reset clears the first toast
        // so the later check sees a new one.
        app.removeAds(activity);
        assertEquals("Puchase aborted", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        app.buyEditCategories(activity);
        assertEquals("Editing categories is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Puchase aborted", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.hasNoAds(app) || Settings.hasEditCategories(app));
    }

    @Test
    public void settingsAnswerForTheSuperPackAndStoreABoughtSku() {
        // Flags traced: the uninstall sku gives uninstall only, and the super pack adds edit
        // categories but not no ads.
        Settings.setHasFeature(app, InappPurchasesActivity.SKU_UNINSTALL);
        assertTrue(Settings.hasUninstall(app));
        assertFalse(Settings.hasEditCategories(app));
        Settings.setHasFeature(app, InappPurchasesActivity.SKU_SUPER_PACK);
        assertTrue(Settings.hasEditCategories(app));
        assertFalse(Settings.hasNoAds(app));
    }
}
