/*
 * Collects running services and the stored disabled services, gives each an icon and a display
 * label, and publishes both lists to the Application instance. The loader's result type is Void:
 * queryRunningServices fills two fields on the background thread, and deliverServices copies them
 * into Application before signalling the callback. onStartLoading reuses both lists from
 * Application when each is set, and otherwise forces a new query. Running services come from a
 * superuser shell command and are parsed into ComponentRef objects sorted by package. Disabled
 * ones come from DisabledServiceStore and are taken out of the running list.
 */
package com.oblelix.disableapplicationrevamped.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.oblelix.disableapplicationrevamped.Application;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.ComponentRef;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import root.shell.core.Shell;

public class RunningServiceLoader extends androidx.loader.content.AsyncTaskLoader<Void> {

    /**
     * Perform alphabetical comparison of running service objects.
     */
    private static final Comparator<ComponentRef> SERVICE_COMPARATOR = new Comparator<ComponentRef>() {

        private final Collator collator = Collator.getInstance();

        // Compares only package names, so services of one package stay next to each other after
        // sorting; the component name plays no part in the order.
        public int compareNames(ComponentRef c1, ComponentRef c2) {
            return collator.compare(c1.packageName, c2.packageName);
        }

        @Override
        public int compare(ComponentRef object1, ComponentRef object2) {
            return compareNames(object1, object2);
        }

    };

    /**
     * Four names are skipped here, one more than in AppListLoader.
     */
    private static final List<String> EXCLUDED_PACKAGES = Arrays.asList("android", "com.android.systemui", "com.iamaner.oneclickfreeze", "com.oblelix.pixelbatterysaver");

    /**
     * These fields carry the result in place of the Void value. queryRunningServices fills them,
     * or onStartLoading copies them from Application, and deliverServices then reads them.
     */
    private List<ComponentRef> runningServices;
    private List<ComponentRef> disabledServices;

    public RunningServiceLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Void data) {
        deliverServices(data);
    }

    /**
     * After a reset nothing is published. Otherwise both fields are stored in Application even
     * when null, and the callback gets the null Void value only while the loader is started.
     */
    public void deliverServices(Void v) {
        if (isReset()) {
            ViewUtils.logDebug("Loader delivery: Load cancelled, not saving running service list");
            return;
        }
        Application application = Application.getInstance();
        if (application != null) {
            application.setRunningServices(runningServices);
            application.setDisabledServices(disabledServices);
        }
        if (isStarted()) {
            super.deliverResult(v);
        }
    }

    @Override
    public Void loadInBackground() {
        return queryRunningServices();
    }

    @Override
    protected void onStartLoading() {
        String action;
        Application application = Application.getInstance();
        if (application != null && application.getRunningServices() != null && application.getDisabledServices() != null) {
            action = "Results already available, deliver them";
            // A new loader has no query of its own yet, so the cached lists are handed back.
            runningServices = application.getRunningServices();
            disabledServices = application.getDisabledServices();
            deliverServices(null);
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

        // Only the running list is cleared here; the disabled list stays in Application.
        Application application = Application.getInstance();
        if (application != null && application.getRunningServices() != null) {
            if (isReset()) {
                application.setRunningServices(null);
                ViewUtils.logDebug("Loader reset: Load cancelled, clear list");
            }
        }
    }

    /**
     * Runs on the background thread and always returns null; its output is the two fields.
     */
    public Void queryRunningServices() {
        ViewUtils.logDebug("Running command: 'dumpsys activity services | grep ServiceRecord'");
        List<String> runningPackages = Shell.SuperUser.run("dumpsys activity services | grep ServiceRecord");

        // Without running services the list stays empty, and the disabled ones are still loaded.
        if (runningPackages == null) {
            ViewUtils.logDebug("GET RUNNING SERVICES. Result null");
            runningPackages = new ArrayList<>();
        } else if (runningPackages.size() == 0) {
            ViewUtils.logDebug("GET RUNNING SERVICES. Result empty");
        }

        runningServices = new ArrayList<>(runningPackages.size());

        for (int i = 0; i < runningPackages.size(); i++) {
            String component = runningPackages.get(i);

            // Each line is stripped of the "* ServiceRecord{" prefix and the closing brace, then
            // split on spaces, and the third field is taken as the component. For example, "*
            // ServiceRecord{a b pkg/.Svc}" becomes "a b pkg/.Svc" and gives "pkg/.Svc".
            component = component.trim();
            component = component.replace("* ServiceRecord{", "");
            component = component.replace("}", "");
            component = component.trim();
            String[] packageInfo = component.split(" ");
            component = packageInfo[2];
            ComponentRef serviceDetails = ComponentRef.parseComponent(component);

            // Lines that ComponentRef cannot parse give null and are skipped, along with excluded
            // packages.
            if (serviceDetails == null || EXCLUDED_PACKAGES.contains(serviceDetails.packageName)) {
                continue;
            }

            runningServices.add(serviceDetails);
        }

        // Sorting by package puts equal package names next to each other. The loop below relies on
        // this to look up ApplicationInfo once per package and reuse it for the next service.
        Collections.sort(runningServices, SERVICE_COMPARATOR);

        String previousPackage = null;
        ApplicationInfo applicationInfo = null;

        PackageManager pm = getContext().getPackageManager();
        LabelCache labelCache = new LabelCache(getContext());
        HashMap<String, String> labels = labelCache.loadLabels();

        for (ComponentRef running : runningServices) {
            if (!running.packageName.equals(previousPackage)) {
                try {
                    applicationInfo = pm.getApplicationInfo(running.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // A package that is not found gets the fallback icon.
                    applicationInfo = null;
                }
            }

            running.loadIcon(applicationInfo);
            previousPackage = running.packageName;

            //Get app label from cache

            if (labels != null) {
                // The label cache supplies the description. A package with no entry, or a missing
                // cache, falls back to the package name after the empty check.
                running.description = labels.get(running.packageName);
            } else {
                running.description = running.packageName;
            }

            if (TextUtils.isEmpty(running.description)) {
                running.description = running.packageName;
            }
        }

        //Get disabled ComponentReferences
        DisabledServiceStore serviceStore = new DisabledServiceStore(getContext());
        disabledServices = serviceStore.loadServices();

        if (disabledServices != null) {
            for (ComponentRef disabledService : disabledServices) {

                if (labels != null) {
                    disabledService.description = labels.get(disabledService.packageName);
                } else {
                    disabledService.description = disabledService.packageName;
                }

                if (TextUtils.isEmpty(disabledService.description)) {
                    disabledService.description = disabledService.packageName;
                }

                //Skip service in list of running services if disabled
                runningServices.remove(disabledService);

                try {
                    // Looked up for each disabled service, without the per-package reuse used
                    // above, since this list keeps file order and is not sorted.
                    applicationInfo = pm.getApplicationInfo(disabledService.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    applicationInfo = null;
                }

                disabledService.loadIcon(applicationInfo);
            }
        }

        return null;
    }

}
