// Stand-in for the in-app billing helper: billing is not rebuilt. It answers unpaid: setup
// succeeds, the inventory holds the item details of billing-catalogue.txt and no purchase, and
// every purchase flow fails. Only a test's own call to setBoughtForTest puts purchases in the
// inventory.
package com.telderen.appfetch.utils;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final Set<String> sBoughtForTest = new HashSet<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * For tests only: the SKUs that the inventory reports as bought from now on.
     */
    public static void setBoughtForTest(String... skus) {
        sBoughtForTest.clear();
        sBoughtForTest.addAll(Arrays.asList(skus));
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Calls the listener at once with success, where the library's helper first binds to the
     * billing service and reports later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Runs on the calling thread and calls the listener before returning, where the library's
     * helper queries on a worker thread and posts the result.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            try (BufferedReader catalogue = new BufferedReader(new InputStreamReader(
                    IabHelper.class.getResourceAsStream("/billing-catalogue.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = catalogue.readLine()) != null; ) {
                    String[] item = line.split("\\|");
                    if (moreSkus.contains(item[0])) {
                        inventory.mSkuDetails.put(item[0], new SkuDetails(item[0], item[1], item[2], item[3]));
                    }
                }
            } catch (IOException e) {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, e.toString()), null);
                return;
            }
        }
        for (String sku : sBoughtForTest) {
            inventory.mPurchases.put(sku, new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void flagEndAsync() {
    }

    /**
     * Always reports failure and shows no purchase screen, where the library's helper starts the
     * billing flow.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available here."), null);
    }

    public void dispose() {
    }
}
