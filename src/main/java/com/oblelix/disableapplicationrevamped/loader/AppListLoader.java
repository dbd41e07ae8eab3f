/*
 * Builds, caches and delivers the sorted list of installed packages as PackageDetails, skipping
 * three excluded package names. The loader path starts in onStartLoading, which either hands back
 * the list already held by the Application instance or forces queryInstalledApps onto a background
 * thread. deliverResult then stores a non-empty result in Application before passing it on. Labels
 * come from LabelCache when present, and are otherwise read from PackageManager and appended to
 * the cache. The static helpers edit the same Application-held list one package at a time, so the
 * loader and the helpers share that one list.
 */
package com.oblelix.disableapplicationrevamped.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oblelix.disableapplicationrevamped.Application;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppListLoader extends androidx.loader.content.AsyncTaskLoader<List<PackageDetails>> {

    /**
     * Every path here checks this list first and drops these names: the query loop, addPackage and
     * removePackage.
     */
    private static final List<String> EXCLUDED_PACKAGES = Arrays.asList("android", "com.android.systemui", "com.iamaner.oneclickfreeze");

    /**
     * Removes only the first cached entry whose package name matches; excluded names, a missing
     * Application and a list not loaded yet are ignored.
     */
    public static void removePackage(String packagename) {
        if (EXCLUDED_PACKAGES.contains(packagename)) {
            return;
        }

        Application application = Application.getInstance();
        if (application == null || application.getPackages() == null) {
            return;
        }

        List<PackageDetails> apps = application.getPackages();
        int appsSize = apps.size();
        for (int i = 0; i < appsSize; i++) {
            if (apps.get(i).packageName.equals(packagename)) {
                application.removePackage(apps.get(i));
                break;
            }
        }
    }

    /**
     * Returns the cached app, or loads and caches it; null only for excluded or unknown packages.
     */
    public static PackageDetails findOrLoadApp(Context context, String packageName) {
        Application application = Application.getInstance();
        PackageDetails app = null;
        if (application != null) {
            app = application.findPackage(packageName);
        }
        if (app == null) {
            app = addPackage(context, packageName);
        }
        return app;
    }

    /**
     * Reads one package from PackageManager, builds its PackageDetails and adds it to the
     * Application list when an Application exists. The result is returned even without an
     * Application. Excluded names and a NameNotFoundException both give null, so callers must
     * handle null.
     */
    public static PackageDetails addPackage(Context context, String packageName) {
        if (EXCLUDED_PACKAGES.contains(packageName)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            CharSequence appName = packageInfo.applicationInfo.loadLabel(pm);

            String label;

            // A null label falls back to the package name, so the label passed on is never null.
            if (appName != null) {
                label = appName.toString();
            } else {
                label = packageInfo.packageName;
            }
            PackageDetails pd = new PackageDetails(pm, packageInfo, label);
            Application application = Application.getInstance();
            if (application != null) {
                application.addPackage(pd);
            }
            return pd;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Orders packages by appLabel with a Collator for the default locale, so accented letters and
     * case sort as that locale expects rather than by raw character code.
     */
    public static final Comparator<PackageDetails> LABEL_COMPARATOR = new Comparator<PackageDetails>() {

        private final Collator collator = Collator.getInstance();

        public int compareLabels(PackageDetails pd1, PackageDetails pd2) {
            return collator.compare(pd1.appLabel, pd2.appLabel);
        }

        @Override
        public int compare(PackageDetails object1, PackageDetails object2) {
            return compareLabels(object1, object2);
        }

    };

    /**
     * Field initializers run after super(context) returns, so getContext() already holds the
     * context here.
     */
    private final PackageManager packageManager = getContext().getPackageManager();

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<PackageDetails> apps) {
        saveAndDeliver(apps);
    }

    /**
     * After a reset the result is dropped, neither saved nor delivered. Only a non-empty list
     * replaces the Application copy, so an empty or null result leaves the old list in place. The
     * result reaches the callback only while the loader is started.
     */
    public void saveAndDeliver(List<PackageDetails> apps) {
        if (isReset()) {
            ViewUtils.logDebug("Loader delivery: Load cancelled, not saving app list");
            return;
        }
        Application application = Application.getInstance();
        if (application != null && apps != null && apps.size() > 0) {
            application.setPackages(apps);
        }
        if (isStarted()) {
            super.deliverResult(apps);
        }
    }

    @Override
    public List<PackageDetails> loadInBackground() {
        return queryInstalledApps();
    }

    @Override
    protected void onStartLoading() {
        String action;
        Application application = Application.getInstance();
        // When a list is already held, it is handed back at once and no background query runs. A
        // new load happens only when the Application list is null.
        if (application != null && application.getPackages() != null) {
            action = "Results already available, deliver them";
            saveAndDeliver(application.getPackages());
        } else {
            action = "No results yet, loading...";
            forceLoad();
        }
        ViewUtils.logDebug(action);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        Application application = Application.getInstance();
        if (application != null && application.getPackages() != null) {
            if (isReset()) {
                application.setPackages(null);
                ViewUtils.logDebug("Loader reset: Load cancelled, clear list");
            }
        }
    }

    /**
     * Runs on the loader's background thread. A null package list is treated as empty, which gives
     * an empty result. Each package keeps its cached label when one exists. Otherwise its label is
     * loaded, with the package name as fallback, and appended to the cache for later runs. The
     * finished list is sorted with LABEL_COMPARATOR.
     */
    public List<PackageDetails> queryInstalledApps() {
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

        if (installedPackages == null) {
            installedPackages = new ArrayList<>();
        }

        final int packageSize = installedPackages.size();

        List<PackageDetails> apps = new ArrayList<>(packageSize);

        //ToDo: Failsafe? On label changes, cache only contains old labels
        LabelCache labelCache = new LabelCache(getContext());
        HashMap<String, String> cachedLabels = labelCache.loadLabels();
        String cachedLabel;

        for (int i = 0; i < packageSize; i++) {
            // Checked for each package so that a reset loader stops early; saveAndDeliver then
            // drops the null result.
            if (isReset()) {
                return null;
            }

            PackageInfo packageInfo = installedPackages.get(i);

            //Skip excluded packages
            if (EXCLUDED_PACKAGES.contains(packageInfo.packageName)) {
                continue;
            }
            cachedLabel = null;
            // A missing or unreadable cache file gives null, so every label is then read from
            // PackageManager.
            if (cachedLabels != null) {
                cachedLabel = cachedLabels.get(packageInfo.packageName);
            }
            if (cachedLabel == null) {
                String label;

                CharSequence appLabelString = packageInfo.applicationInfo.loadLabel(packageManager);
                if (appLabelString != null) {
                    label = appLabelString.toString();
                } else {
                    label = packageInfo.packageName;
                }
                labelCache.saveLabel(packageInfo.packageName, label);
                cachedLabel = label;
            }

            apps.add(new PackageDetails(packageManager, packageInfo, cachedLabel));
        }

        //Sort the list
        Collections.sort(apps, LABEL_COMPARATOR);

        return apps;
    }

}
