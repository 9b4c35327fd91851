/*
 * Keeps the app database in step with system broadcasts about packages being installed or removed.
 * For any package other than this app, it posts the work with a 500 ms delay on a Handler, then
 * hands it to ICDispatch. There, an added package is read from the PackageManager, turned into an
 * App, colour-classified and categorised, while a removed package's row is looked up by package
 * name and deleted. The database helper is obtained and released once per event.
 */
package com.telderen.appfetch.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.storage.Database;

import java.sql.SQLException;

public class AppChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The package name is the scheme-specific part of the package data URI; broadcasts about
        // this app itself are ignored.
        if(!intent.getData().getSchemeSpecificPart().equalsIgnoreCase(context.getApplicationContext().getPackageName())){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ICDispatch.getInstance().executeOn(1, new ICBlock() {
                        @Override
                        public int doAction() {
                            try {
                                PackageManager pm = context.getPackageManager();
                                // Each getHelper is paired with releaseHelper in the finally
                                // block, so the helper reference count stays balanced even when a
                                // lookup or DAO call throws.
                                Database databaseHelper = OpenHelperManager.getHelper(context, Database.class);
                                Dao<App, String> appDao = databaseHelper.getDao(App.class);
                                Dao<Category, String> catDao = databaseHelper.getDao(Category.class);
                                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
                                    // Throws NameNotFoundException if the package is no longer
                                    // installed when the delayed work runs; the catch swallows it
                                    // and nothing is stored.
                                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(intent.getData().getSchemeSpecificPart(), 0);
                                    App app = UserApplications.getAppFromAppInfo(pm, appInfo);
                                    UserApplications.colorClassifyApp(app, pm);
                                    UserApplications.categoriseApp(app, catDao, appDao);
                                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
                                    App app = appDao.queryForId(intent.getData().getSchemeSpecificPart());
                                    appDao.delete(app);
                                }
                            } catch (SQLException | PackageManager.NameNotFoundException ignored) {
                            } finally {
                                OpenHelperManager.releaseHelper();
                            }
                            return 0;
                        }
                    });
                }
            }, 500);
        }
    }
}
