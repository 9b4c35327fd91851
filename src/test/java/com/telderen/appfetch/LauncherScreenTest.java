/*
 * Exercises CategorisationActivity, the launcher screen, through Robolectric. It covers the first
 * start with the introduction pager and splash, the letter, colour and category lists, filtering
 * the result list, the clearing cross, and what a tap or long press on a result starts. Most tests
 * go through startLauncher and read the result rows through results, and they rely on the sample
 * apps the tests expect, such as org.sample.friends under F and org.sample.weather under W.
 * Purchases made with buy decide whether the ad and uninstall appear.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.activities.EditCategoriesActivity;
import com.telderen.appfetch.activities.EditColorsActivity;
import com.telderen.appfetch.activities.InappPurchasesActivity;
import com.telderen.appfetch.activities.LaunchPreferencesActivity;
import com.telderen.appfetch.activities.SplashActivity;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.fragments.CategorisationFragment;
import com.telderen.appfetch.fragments.IntroductionFragment;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.ui.MyRadioBtnView;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The launcher screen: its lists, the introduction, filtering, and what a tap or a long press on a
 * result does.
 */
public class LauncherScreenTest extends AppHostBase {

    /**
     * The result rows sit inside the first child of app_list, not in app_list itself, so counts
     * are read one level down.
     */
    private static ViewGroup results(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.app_list)).getChildAt(0);
    }

    @Test
    public void firstStartShowsTheIntroductionAndSplashThenTheListsAndAd() throws Exception {
        // With no stored state the container holds the IntroductionFragment, and a splash start is
        // queued.
        CategorisationActivity activity = Robolectric.buildActivity(CategorisationActivity.class).setup().get();
        Fragment intro = activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(intro instanceof IntroductionFragment);
        ViewPager pager = (ViewPager) intro.getView();
        assertEquals(3, pager.getAdapter().getCount());
        // Paging to the last page and back leaves two page views attached, because ViewPager by
        // default keeps only the pages next to the current one.
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        assertEquals(2, pager.getChildCount());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Popping the back stack removes the introduction and reveals the lists beneath it.
        activity.getFragmentManager().popBackStackImmediate();
        assertFalse(intro.isAdded());

        final AdapterView<?> categories = activity.findViewById(R.id.category_list_view);
        // The category list fills and is enabled only after queued work runs; its 8 rows match the
        // eight categories listed in the loading test.
        runQueuesUntil(() -> categories.getAdapter().getCount() == 8 && categories.isEnabled());
        // Letters come from the app names, and "#" gathers names that don't start with a letter,
        // here "3D Torch".
        assertEquals(Arrays.asList("A", "B", "F", "M", "N", "W", "Z", "#"), AppStart.items(activity, R.id.character_list_view));
        // Only colours that some app has are listed, in this order; teal is absent.
        assertEquals(Arrays.asList(Classifier.CLASSIFIED_BLUE, Classifier.CLASSIFIED_RED, Classifier.CLASSIFIED_GREEN,
                        Classifier.CLASSIFIED_GREY, Classifier.CLASSIFIED_ORANGE, Classifier.CLASSIFIED_YELLOW, Classifier.CLASSIFIED_PURPLE),
                AppStart.items(activity, R.id.color_list_view));
        // No filter is chosen yet, so the result list is empty.
        assertEquals(0, results(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());

        // A second launch skips the introduction and starts no splash, so the first run's state
        // persists.
        Activity again = startLauncher();
        assertTrue(again.getFragmentManager().findFragmentById(R.id.container) instanceof CategorisationFragment);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aColourTappedBeforeTheAppsAreLoadedIsLeftAlone() throws Exception {
        // The latch keeps dispatch queue 1 blocked until countDown, so any work the screen queues
        // there waits behind it while the colour tap happens.
        final CountDownLatch loading = new CountDownLatch(1);
        ICDispatch.getInstance().executeOn(1, new ICBlock() {
            @Override
            public int doAction() {
                try {
                    loading.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return 0;
            }
        });
        CategorisationActivity activity = Robolectric.buildActivity(CategorisationActivity.class).setup().get();
        // A colour tap at this point must neither show the hint dialog nor hide the search glass.
        tap(activity.findViewById(R.id.color_list_view), 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_glass).getVisibility());
        // Releasing the latch lets the queued work finish before the next launch.
        loading.countDown();
        startLauncher();
    }

    @Test
    public void adPlaceholderGoesOnceAdsOrTheSuperPackAreBought() throws Exception {
        // Either sku alone hides the ad.
        buy(InappPurchasesActivity.SKU_ADS_REMOVAL);
        assertEquals(View.GONE, startLauncher().findViewById(R.id.ad).getVisibility());
        buy(InappPurchasesActivity.SKU_SUPER_PACK);
        assertEquals(View.GONE, startLauncher().findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void filtersCombineWithHintNoResultsAndTheClearingCross() throws Exception {
        CategorisationActivity activity = startLauncher();
        AdapterView<?> letters = activity.findViewById(R.id.character_list_view);
        AdapterView<?> colours = activity.findViewById(R.id.color_list_view);
        AdapterView<?> categories = activity.findViewById(R.id.category_list_view);
        // The clear cross stays hidden while no filter is set.
        assertFalse(optionsMenu(activity).findItem(R.id.clear_search).isVisible());

        // The first filter tap shows the clear hint. Ticking its check view and pressing the
        // positive button records that the hint was shown, and the last assertion proves it never
        // appears again.
        tap(letters, positionOf(letters, "M"));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        ((MyRadioBtnView) hint.findViewById(R.id.view)).setChecked(true);
        press(hint, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Settings.hasShownClearHint(app));
        // Letter M alone leaves one result.
        assertEquals(1, results(activity).getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.search_glass).getVisibility());

        // Filters combine: adding Communication keeps the one result, while the last colour row
        // leaves none and shows no_res_text.
        tap(categories, positionOf(categories, "Communication"));
        assertEquals(1, results(activity).getChildCount());
        tap(colours, colours.getAdapter().getCount() - 1);
        assertEquals(0, results(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_res_text).getVisibility());

        // The cross clears every filter, so the list empties and the search glass returns instead
        // of the no results text.
        View cross = optionsMenu(activity).findItem(R.id.clear_search).getActionView();
        cross.performClick();
        assertEquals(0, results(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_glass).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_res_text).getVisibility());

        // Colour row 0 is blue by the order checked above, and blue alone matches two apps.
        tap(colours, 0);
        assertEquals(2, results(activity).getChildCount());
        assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Starts the launcher screen and filters the results by a letter, the splash start taken.
     */
    private CategorisationActivity resultsFor(String letter) throws InterruptedException {
        CategorisationActivity activity = startLauncher();
        AdapterView<?> letters = activity.findViewById(R.id.character_list_view);
        tap(letters, positionOf(letters, letter));
        // Drains one started activity so that the next read returns only what the result tap
        // starts.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /**
     * Presses a view and lifts the finger after the long-press timeout, as a user does.
     */
    private static void hold(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        // One second is past the long-press timeout, so the view's long click fires before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAResultLaunchesTheApp() throws Exception {
        CategorisationActivity activity = resultsFor("W");

        // A plain click starts the app whose package belongs to the result.
        results(activity).getChildAt(0).performClick();
        assertEquals("org.sample.weather", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void longPressUninstallsOnlyOnceBought() throws Exception {
        CategorisationActivity activity = resultsFor("F");

        // Without a purchase the long press shows the premium dialog; pressing its positive button
        // ends in the aborted toast and starts nothing.
        hold(results(activity).getChildAt(0));
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstalling apps is a premium feature.", shadowOf(buy).getMessage());
        press(buy, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Puchase aborted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The uninstall sku alone is enough: exactly one ACTION_DELETE intent is started and the
        // app's uninstalling flag is set.
        buy(InappPurchasesActivity.SKU_UNINSTALL);
        hold(results(activity).getChildAt(0));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.sample.friends", uninstall.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(app.getUninstalling());
    }

    @Test
    public void optionsMenuOpensEachScreenAndAboutShowsTheSplash() throws Exception {
        CategorisationActivity activity = startLauncher();
        shadowOf(activity).getNextStartedActivity();
        // items and screens are parallel arrays, and each menu item must start the class at the
        // same index.
        int[] items = {R.id.action_edit_categories, R.id.action_edit_colors, R.id.action_launch_preferences, R.id.action_inapp_purchases, R.id.action_About};
        Class<?>[] screens = {EditCategoriesActivity.class, EditColorsActivity.class, LaunchPreferencesActivity.class, InappPurchasesActivity.class, SplashActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // From the colour editor, the purchases menu item both starts the purchases screen and
        // finishes the editor.
        Activity edit = Robolectric.buildActivity(EditColorsActivity.class).setup().get();
        final AdapterView<?> colours = edit.findViewById(R.id.category_list_view);
        runQueuesUntil(() -> colours.getAdapter() != null);
        shadowOf(edit).clickMenuItem(R.id.action_inapp_purchases);
        assertEquals(InappPurchasesActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // The splash is still open at first and has finished after two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
    }
}
