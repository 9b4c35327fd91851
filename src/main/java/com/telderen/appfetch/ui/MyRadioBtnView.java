/*
 * A plain CheckBox subclass with only the constructor used when inflating from XML, so it can be
 * named in layouts.
 */
package com.telderen.appfetch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The "don't show again" box of the first-filter hint.
 */
public class MyRadioBtnView extends CheckBox {

    public MyRadioBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
