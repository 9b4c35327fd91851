/*
 * A JUnit base class. Before each test it gives a running store server, the sample apps and the
 * Appl instance. After each test it clears the statics that the app keeps from one test to the
 * next: the singletons, the colour map, the ORMLite helper and the purchases that billing reports.
 * Its helpers drive the UI as the platform would, through taps, dialog buttons, drags, touches and
 * the options menu, and they flush the main looper after steps that post work.
 */
package com.telderen.appfetch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.android.internal.view.menu.MenuBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.store.StoreStandIn;
import com.telderen.appfetch.utils.IabHelper;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host for the tests: the store stand-in, the sample apps and Appl, and a clean app state
 * after each test (the app keeps its loader and database helper in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHostBase {

    protected Appl app;
    protected ShadowPackageManager packageManager;
    private StoreStandIn store;

    @Before
    public void startHost() throws Exception {
        store = StoreStandIn.start();
        // Robolectric builds the application named in the manifest, so this cast holds only while
        // Appl is the declared application class.
        app = (Appl) RuntimeEnvironment.getApplication();
        packageManager = shadowOf(app.getPackageManager());
        AppStart.installSampleApps();
    }

    @After
    public void resetApp() throws Exception {
        store.stop();
        // Both classes keep their instance in a static field named sInstance. Clearing it by
        // reflection makes the next test build fresh ones, e.g. a new ICDispatch with no queue
        // threads yet.
        for (Class<?> singleton : new Class<?>[]{UserApplications.class, ICDispatch.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The colour map is static too, and would otherwise carry its entries into the next test.
        UserApplications.sExistingColorMap.clear();
        // Dropping the helper makes the next getHelper open a new Database.
        OpenHelperManager.setHelper(null);
        // Called with no SKU, so that billing reports nothing bought in the next test.
        IabHelper.setBoughtForTest();
    }

    /**
     * Has the billing stand-in report the SKU as bought, then runs Appl's start-up query again.
     */
    protected void buy(String sku) {
        IabHelper.setBoughtForTest(sku);
        app.onCreate();
    }

    protected static void runQueuesUntil(BooleanSupplier done) throws InterruptedException {
        AppStart.runQueuesUntil(done);
    }

    protected CategorisationActivity startLauncher() throws InterruptedException {
        return AppStart.launch();
    }

    protected Dao<App, String> storedApps() throws Exception {
        return OpenHelperManager.getHelper(app, Database.class).getDao(App.class);
    }

    protected static void tap(AdapterView<?> list, int position) {
        // performItemClick needs the row view, so one is built from the adapter without a recycled
        // view; the idle then runs anything the listener posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a dialog button; the dialog hands the press on through the main thread's queue.
     */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags a view onto a target as the platform reports it: the drag starts, then the drop.
     */
    protected static void drop(View target, View dragged) {
        // DRAG_STARTED goes first, because a view receives a drop only after it has taken part in
        // the started event; each event carries the dragged view.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, dragged, null, null, null, null, false));
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is 0, which suits a single
        // down, move or up event.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    protected static int positionOf(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Apps and categories are matched by name and anything else by String.valueOf, e.g. an
            // entry of the letter list.
            String name = item instanceof App ? ((App) item).getName()
                    : item instanceof Category ? ((Category) item).getName() : String.valueOf(item);
            if (name.equals(text)) {
                return i;
            }
        }
        // Text that is not listed fails the test at once, rather than returning -1 into a later
        // adapter call.
        throw new AssertionError(text + " is not listed");
    }

    /**
     * The options menu as the action bar builds it.
     */
    protected static Menu optionsMenu(Activity activity) {
        // MenuBuilder is the platform's internal menu class; the activity's own create and prepare
        // callbacks fill it, as the action bar would.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
