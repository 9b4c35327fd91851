/*
 * Robolectric tests for EditCategoriesActivity. They cover filtering the app grid by category and
 * dragging an app into another one, the paid add, rename and delete flow, and the reset that
 * recategorises every app. They also cover keeping the lists after recreation and the paid
 * uninstall mode. Each test opens the screen with open(), which waits until both the category list
 * and the grid have adapters, and checks results on screen and in the ORMLite tables.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.telderen.appfetch.activities.EditCategoriesActivity;
import com.telderen.appfetch.activities.InappPurchasesActivity;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.storage.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The edit categories screen.
 */
public class EditCategoriesTest extends AppHostBase {

    private ActivityController<EditCategoriesActivity> controller;
    private EditCategoriesActivity activity;
    private AdapterView<?> categories;
    private AdapterView<?> grid;

    private void open() throws Exception {
        // The controller is kept, so that recreate() can rebuild the activity later.
        controller = Robolectric.buildActivity(EditCategoriesActivity.class).setup();
        show();
    }

    /**
     * Separate from open() so it can run again after recreate(), which replaces the activity and
     * its views; fields still holding the old instance would point at views that are no longer
     * shown.
     */
    private void show() throws Exception {
        activity = controller.get();
        categories = activity.findViewById(R.id.category_list_view);
        grid = activity.findViewById(R.id.gridView);
        runQueuesUntil(() -> categories.getAdapter() != null && grid.getAdapter() != null);
    }

    private Dao<Category, String> storedCategories() throws Exception {
        return OpenHelperManager.getHelper(app, Database.class).getDao(Category.class);
    }

    @Test
    public void tapFiltersTheGridAndDropStoresTheAppInTheCategory() throws Exception {
        open();
        // The store categories are listed with Communication first.
        assertEquals("Communication", ((Category) categories.getAdapter().getItem(0)).getName());
        tap(categories, positionOf(categories, "Communication"));
        // Filtered to Communication, the grid holds one app, the messenger whose view is dragged
        // next.
        assertEquals(1, grid.getAdapter().getCount());

        View messenger = grid.getChildAt(0);
        // The long-press listener must report the press as handled before the drag events follow.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, messenger, 0, 0));
        drop(messenger, messenger);
        int social = positionOf(categories, "Social");
        // Dropping on the Social row moves the app; the grid, still filtered to Communication,
        // empties once the move is stored.
        drop(categories.getChildAt(social), messenger);
        runQueuesUntil(() -> grid.getAdapter().getCount() == 0);
        // The stored category is checked by id, which differs from the shown name: Social's id is
        // "SOCIAL".
        assertEquals("SOCIAL", storedApps().queryForId("org.sample.messenger").getCategory().getId());
        tap(categories, social);
        // Social now shows two apps, the messenger among them.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void addingRenamingAndDeletingCategoriesIsPaid() throws Exception {
        open();
        activity.findViewById(R.id.addCategory).performClick();
        // Without the purchase, the add button only offers the premium dialog; its positive button
        // goes to billing, which reports the purchase as aborted.
        assertEquals("Editing categories is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Puchase aborted", ShadowToast.getTextOfLatestToast());

        // Once bought, the same button opens a name prompt instead.
        buy(InappPurchasesActivity.SKU_REMANE_AND_DELETE);
        activity.findViewById(R.id.addCategory).performClick();
        type(ShadowAlertDialog.getLatestAlertDialog(), "Games");
        // Seven categories before, eight once "Games" is saved with the id "USER_Games"; it sorts
        // to position 2.
        runQueuesUntil(() -> categories.getAdapter().getCount() == 8);
        assertEquals("Games", storedCategories().queryForId("USER_Games").getName());
        assertEquals(2, positionOf(categories, "Games"));

        // The first tap selects Games; a second tap on the selected row opens the rename prompt.
        tap(categories, 2);
        tap(categories, 2);
        type(ShadowAlertDialog.getLatestAlertDialog(), "Puzzles");
        // Renamed to Puzzles, the entry sorts to position 5, while its stored id stays USER_Games
        // and Communication stays first.
        runQueuesUntil(() -> ((Category) categories.getAdapter().getItem(5)).getName().equals("Puzzles"));
        assertEquals("Puzzles", storedCategories().queryForId("USER_Games").getName());
        assertEquals("Communication", ((Category) categories.getAdapter().getItem(0)).getName());

        // Social still holds apps, so deleting it is refused with a message rather than a confirm
        // dialog.
        tap(categories, positionOf(categories, "Social"));
        activity.findViewById(R.id.removeCategory).performClick();
        assertEquals("To delete the tab first remove all applications.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(categories, positionOf(categories, "Puzzles"));
        activity.findViewById(R.id.removeCategory).performClick();
        // Puzzles holds no apps, so a confirm dialog appears, and its positive button deletes the
        // row, leaving seven categories.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(storedCategories().queryForId("USER_Games"));
        assertEquals(7, categories.getAdapter().getCount());
        activity.findViewById(R.id.removeCategory).performClick();
        assertEquals("To delete the tab first remove all applications.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Expects the prompt's view to be a ViewGroup whose first child is the EditText; the text is
     * set before the positive button reads it.
     */
    private static void type(AlertDialog prompt, String name) {
        ((EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setText(name);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void resetRecategorisesEveryAppBehindAProgressDialog() throws Exception {
        open();
        // The reset sits in the action view of the clear_search item, so the test clicks that view
        // rather than the menu item.
        optionsMenu(activity).findItem(R.id.clear_search).getActionView().performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming leaves a ProgressDialog as the latest dialog; the final locals are used
        // inside the lambda.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        final Adapter before = categories.getAdapter();
        // Done when the dialog has been dismissed and the list has a new adapter, showing that the
        // screen reloaded after the reset.
        runQueuesUntil(() -> shadowOf(progress).hasBeenDismissed() && categories.getAdapter() != before);
        // A maximum of 8 and a final progress of 8 show that the reset counted every step it set
        // out to do.
        assertEquals(8, progress.getMax());
        assertEquals(8, progress.getProgress());
        // Every stored app ends the reset with a category.
        for (App app : storedApps().queryForAll()) {
            assertTrue(app.getCategory() != null);
        }
    }

    @Test
    public void aTurnedScreenKeepsItsListsAndMenu() throws Exception {
        open();
        // recreate() destroys and rebuilds the activity as a rotation would, and show() then picks
        // up the new instance and its views.
        controller.recreate();
        show();
        // The rebuilt screen lists the same seven categories.
        assertEquals(7, categories.getAdapter().getCount());
        // The menu built for the new instance still starts uninstall mode, once it is bought.
        buy(InappPurchasesActivity.SKU_UNINSTALL);
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        assertEquals("Uninstall mode activated, long press an app to uninstall it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallModeIsPaidAndThenALongPressUninstalls() throws Exception {
        open();
        // Not yet bought: the premium dialog appears instead of the mode.
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        assertEquals("Uninstalling apps is a premium feature.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        buy(InappPurchasesActivity.SKU_UNINSTALL);
        optionsMenu(activity).findItem(R.id.action_uninstall).getActionView().performClick();
        assertEquals("Uninstall mode activated, long press an app to uninstall it.", ShadowToast.getTextOfLatestToast());
        // In uninstall mode a long press starts ACTION_DELETE for the app's package instead of a
        // drag; here the first grid item is org.sample.torch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.sample.torch", uninstall.getDataString());
    }
}
