// Stand-in for the in-app billing helper's purchase (see IabHelper).
package com.telderen.appfetch.utils;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
