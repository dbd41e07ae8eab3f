package com.oblelix.disableapplicationrevamped;

import com.oblelix.disableapplicationrevamped.control.RootChecker;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.model.ComponentRef;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;

import java.util.Collections;
import java.util.List;

/**
 * Holds the installed app list and the service lists that the loaders fill, so screens can reuse
 * them, and hands package change listeners to the PackageChangeReceiver it registers.
 */
public class Application extends android.app.Application {

    private static Application instance;

    private PackageChangeReceiver packageChangeReceiver;
    private List<PackageDetails> packages;
    private List<ComponentRef> runningServices;
    /**
     * The disabled services read from DisabledServiceStore, which the services page lists beside
     * the running ones.
     */
    private List<ComponentRef> disabledServices;

    public static Application getInstance() {
        return instance;
    }

    public static RootChecker getPermissionChecker() {
        return new RootChecker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageChangeReceiver = PackageChangeReceiver.register(this);
    }

    public List<PackageDetails> getPackages() {
        return packages;
    }

    public void setPackages(List<PackageDetails> packages) {
        this.packages = packages;
    }

    /**
     * Returns null when nothing is cached or the package is not in the list.
     */
    public PackageDetails findPackage(String packageName) {
        if (packages == null) return null;
        for (PackageDetails app : packages) {
            if (app.packageName.equals(packageName)) return app;
        }
        return null;
    }

    /**
     * Inserts the app at its place in label order, so the cached list stays sorted.
     */
    public void addPackage(PackageDetails app) {
        if (packages == null || packages.contains(app)) return;
        int index = Collections.binarySearch(packages, app, AppListLoader.LABEL_COMPARATOR);
        packages.add(index < 0 ? -index - 1 : index, app);
    }

    public void removePackage(PackageDetails app) {
        if (packages != null) packages.remove(app);
    }

    public List<ComponentRef> getRunningServices() {
        return runningServices;
    }

    public void setRunningServices(List<ComponentRef> runningServices) {
        this.runningServices = runningServices;
    }

    public List<ComponentRef> getDisabledServices() {
        return disabledServices;
    }

    public void setDisabledServices(List<ComponentRef> disabledServices) {
        this.disabledServices = disabledServices;
    }

    public void registerListener(PackageChangeReceiver.PackageChangeListener listener) {
        packageChangeReceiver.addListener(listener);
    }

    public void unregisterListener(PackageChangeReceiver.PackageChangeListener listener) {
        packageChangeReceiver.removeListener(listener);
    }
}
