/*
 * Uses the platform's default drag shadow, which draws the given view, with nothing changed.
 */
package com.telderen.appfetch.ui;

import android.view.View;

/**
 * The shadow of an app while it is dragged onto a category or a colour.
 */
public class MyDragShadow extends View.DragShadowBuilder {

    public MyDragShadow(View view) {
        super(view);
    }
}
