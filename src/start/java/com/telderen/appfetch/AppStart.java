/*
 * A Robolectric run that starts the store server and installs the sample apps into the shadow
 * package manager. It then starts CategorisationActivity and drives the main looper until the
 * background queues have settled. After that it prints the letter, colour and category lists read
 * from their adapters, and renders the decor view into a PNG. Its static helpers are reused by
 * AppHostBase, so the tests start the app the same way.
 */
package com.telderen.appfetch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.adapters.CategoryAdapter;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.store.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app under Robolectric: the store stand-in on loopback, the
 * sample apps of stubs/sample-apps.txt, then the launcher activity with Appl. It prints what the
 * screen lists and saves its picture as target/appfetch-start.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server and the sample apps are set up before launch(), so that they are there when
        // the activity first loads its lists.
        StoreStandIn store = StoreStandIn.start();
        installSampleApps();
        Activity activity = launch();
        // With a condition that is always true, the loop body runs once: one idle, a 20 ms sleep,
        // then the final idle, so work posted during launch can finish.
        runQueuesUntil(() -> true);

        List<String> colours = new ArrayList<>();
        for (Object colour : items(activity, R.id.color_list_view)) {
            // The colour list items are keys of Classifier.sColorMap; each mapped value is a
            // resource id, printed by its entry name.
            colours.add(activity.getResources().getResourceEntryName(Classifier.sColorMap.get(colour)));
        }
        List<String> categoryNames = new ArrayList<>();
        for (Object category : items(activity, R.id.category_list_view)) {
            categoryNames.add(((Category) category).getName());
        }
        System.out.println("Letters: " + items(activity, R.id.character_list_view));
        System.out.println("Colours: " + colours);
        System.out.println("Categories: " + categoryNames);

        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out window: a zero width or height from an unmeasured decor view would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; the target directory must already exist,
        // or FileOutputStream throws.
        File file = new File("target/appfetch-start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
        store.stop();
    }

    /**
     * Starts the launcher activity, waits for the categories and leaves the introduction.
     */
    public static CategorisationActivity launch() throws InterruptedException {
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // step.
        CategorisationActivity activity = Robolectric.buildActivity(CategorisationActivity.class).setup().get();
        final AdapterView<?> categories = activity.findViewById(R.id.category_list_view);
        // The category list gets a CategoryAdapter only once loading has finished, so its arrival
        // is the signal that start-up work is done; after 60 s the method goes on regardless.
        runQueuesUntil(() -> categories.getAdapter() instanceof CategoryAdapter);
        // The first start shows the introduction. Back leaves it by popping the fragment back stack,
        // as on a device: Robolectric's Back only finishes the activity.
        activity.getFragmentManager().popBackStackImmediate();
        return activity;
    }

    public static List<Object> items(Activity activity, int listId) {
        // Reads items straight from the adapter, so entries that are off screen are included and
        // no views are needed; a list without an adapter throws a NullPointerException.
        Adapter adapter = ((AdapterView<?>) activity.findViewById(listId)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /**
     * Installs the sample apps of stubs/sample-apps.txt (package|label|icon colour) as launchable
     * apps with a solid-colour icon.
     */
    public static void installSampleApps() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The file is read from the classpath root; a missing resource gives a null stream, and
        // building the reader then throws.
        try (BufferedReader apps = new BufferedReader(new InputStreamReader(
                AppStart.class.getResourceAsStream("/sample-apps.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = apps.readLine()) != null; ) {
                // Lines that start with # are skipped. Every other line, a blank one included,
                // must have three fields, or the array access throws.
                if (!line.startsWith("#")) {
                    // The pipe is escaped because split takes a regular expression; e.g.
                    // "org.x|X|#ff0000" gives org.x, X and #ff0000, and parseColor turns the last
                    // one into opaque red.
                    String[] app = line.split("\\|");
                    installApp(packageManager, app[0], app[1], Color.parseColor(app[2]));
                }
            }
        }
    }

    public static void installApp(ShadowPackageManager packageManager, String pkg, String label, int colour) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        // Each app gets one activity, named after the package plus ".Main", with a MAIN/LAUNCHER
        // filter, which is what a query for launchable apps matches.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        // A 48×48 bitmap filled with one colour, so that each sample app's icon has exactly one
        // colour.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        packageManager.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    /**
     * Lets the main thread's queue run, while the other queues run on their own threads, until
     * done answers true or 60 seconds have passed.
     */
    public static void runQueuesUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 60 s; the queue threads run in real time, so the loop sleeps
        // rather than advancing Robolectric's clock.
        long end = System.currentTimeMillis() + 60_000;
        do {
            // Runs every task posted to the main looper so far, including results that the queue
            // threads posted back through queue 3.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // A final idle runs whatever the last background work posted, and it also runs when the
        // deadline ends the loop. No exception is thrown on timeout, so the caller's assertions
        // are what report it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
