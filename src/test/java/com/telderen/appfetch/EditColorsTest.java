/*
 * Drives the colour editing screen under Robolectric: the tests open it, read its colour list and
 * app grid, tap a colour to filter the grid, drag an app onto a colour and use the uninstall menu
 * item. Every test calls open first, which builds the activity and then calls show, so the fields
 * below are set before any assertion reads them. After a recreate, show must run again to pick up
 * the new activity and its views.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.telderen.appfetch.activities.EditColorsActivity;
import com.telderen.appfetch.activities.InappPurchasesActivity;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.dataModels.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The edit colours screen.
 */
public class EditColorsTest extends AppHostBase {

    /**
     * Kept so a test can recreate the activity; show reads the activity and both views from it
     * again.
     */
    private ActivityController<EditColorsActivity> controller;
    private EditColorsActivity activity;
    private AdapterView<?> colours;
    private AdapterView<?> grid;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(EditColorsActivity.class).setup();
        show();
    }

    private void show() throws Exception {
        activity = controller.get();
        colours = activity.findViewById(R.id.category_list_view);
        grid = activity.findViewById(R.id.gridView);
        // The colour list gets its adapter only after queued work runs, so the tests wait for it
        // before counting rows.
        runQueuesUntil(() -> colours.getAdapter() != null);
    }

    @Test
    public void tapFiltersTheGridAndDropGivesTheAppExactlyThatColour() throws Exception {
        open();
        // One row for each entry in Classifier.COLORS.
        assertEquals(Classifier.COLORS.length, colours.getAdapter().getCount());
        // Position 1 of the colour list narrows the grid to the single app org.sample.friends, as
        // the later lookup and uninstall data show.
        tap(colours, 1);
        assertEquals(1, grid.getAdapter().getCount());
        View friends = grid.getChildAt(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, friends, 0, 0);
        // Dropping the dragged item on itself is expected to leave its colours unchanged; only the
        // next drop is checked.
        drop(friends, friends);

        // Position 8 of the colour list is the teal row, as the stored colours and the later
        // filter show. After the drop the friends app leaves the filtered grid, so the count falls
        // to 0.
        drop(colours.getChildAt(8), friends);
        runQueuesUntil(() -> grid.getAdapter().getCount() == 0);
        // The stored flags must hold exactly one true entry, at CLASSIFIED_TEAL, so the drop
        // replaces the app's earlier colour rather than adding to it.
        boolean[] onlyTeal = new boolean[Classifier.TOTAL_COLORS];
        onlyTeal[Classifier.CLASSIFIED_TEAL] = true;
        App stored = storedApps().queryForId("org.sample.friends");
        assertArrayEquals(onlyTeal, stored.getColors());
        tap(colours, 8);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aTurnedScreenKeepsItsListsAndItsUninstallButton() throws Exception {
        open();
        // recreate stands in for a rotation; the uninstall menu item must still show the premium
        // dialog afterwards.
        controller.recreate();
        show();
        assertEquals(Classifier.COLORS.length, colours.getAdapter().getCount());
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        assertEquals("Uninstalling apps is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void uninstallModeIsPaidAndThenALongPressUninstalls() throws Exception {
        open();
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        assertEquals("Uninstalling apps is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Once the super pack is bought, the same menu item turns on uninstall mode instead of
        // showing the dialog, and a long press on a grid item then starts ACTION_DELETE for that
        // item's package.
        buy(InappPurchasesActivity.SKU_SUPER_PACK);
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        tap(colours, 1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.sample.friends", uninstall.getDataString());
    }
}
