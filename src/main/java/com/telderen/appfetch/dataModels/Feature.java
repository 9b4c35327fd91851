/*
 * Turns a store SKU's details plus an ownership flag into an immutable item for display, keeping
 * the SKU id, price, description and a shortened title.
 */
package com.telderen.appfetch.dataModels;

import com.telderen.appfetch.utils.SkuDetails;

public class Feature {

    private final String mName;
    private final String mDescription;
    private final String mPrice;
    private final boolean hasBought;
    private final String mSKU;

    public String getmSKU() {
        return mSKU;
    }

    public boolean isHasBought() {
        return hasBought;
    }

    public Feature(SkuDetails details, boolean hasBought) {
        // Keeps the title text before the first "(" and drops the character just before it, so
        // "Uninstall (App)" gives "Uninstall"; a title with no "(" makes indexOf return -1 and
        // substring throw.
        mName = details.getTitle().substring(0, details.getTitle().indexOf("(") - 1);
        mDescription = details.getDescription();
        mPrice = details.getPrice();
        this.hasBought = hasBought;
        mSKU = details.getSku();
    }

    public String getmPrice() {
        return mPrice;
    }

    public String getmName() {
        return mName;
    }

    public String getmDescription() {
        return mDescription;
    }

    public boolean hasBought() {
        return hasBought;
    }
}
