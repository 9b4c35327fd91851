/*
 * Swaps a view's background for a solid colour, then restores the saved drawable 150 ms later
 * through the view's own message queue.
 */
package com.telderen.appfetch.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Gives a tapped view a short highlight.
 */
public class ClickAnimator {

    private static final long HIGHLIGHT_MILLIS = 150;

    public static void doClick(final View view, int color) {
        // Saved before the change, so that the runnable puts back the exact drawable the view had.
        final Drawable background = view.getBackground();
        view.setBackgroundColor(color);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackground(background);
            }
        }, HIGHLIGHT_MILLIS);
    }
}
