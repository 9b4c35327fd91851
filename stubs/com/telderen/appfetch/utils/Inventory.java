// Stand-in for the in-app billing helper's inventory (see IabHelper).
package com.telderen.appfetch.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    /**
     * Stub has no add methods; package code fills these maps.
     */
    final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
