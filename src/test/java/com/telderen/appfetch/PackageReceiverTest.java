/*
 * Calls AppChangeReceiver.onReceive directly with package intents for org.sample.chess, then
 * checks the stored App after the work it queues has run. An added package is saved with its name,
 * colour and store category, and a removed one is deleted.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.receivers.AppChangeReceiver;

import org.junit.Test;

import java.time.Duration;

/**
 * Installed apps are stored classified and categorised; removed ones are deleted.
 */
public class PackageReceiverTest extends AppHostBase {

    /**
     * Wraps the checked exception so the lambdas passed to runQueuesUntil can call it.
     */
    private App stored() {
        try {
            return storedApps().queryForId("org.sample.chess");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void receive(String action) {
        new AppChangeReceiver().onReceive(app, new Intent(action, Uri.parse("package:org.sample.chess")));
        // Half a second of main looper time lets main-thread work posted by the receiver run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void anInstalledAppIsStoredClassifiedAndCategorisedAndARemovedOneDeleted() throws Exception {
        // The icon colour #00897B is expected to classify as teal, and the store files the package
        // under GAMES.
        AppStart.installApp(packageManager, "org.sample.chess", "Chess", Color.parseColor("#00897B"));
        receive(Intent.ACTION_PACKAGE_ADDED);
        runQueuesUntil(() -> stored() != null);
        App chess = stored();
        assertEquals("Chess", chess.getName());
        assertTrue(chess.matchesColor(Classifier.CLASSIFIED_TEAL));
        assertEquals("GAMES", chess.getCategory().getId());

        receive(Intent.ACTION_PACKAGE_REMOVED);
        runQueuesUntil(() -> stored() == null);
        assertNull(stored());
    }
}
