/*
 * Stores one installed app through ORMLite: its package as the row id, name, added and updated
 * times, a linked category and per-colour flags, plus an icon held only in memory. The colour
 * flags live in a boolean array indexed by colour number, persisted as a Gson JSON string in
 * colorString. matchesColor, setColor and getColors each rebuild the array from that string on
 * first use, or create an all-false array of Classifier.TOTAL_COLORS entries when nothing is
 * stored. Apps sort by name, ignoring case.
 */
package com.telderen.appfetch.dataModels;

import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telderen.appfetch.applicationControllers.Classifier;

@DatabaseTable
public class App implements Comparable<App> {

    @DatabaseField
    private long dateAdded;
    /**
     * The package string is the primary key, so each package maps to at most one row.
     */
    @DatabaseField(id = true)
    private String pkg;
    @DatabaseField
    private String appName;

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getPackage() {
        return pkg;
    }

    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    public String getName() {
        return appName;
    }

    public void setName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Indices outside 0..length-1 give false instead of throwing; with a stored "[false,true]",
     * index 1 gives true and index 5 gives false.
     */
    public boolean matchesColor(int color) {
        if (colors == null) {
            if (colorString != null) {
                Gson g = new Gson();
                colors = g.fromJson(colorString, boolean[].class);
            } else {
                colors = new boolean[Classifier.TOTAL_COLORS];
            }
        }
        return color < colors.length && color >= 0 ? colors[color] : false;
    }

    /**
     * False when either the argument or the linked category is null; otherwise the argument is
     * compared with the category id, ignoring case.
     */
    public boolean matchesCategory(String category) {
        return category != null && this.category != null ? category.equalsIgnoreCase(this.category.getId()) : false;
    }

    /**
     * "#" matches names whose first character is a digit 0-9; any other string is a
     * case-insensitive prefix test, so "am" matches "Amazon".
     */
    public boolean matchesCharacter(String charToMatch) {
        return charToMatch.equalsIgnoreCase("#") ? appName.substring(0, 1).matches("[0-9]") : appName.toLowerCase().startsWith(charToMatch.toLowerCase());
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * No bounds check: color must be below the array length. After each write the whole array is
     * serialised back into colorString so the stored field matches the cache. colorSet becomes
     * true even when value is false.
     */
    public void setColor(int color, boolean value) {
        if (colors == null) {
            if (colorString != null) {
                Gson g = new Gson();
                colors = g.fromJson(colorString, boolean[].class);
            } else {
                colors = new boolean[Classifier.TOTAL_COLORS];
            }
        }
        colors[color] = value;
        Gson g = new Gson();
        colorString = g.toJson(colors);
        colorSet = true;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @DatabaseField
    private long lastUpdated;
    /**
     * Not a database field and transient, so it is never persisted and must be set again after a
     * load.
     */
    private transient Drawable icon;
    @DatabaseField
    private boolean colorSet;
    @DatabaseField(foreign = true)
    private Category category;
    @DatabaseField
    private String colorString;
    /**
     * In-memory cache of colorString; null until first needed.
     */
    private boolean[] colors;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public int compareTo(App another) {
        return appName.toUpperCase().compareTo(another.getName().toUpperCase());
    }

    public boolean isColorSet() {
        return colorSet;
    }

    /**
     * Returns the cached array itself; writes into it change the cache but not colorString until
     * setColor runs.
     */
    public boolean[] getColors() {
        if (colors == null) {
            if (colorString != null) {
                Gson g = new Gson();
                colors = g.fromJson(colorString, boolean[].class);
            } else {
                colors = new boolean[Classifier.TOTAL_COLORS];
            }
        }
        return colors;
    }
}
