/*
 * Runs UserApplications.init against the Robolectric package manager and database, then checks
 * what it produces: the sorted app list, the letter index, recent apps, icon colours and store
 * categories. init reports each stage through the callback into changes. load waits for
 * INIT_CATEGORIES, the last stage, so every test sees the finished result. Two tests point the
 * store.url property at a closed port or a wrong path to check how categorising copes.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telderen.appfetch.adapters.ApplicationAdapter;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.storage.Database;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Loading the installed apps, classifying their icons and categorising them from the store, as
 * UserApplications.init chains them.
 */
public class LoadingTest extends AppHostBase {

    /**
     * Stage codes passed to the init callback, in the order they arrive.
     */
    private final List<Integer> changes = new ArrayList<>();

    private UserApplications load() throws Exception {
        UserApplications apps = UserApplications.getInstance();
        apps.init(changes::add, app, OpenHelperManager.getHelper(app, Database.class));
        // Categories arrive last, as the order checked below shows, so waiting for them means
        // letters and colours are done too.
        runQueuesUntil(() -> changes.contains(UserApplications.INIT_CATEGORIES));
        return apps;
    }

    private static List<String> names(List<App> apps) {
        List<String> names = new ArrayList<>();
        for (App app : apps) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void loadsSortsAndStoresTheLaunchableAppsWithLettersAndRecent() throws Exception {
        List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
        // Recent task trace: beats twice, this app itself and the uninstalled org.gone. Only Beats
        // remains, so duplicates, this app and packages that aren't installed are dropped.
        for (String pkg : new String[]{"org.sample.beats", "com.telderen.appfetch", "org.sample.beats", "org.gone"}) {
            ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
            task.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(tasks);
        ComponentName secondLauncher = new ComponentName("org.sample.beats", "org.sample.beats.Mixer");
        // A second launcher activity in the beats package must not add a second Beats entry; the
        // sorted list still holds each app once.
        packageManager.addActivityIfNotPresent(secondLauncher);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(secondLauncher, launcher);

        UserApplications apps = load();

        // Sorted by name, with the digit-led name first.
        List<String> sorted = Arrays.asList("3D Torch", "AppFetch", "Beats", "Friends", "Messenger", "Notes", "Weather", "Zapper");
        assertEquals(sorted, names(apps.getApps()));
        // getAllApps holds the same apps, in any order.
        assertEquals(new HashSet<>(sorted), new HashSet<>(names(apps.getAllApps())));
        assertEquals(Arrays.asList("A", "B", "F", "M", "N", "W", "Z", "#"), apps.getCharacters());
        assertEquals(Arrays.asList("Beats"), names(apps.getRecent()));
        assertEquals(Arrays.asList(UserApplications.INIT_CHARACTERS, UserApplications.INIT_COLORS, UserApplications.INIT_CATEGORIES), changes);
    }

    @Test
    public void classifiesEachIconAndKnowsWhichColoursExist() throws Exception {
        UserApplications apps = load();

        // sExistingColorMap has a key for each colour found on at least one icon; teal is not
        // among them.
        assertEquals(new HashSet<>(Arrays.asList(Classifier.CLASSIFIED_BLUE, Classifier.CLASSIFIED_RED, Classifier.CLASSIFIED_ORANGE,
                        Classifier.CLASSIFIED_YELLOW, Classifier.CLASSIFIED_GREY, Classifier.CLASSIFIED_GREEN, Classifier.CLASSIFIED_PURPLE)),
                UserApplications.sExistingColorMap.keySet());
        App friends = storedApps().queryForId("org.sample.friends");
        assertTrue(friends.isColorSet());
        // Friends has its colour flags set, with red on and blue off.
        assertTrue(friends.matchesColor(Classifier.CLASSIFIED_RED));
        assertFalse(friends.matchesColor(Classifier.CLASSIFIED_BLUE));
        assertEquals(Arrays.asList("Friends"), names(apps.filter(Classifier.CLASSIFIED_RED, ApplicationAdapter.NO_CATEGORY, ApplicationAdapter.NO_CHARACTER)));
    }

    @Test
    public void categorisesFromTheStoreInThePinnedOrderWithUnknownAppsUnderOther() throws Exception {
        UserApplications apps = load();

        List<String> categories = new ArrayList<>();
        for (Category category : apps.getCategories()) {
            categories.add(category.getName());
        }
        // Recent, Communication, Social and Other come first, then the remaining store categories
        // in name order. org.sample.zapper, which the store doesn't know, gets the id other.
        assertEquals(Arrays.asList("Recent", "Communication", "Social", "Other", "Music and audio", "Productivity", "Tools", "Weather"), categories);
        assertEquals("other", storedApps().queryForId("org.sample.zapper").getCategory().getId());
        assertEquals("MUSIC_AND_AUDIO", storedApps().queryForId("org.sample.beats").getCategory().getId());
        // No notification under UserApplications.NOTIFICATION remains once categorising is done.
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(UserApplications.NOTIFICATION));
    }

    @Test
    public void appsStayUncategorisedWhenTheStoreDoesNotAnswer() throws Exception {
        // Nothing listens on this free port, so every store request fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("store.url", "http://127.0.0.1:" + closedPort);

        UserApplications apps = load();

        // Only one category remains, and apps keep a null category.
        assertEquals(1, apps.getCategories().size());
        assertNull(storedApps().queryForId("org.sample.beats").getCategory());
    }

    @Test
    public void anAnswerWithoutTheCategoryLinkFilesTheAppUnderOther() throws Exception {
        // On this path the store answers without a category link, so apps fall under other, giving
        // two categories.
        System.setProperty("store.url", System.getProperty("store.url") + "/elsewhere");

        UserApplications apps = load();

        assertEquals(2, apps.getCategories().size());
        assertEquals("other", storedApps().queryForId("org.sample.beats").getCategory().getId());
    }

    @Test
    public void filterCombinesColourCategoryAndLetter() throws Exception {
        UserApplications apps = load();

        // Filter arguments run colour, category id, letter, and NO_COLOR, NO_CATEGORY and
        // NO_CHARACTER leave a dimension open. Lower case "m" still matches Messenger, and "#"
        // selects 3D Torch.
        assertEquals(Arrays.asList("AppFetch", "Messenger"), names(apps.filter(Classifier.CLASSIFIED_BLUE, ApplicationAdapter.NO_CATEGORY, ApplicationAdapter.NO_CHARACTER)));
        assertEquals(Arrays.asList("Messenger"), names(apps.filter(Classifier.CLASSIFIED_BLUE, "COMMUNICATION", "m")));
        assertEquals(Arrays.asList("3D Torch"), names(apps.filter(ApplicationAdapter.NO_COLOR, ApplicationAdapter.NO_CATEGORY, "#")));
        assertTrue(apps.filter(Classifier.CLASSIFIED_RED, "COMMUNICATION", ApplicationAdapter.NO_CHARACTER).isEmpty());
    }
}
