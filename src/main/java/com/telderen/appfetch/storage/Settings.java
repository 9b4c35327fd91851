/*
 * Static accessors over one private SharedPreferences file named "settings". Every call looks the
 * file up again from the Context it is given. Booleans go through has and put, with false as the
 * default. Purchase flags are stored under their SKU strings from InappPurchasesActivity, and
 * uninstalling and category editing also count as owned when the super pack flag is set. Writes
 * use commit(), so each setter writes to disk synchronously before it returns.
 */
package com.telderen.appfetch.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.telderen.appfetch.activities.InappPurchasesActivity;

/**
 * The stored flags and values, kept in the SharedPreferences file "settings".
 */
public class Settings {

    private static final String LAUNCH_PREFERENCES = "launch_preferences";
    private static final String LAST_LAUNCH = "last_launch";
    private static final String SHOWN_CLEAR_HINT = "shown_clear_hint";

    /**
     * No Context is kept; the platform returns the same preferences object for the same name, so a
     * value written through one call is seen by the next.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * A key that was never written reads as false, so a fresh install owns nothing and has not
     * shown the clear hint.
     */
    private static boolean has(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * @return 0 for normal app, 1 for home and drawer, 2 for anywhere.
     */
    public static int getLaunchPreferences(Context context) {
        // The default of 0 means that a fresh install launches as a normal app.
        return prefs(context).getInt(LAUNCH_PREFERENCES, 0);
    }

    public static void setLaunchPreferences(int preference, Context context) {
        prefs(context).edit().putInt(LAUNCH_PREFERENCES, preference).commit();
    }

    public static long getLastLaunch(Context context) {
        // A result of 0 means that no launch has been recorded yet.
        return prefs(context).getLong(LAST_LAUNCH, 0);
    }

    public static void setLastLaunch(Context context, long time) {
        prefs(context).edit().putLong(LAST_LAUNCH, time).commit();
    }

    public static boolean hasShownClearHint(Context context) {
        return has(context, SHOWN_CLEAR_HINT);
    }

    public static void setHasShownClearHint(Context context, boolean shown) {
        put(context, SHOWN_CLEAR_HINT, shown);
    }

    public static boolean hasNoAds(Context context) {
        return has(context, InappPurchasesActivity.SKU_ADS_REMOVAL);
    }

    public static void setNoAds(Context context, boolean bought) {
        put(context, InappPurchasesActivity.SKU_ADS_REMOVAL, bought);
    }

    public static boolean hasSuperPack(Context context) {
        return has(context, InappPurchasesActivity.SKU_SUPER_PACK);
    }

    public static void setSuperPack(Context context, boolean bought) {
        put(context, InappPurchasesActivity.SKU_SUPER_PACK, bought);
    }

    /**
     * The super pack brings uninstalling too.
     */
    public static boolean hasUninstall(Context context) {
        // Example: with only SKU_SUPER_PACK stored as true, this returns true although the
        // uninstall key is absent; setUninstall(false) cannot turn it off while the super pack is
        // set.
        return has(context, InappPurchasesActivity.SKU_UNINSTALL) || hasSuperPack(context);
    }

    public static void setUninstall(Context context, boolean bought) {
        put(context, InappPurchasesActivity.SKU_UNINSTALL, bought);
    }

    /**
     * The super pack brings editing categories too.
     */
    public static boolean hasEditCategories(Context context) {
        // The same rule as hasUninstall: the super pack flag alone makes this true, whatever the
        // SKU_REMANE_AND_DELETE key holds.
        return has(context, InappPurchasesActivity.SKU_REMANE_AND_DELETE) || hasSuperPack(context);
    }

    public static void setEditCategories(Context context, boolean bought) {
        put(context, InappPurchasesActivity.SKU_REMANE_AND_DELETE, bought);
    }

    /**
     * Marks the feature that the SKU sells as bought. Each flag is stored under its SKU.
     */
    public static void setHasFeature(Context context, String sku) {
        // Because the key is the SKU itself, setHasFeature(context,
        // InappPurchasesActivity.SKU_UNINSTALL) has the same effect as setUninstall(context,
        // true).
        put(context, sku, true);
    }
}
