/*
 * Loads the phone's launchable apps, keeps them in an ORMLite database, and sorts them into first
 * letters, icon colours and store categories for filtering. A call to init (or reset, which wipes
 * the tables first) registers a listener, reads the stored apps and queues AppLoader on executor
 * 1. AppLoader rebuilds the letter list and recent apps, then posts Updater(INIT_CHARACTERS) and
 * queues ColorClassifier on executor 0. ColorClassifier posts Updater(INIT_COLORS) and queues
 * Categoriser, which ends by posting Updater(INIT_CATEGORIES). The blocks share the apps,
 * categories, characters and possibleChars fields of the single instance, so init must run before
 * any other instance method that needs the context, helper or DAO.
 */
package com.telderen.appfetch.applicationControllers;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.zendelin.risch.ICRest.lib.RestMethod;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.telderen.appfetch.R;
import com.telderen.appfetch.adapters.ApplicationAdapter;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.interfaces.ApplicationLoadListener;
import com.telderen.appfetch.interfaces.OnProgressChangedListener;
import com.telderen.appfetch.storage.Settings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class in charge of dealing with apps (load, filter, categorise, modify)
 */
public class UserApplications {
    /**
     * Created lazily by getInstance, so every caller shares the same lists and listeners.
     */
    private static UserApplications sInstance;


	/*
	 * Members
	 */
    public static final int INIT_ALL=4;

    /**
     * Lets the receiving listener know that the list of characters is available.
     * Will not call after that. Without this call the list of characters will not be available.
     */
    public static final int INIT_CHARACTERS = 1;

    /**
     * Lets the receiving listener know that the list of colors is available.
     */
    public static final int INIT_COLORS = 2;

    /**
     * Lets the receiving listener know that the list of categories is available.
     * Might call again when a category has changed.
     */
    public static final int INIT_CATEGORIES = 3;



	/*
	 * Other members
	 */
    public static final Map<String, String> sCatMap = new HashMap<>();

    private boolean initialisationCalled = false;
    private boolean isInitialised = false;
    /**
     * Set by init; getAppInfos, AppLoader and Categoriser all read it, so none of them can run
     * before init.
     */
    private transient Context mContext;
    /**
     * Every init call appends its listener, and Updater notifies each entry in list order.
     */
    transient LinkedList<ApplicationLoadListener> mListeners=new LinkedList<>();
    private PackageManager packageManager;
    /**
     * Holds the name-sorted categories with the pinned ones moved to the front; refreshCategories
     * and Categoriser replace the whole list rather than editing it.
     */
    private List<Category> categories = new LinkedList<>();
    /**
     * Distinct lowercase first letters of app names, in the order they were first met; the
     * contains check keeps each letter once.
     */
    String possibleChars = "";
    /**
     * Uppercase first letters shown to the user, with every digit collapsed into one "#" that
     * sorts last.
     */
    List<String> characters=new LinkedList<>();
    /**
     * Read from the database in init; AppLoader fills it from the package manager only when the
     * database gave no rows.
     */
    List<App> apps;
    /**
     * Up to AppLoader.RECENT_APPS recently used apps that are also stored in the database.
     */
    List<App> runningApps;
    private OrmLiteSqliteOpenHelper mHelper;
    private Dao<App, String> appDao;
    /**
     * The id used for both notify and cancel, so the progress notification is replaced in place
     * and removed by the same id.
     */
    public static final int NOTIFICATION = 1124235326;
    /**
     * Keys are Classifier colour codes found on at least one app; the code shown only ever stores
     * true.
     */
    public static HashMap<Integer, Boolean> sExistingColorMap = new HashMap<>();
    /**
     * Set by reset and cleared at the end of Categoriser; while set it receives categorisation
     * progress and the toast is not shown.
     */
    private OnProgressChangedListener mResetListener;

    /**
     * Ensures that there's only one instance of UserApplications. Singleton pattern.
     */
    private UserApplications() {

    }

    /**
     * Gets an instance of the UserApplication class.
     * This is the entry point for interacting with the user applications.
     *
     * @return an instance of UserApplications.
     */
    public static synchronized UserApplications getInstance() {
        // The method is synchronized, so two threads cannot each create an instance here.
        if (sInstance == null) {
            // Singleton.
            sInstance = new UserApplications();
        }
        return sInstance;
    }

    /**
     * Returns a list of all the installed launchable apps.
     *
     * @return the application infos, or null if a package could not be found.
     */
    private List<ApplicationInfo> getAppInfos() {
        // One package lookup failure makes the whole result null. A package with several launcher
        // activities is added once.
        List<ApplicationInfo> packages;
        try {
            Intent mainIntent = new Intent().setAction(
                    Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Also kept in the packageManager field.
            packageManager = mContext.getPackageManager();
            List<ResolveInfo> appList = packageManager.queryIntentActivities(
                    mainIntent, 0);
            packages = new ArrayList<>();
            Set<String> listed = new HashSet<>();
            for (ResolveInfo launchable : appList) {
                // Set.add returns false for a package already seen, which is how the repeat is
                // skipped.
                if (listed.add(launchable.activityInfo.packageName)) {
                    packages.add(packageManager.getApplicationInfo(launchable.activityInfo.packageName,
                            PackageManager.GET_META_DATA));
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packages = null;
        }
        return packages;
    }

    /**
     * Drops and recreates both tables, so every stored colour and category is lost; init then
     * reads an empty app list, AppLoader takes its full-load branch, and ColorClassifier and
     * Categoriser redo every app while reporting progress to onProgressChangedListener.
     */
    public boolean reset(ApplicationLoadListener lis, Context c, OrmLiteSqliteOpenHelper helper,
                         OnProgressChangedListener onProgressChangedListener) throws SQLException {
        appDao=helper.getDao(App.class);
        Dao<Category, String> catDao = helper.getDao(Category.class);
        mResetListener = onProgressChangedListener;
        TableUtils.dropTable(catDao.getConnectionSource(), Category.class, true);
        TableUtils.createTable(catDao.getConnectionSource(), Category.class);
        TableUtils.dropTable(appDao.getConnectionSource(), App.class, true);
        TableUtils.createTable(appDao.getConnectionSource(), App.class);
        // Clearing before nulling also empties any list a caller already got from getCharacters,
        // getCategories or getApps, since those getters hand out the live lists.
        if(characters!=null) {
            characters.clear();
            characters = null;
        }
        if(categories!=null) {
            categories.clear();
            categories = null;
        }
        if(apps!=null) {
            apps.clear();
            apps= null;
        }
        return init(lis,c,helper);
    }

    /**
     * Initialises the user application class and will load all the installed applications on the current phone.
     * Must use the db helper initialised with the application.
     * @param lis
     * @param c
     * @param helper
     * @return always false.
     */
    public boolean init(ApplicationLoadListener lis, Context c, OrmLiteSqliteOpenHelper helper) throws SQLException {
        // Must be assigned before getAppInfos below, which reads mContext.
        mContext = c;
        mHelper = helper;
        appDao=helper.getDao(App.class);
        // Register the listener.
        mListeners.add(lis);

        // Load all applications
        // Create the AppLoader which will load the apps.
        apps = appDao.queryBuilder().orderBy("appname", true).query();
        // getAppInfos runs on the calling thread before the block is queued; if it returns null,
        // AppLoader skips the letter rebuild but still gathers recent apps and starts colour
        // classification.
        ICDispatch.getInstance().executeOn(1, new AppLoader(c.getPackageManager(), getAppInfos()));
        return false;
    }

    /**
     * Builds an unsaved App from the label and package name; the install time is stored as the
     * last-updated value, and if the package lookup fails that value is left unset.
     */
    public static App getAppFromAppInfo(PackageManager pm, ApplicationInfo info) {
        App app = new App();
        app.setName(info.loadLabel(pm).toString());
        app.setPackage(info.packageName);
        try {
            PackageInfo pi = pm.getPackageInfo(info.packageName, 0);
            app.setLastUpdated(pi.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app;
    }

    /**
     * Besides building the App, records its lowercase first letter in possibleChars, so AppLoader
     * can build the letter list from the same pass.
     */
    private App resolveInfo(PackageManager pm, ApplicationInfo info) {
        App app = getAppFromAppInfo(pm, info);
        if (!possibleChars.contains(app.getName().substring(0, 1).toLowerCase()))
            possibleChars += app.getName().substring(0, 1).toLowerCase();
        return app;
    }

    /**
     * Runs on executor 1; the rename is saved, the in-memory list is rebuilt from the database,
     * and listeners are told INIT_CATEGORIES.
     */
    public void updateCategory(final String id, final String value) {
        ICDispatch.getInstance().executeOn(1, new ICBlock() {
            @Override
            public int doAction() {
                try {
                    Dao<Category, String> catDao = mHelper.getDao(Category.class);
                    Category cat = catDao.queryForId(id);
                    cat.setName(value);
                    catDao.createOrUpdate(cat);
                    // This replaces the list with a name-sorted query, pinned again as Categoriser
                    // pins it.
                    refreshCategories(catDao);
                    ICDispatch.getInstance().executeOn(3, new Updater(INIT_CATEGORIES));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    /**
     * createOrUpdate means a category whose id already exists is overwritten rather than
     * duplicated.
     */
    public void createCategory(final Category cat) {
        ICDispatch.getInstance().executeOn(1, new ICBlock() {
            @Override
            public int doAction() {
                try {
                    Dao<Category, String> catDao = mHelper.getDao(Category.class);
                    catDao.createOrUpdate(cat);
                    refreshCategories(catDao);
                    ICDispatch.getInstance().executeOn(3, new Updater(INIT_CATEGORIES));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    /**
     * If the query throws, the field keeps its previous list, because it is only assigned on
     * success.
     */
    private void refreshCategories(Dao<Category, String> catDao) {
        try {
            categories = catDao.queryBuilder().orderBy("name", true).query();
            pinCategories();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the icon into the app, scales it to 20x20 (400 pixels) without filtering so pixel
     * colours are not blended, and marks each colour found; at most two ranks can each reach 40%
     * of the coloured pixels, so classify returns one or two codes.
     */
    public static void colorClassifyApp(App app, PackageManager pm) throws PackageManager.NameNotFoundException {
        app.setIcon(pm.getApplicationInfo(app.getPackage(), 0).loadIcon(pm));
        Bitmap bm = Classifier.drawableToBitmap(app.getIcon());
        bm = Bitmap.createScaledBitmap(bm, 20, 20, false);
        int[] colors = Classifier.classify(bm);
        for (int color : colors) {
            app.setColor(color, true);
            sExistingColorMap.put(color,true);
        }
    }
    public static void categoriseApp(App app, Dao<Category, String> catDao, Dao<App, ?> appDao) throws SQLException {
        // If the request fails, nothing is saved and the app keeps a null category, so the next
        // Categoriser run tries it again.
        // The store's base address is the store.url setting, by default the real store.
        RestMethod rm = new RestMethod(System.getProperty("store.url", "https://play.google.com") + "/store/apps/details?id=" + app.getPackage(), RestMethod.Method.GET, RestMethod.ResponseType.STRING, null);
        if (rm.execute()) {
            String response = rm.mRawBody;
            // <a class="document-subtitle category" href="/store/apps/category/ENTERTAINMENT
            String temp = "<a class=\"document-subtitle category\" href=\"/store/apps/category/";
            // If the marker is missing, indexOf gives -1 and start becomes temp.length() - 1,
            // which the check below catches; with the marker present, a link ending in
            // ENTERTAINMENT" yields stop at the closing quote and the id "ENTERTAINMENT".
            int start = response.indexOf(temp);
            start += temp.length();
            int stop = response.indexOf("\"", start);
            // A page without the category link (an unknown app, other markup) names none.
            String category = start < temp.length() || stop < 0 ? "other" : response.substring(start, stop);
            String categoryName;
            if(response.contains("<title>Not Found</title>")) {
                category = "other";
                categoryName = "Other";
            } else {
                // For example "MUSIC_AND_AUDIO" becomes "Music_and_audio" and then "Music and
                // audio", the spelling pinCategories looks for; "other" becomes "Other".
                categoryName = category.substring(0, 1).toUpperCase()
                        + category.substring(1).toLowerCase();
                categoryName = categoryName.replace("_", " ");
            }
            // An existing category keeps its current name, so a rename through updateCategory
            // survives later categorisation; the id stays the raw store slug.
            Category cat = catDao.queryForId(category);
            if (cat == null) {
                cat = new Category();
                cat.setId(category);
                cat.setName(categoryName);
                cat.setOriginalName(categoryName);
                catDao.createOrUpdate(cat);
            }
            app.setCategory(cat);
            appDao.createOrUpdate(app);
        }
    }

    /**
     * Returns the live list that AppLoader and ColorClassifier work on, not a copy.
     */
    public List<App> getApps() {
        return apps;
    }

    public void setApps(ArrayList<App> apps) {
        this.apps = apps;
    }

    /**
     * Reads the database directly instead of the in-memory list, and returns null if the query
     * fails.
     */
    public List<App> getAllApps() {
        try {
            return appDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * The loaded apps that match all three values. NO_COLOR, NO_CATEGORY and NO_CHARACTER of
     * ApplicationAdapter match any app.
     */
    public List<App> filter(int color, String category, String character) {
        // A new list on each call, in the same order as apps.
        List<App> result = new LinkedList<>();
        for (App app : apps) {
            if ((color == ApplicationAdapter.NO_COLOR || app.matchesColor(color))
                    && (category.equals(ApplicationAdapter.NO_CATEGORY) || app.matchesCategory(category))
                    && (character.equals(ApplicationAdapter.NO_CHARACTER) || app.matchesCharacter(character))) {
                result.add(app);
            }
        }
        return result;
    }

    public List<String> getCharacters() {
        return characters;
    }

    public List<App> getRecent() {
        return runningApps;
    }

    /**
     * First block of the load chain; it runs on the executor chosen in init and queues the next
     * stages when done.
     */
    private class AppLoader extends ICBlock {

        /**
         * The number of apps to add to the running apps collection (recently used apps).
         */
        private static final int RECENT_APPS = 8;
        private final PackageManager mPm;
        private final List<ApplicationInfo> mAppList;

        /**
         * Creates a new app loader to load the applications.
         *
         * @param pm   the package manager.
         * @param pkgAppsList the installed applications.
         */
        public AppLoader(PackageManager pm, List<ApplicationInfo> pkgAppsList) {
            mPm = pm;
            mAppList = pkgAppsList;
        }

        @Override
        public int doAction() {
            if (mAppList != null) {
                possibleChars = "";
                // An empty result means the tables were empty (first run or after reset), so every
                // launchable app is built, saved and listed here.
                if (apps.size() == 0) {
                    apps = new ArrayList<App>();
                    Collections.sort(mAppList, new Comparator<ApplicationInfo>() {
                        @Override
                        public int compare(ApplicationInfo applicationInfo, ApplicationInfo applicationInfo2) {
                            // Sorts case-insensitively by label, so apps is in name order; labels
                            // are loaded again on every comparison.
                            return applicationInfo.loadLabel(mPm).toString().toLowerCase().compareTo(applicationInfo2.loadLabel(mPm).toString().toLowerCase());
                        }
                    });
                    for (ApplicationInfo info : mAppList) {
                        App app = resolveInfo(mPm, info);
                        try {
                            // resolveInfo has already recorded the letter, so an app whose save
                            // fails still contributes its letter but is left out of apps.
                            appDao.createOrUpdate(app);
                            apps.add(app);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Stored apps are reused as they are; mAppList is not consulted in this
                    // branch, so the letters come only from stored names.
                    for(App app:apps) {
                        if (!possibleChars.contains(app.getName().substring(0, 1).toLowerCase()))
                            possibleChars += app.getName().substring(0, 1).toLowerCase();
                    }
                }
                // For example possibleChars "a3b7" yields "A", "#", "B": the first digit becomes
                // "#" and later digits are dropped; sorting then gives "A", "B", "#".
                characters = new LinkedList<>();
                boolean digitAdded = false;
                for (int i = 0; i < possibleChars.length(); i++) {
                    String item = "";
                    item += possibleChars.charAt(i);
                    if (item.matches("[0-9]")) {
                        if (!digitAdded) {
                            item = "#";
                            digitAdded = true;
                            characters.add(item.toUpperCase());
                        }
                    } else {
                        characters.add(item.toUpperCase());
                    }
                }
                Collections.sort(characters, new Comparator<String>() {

                    @Override
                    public int compare(String lhs, String rhs) {
                        // "#" compares as greater than anything else, so it always ends the list;
                        // other letters use plain String order.
                        return lhs.equalsIgnoreCase("#") ? 1 : rhs.equalsIgnoreCase("#") ? -1
                                : lhs.compareTo(rhs);
                    }
                });
            }

            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at up to 20 recent tasks but keeps at most RECENT_APPS of them, skipping this
            // app's own package, packages not in the database and repeats.
            List<ActivityManager.RecentTaskInfo> appProcesses = activityManager.getRecentTasks(20, 0);
            runningApps = new LinkedList<>();
            if(appProcesses!=null) {
                int counter = 0;
                for (ActivityManager.RecentTaskInfo appProcess : appProcesses) {
                    if (counter < RECENT_APPS) {
                        try {
                            String pkg = appProcess.baseIntent.getComponent().getPackageName();
                            App app = appDao.queryForId(pkg);
                            // Make sure the running app is already stored in the database.
                            if (app != null) {
                                if (!app.getPackage().equalsIgnoreCase("com.telderen.appfetch")) {
                                    // Make sure that there's no duplicates in the running tasks.
                                    boolean exists = false;
                                    for (App rApp : runningApps) {
                                        if (rApp.getPackage().equalsIgnoreCase(app.getPackage())) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        runningApps.add(app);
                                        counter++;
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Letters are announced before colour work starts, so the UI can offer letter
            // filtering while icons are still being classified.
            ICDispatch.getInstance().executeOn(3, new Updater(INIT_CHARACTERS));

            ICDispatch.getInstance().executeOn(0, new ColorClassifier(mPm));

            // Return
            return 0;
        }
    }

    /**
     * Tells every registered listener which stage (INIT_CHARACTERS, INIT_COLORS or
     * INIT_CATEGORIES) is ready; it is always posted with executeOn(3, ...).
     */
    private class Updater extends ICBlock {

        int what;

        public Updater(int what) {
            this.what = what;
        }

        @Override
        public int doAction() {
            for (ApplicationLoadListener all : mListeners) {
                all.onChange(what);

            }
            return 0;
        }
    }

    /**
     * Classifies icons only for apps without stored colours and saves them; for apps already
     * classified it rebuilds sExistingColorMap from the stored flags, so the map is complete after
     * a restart too.
     */
    private class ColorClassifier extends ICBlock {
        private final PackageManager mPm;

        public ColorClassifier(PackageManager pm) {
            mPm = pm;
        }

        @Override
        public int doAction() {
            // An exception for one app is printed and the loop moves on to the next app.
            for (App app : apps) {
                if (app != null) {
                    try {
                        if (!app.isColorSet()) {
                            colorClassifyApp(app, mPm);
                            appDao.createOrUpdate(app);
                        } else {
                            if (app.getColors() != null) {
                                for (int i = 0; i < app.getColors().length; i++) {
                                    if (app.getColors()[i]) {
                                        // Index i of the stored flag array is taken as the colour
                                        // code.
                                        sExistingColorMap.put(i, true);
                                    }
                                }
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            ICDispatch.getInstance().executeOn(3, new Updater(INIT_COLORS));
            // Categorising starts only after colours, so colour filtering is ready first.
            ICDispatch.getInstance().executeOn(0, new Categoriser());
            return 0;
        }
    }

    /**
     * Puts Recent and the pinned categories in front of the name-sorted categories.
     */
    private void pinCategories() {
        // Slot 0 is a fresh Recent entry and slots 1 to 7 are filled by case-insensitive name
        // matches, so a renamed category is no longer pinned.
        Category[] intermediate = new Category[8];
        Category cat = new Category();
        cat.setOriginalName("Recent");
        cat.setName("Recent");
        cat.setId("CAT_RECENT");
        intermediate[0] = cat;
        for (Category c : categories) {
            if (c.getName().equalsIgnoreCase("communication")) {
                intermediate[1] = c;
            } else if (c.getName().equalsIgnoreCase("Social")) {
                intermediate[2] = c;
            } else if (c.getName().equalsIgnoreCase("games")) {
                intermediate[3] = c;
            } else if (c.getName().equalsIgnoreCase("Other")) {
                intermediate[4] = c;
            } else if(c.getName().equalsIgnoreCase("Music and audio")) {
                intermediate[5] = c;
            } else if(c.getName().equalsIgnoreCase("Productivity")) {
                intermediate[6] = c;
            } else if(c.getName().equalsIgnoreCase("Personalization and Tools")) {
                intermediate[7] = c;
            }
        }
        // Walking the slots backwards and inserting each at index 0 leaves them in slot order:
        // Recent, communication, Social, games, Other, Music and audio, Productivity,
        // Personalization and Tools, then the rest by name.
        for (int i = intermediate.length - 1; i >= 0; i--) {
            if (intermediate[i] != null) {
                if (categories.contains(intermediate[i])) {
                    categories.remove(intermediate[i]);
                }
                categories.add(0, intermediate[i]);
            }
        }
    }

    /**
     * Fetches the store category for every app that has none, showing progress as a notification,
     * or to mResetListener during a reset, and then rebuilds the category list.
     */
    private class Categoriser extends ICBlock {

        @Override
        public int doAction() {
            // getCategories returns this empty list until refreshCategories runs after the loop.
            categories = new ArrayList<Category>();
            NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            try {
                int idx = 0;
                try {
                    boolean toastShown = false;
                    Dao<Category, String> catDao = mHelper.getDao(Category.class);
                    for (App app : apps) {
                        if (Settings.getLastLaunch(mContext) < app.getLastUpdated()) {
                            // New or updated apps get no special treatment.
                        }
                        // idx counts every app, including ones skipped as already categorised, so
                        // the percentage tracks position in apps.
                        idx++;
                        // Apps that already have a category make no request and update no
                        // progress.
                        if (app.getCategory() != null) {
                            continue;
                        } else if (mBuilder != null
                                && mNotifyManager != null) {
                            mBuilder.setContentTitle("Categorising apps")
                                    .setContentText("Download in progress")
                                    .setSmallIcon(R.drawable.f_window);
                            mBuilder.setProgress(apps.size(), idx, false);
                            // With 50 apps and idx 25 the text reads "50%"; with 100 apps, idx 99
                            // already reaches 99 and the notification is cancelled below instead
                            // of shown.
                            mBuilder.setContentText((int) (100 * ((float) idx / (apps
                                    .size()))) + "%");
                            if ((int) (100 * ((float) idx / (apps.size()))) >= 99) {
                                // Hide the notification once finished.
                                mNotifyManager.cancel(NOTIFICATION);
                            } else {
                                mNotifyManager.notify(NOTIFICATION, mBuilder.build());
                            }
                            if(mResetListener!=null) {
                                mResetListener.onProgressChanged(idx, apps.size());
                            }
                            // The toast is shown at most once per run and only outside a reset.
                            if (!toastShown && mResetListener==null) {
                                toastShown = true;
                                ICDispatch.getInstance().executeOn(3, new ICBlock() {
                                    @Override
                                    public int doAction() {
                                        Toast.makeText(mContext, "Your apps are being categorized. While you wait you can still search by color and first letter.", Toast.LENGTH_LONG).show();
                                        return 0;
                                    }
                                });
                            }
                        }

                        // Each call makes a blocking network request on this block's thread.
                        categoriseApp(app, catDao, appDao);
                    }
                    refreshCategories(catDao);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } finally {
                // Runs even if an unchecked exception ends the loop, so the progress notification
                // does not stay behind.
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION);
            }

            if (mBuilder != null && mNotifyManager != null) {
                mNotifyManager.cancel(NOTIFICATION);
            }
            // The reset, if any, is over: a later run shows the toast again.
            mResetListener = null;
            // Posted after mResetListener is cleared, so listeners are told categories are ready
            // only once the run is over.
            ICDispatch.getInstance().executeOn(3, new Updater(INIT_CATEGORIES));
            return 0;
        }
    }
}
