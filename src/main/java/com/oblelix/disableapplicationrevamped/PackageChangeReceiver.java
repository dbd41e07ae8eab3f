/*
 * Relays package install, change, replace and removal broadcasts to in-process listeners while
 * keeping AppListLoader's package cache in step. A receiver can only be made through register,
 * which builds a filter for the package data scheme and registers it on the given context;
 * unregister should get that same context and tolerates a receiver that is not registered.
 * onReceive takes the package name from the intent's data URI, refreshes or drops the cached
 * entry, and calls the matching method on every listener. Listeners sit in a plain list, so a
 * duplicate is called twice and removal drops only the first match.
 */
package com.oblelix.disableapplicationrevamped;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeReceiver extends android.content.BroadcastReceiver {

    /**
     * onReceive walks this list with a for-each loop, so a listener must not add or remove
     * listeners from inside a callback or the loop throws ConcurrentModificationException.
     */
    private final List<PackageChangeListener> listeners;

    /**
     * Private so that every instance comes from register and is already registered for package
     * broadcasts.
     */
    private PackageChangeReceiver() {
        listeners = new ArrayList<>();
    }

    public static PackageChangeReceiver register(Context context) {
        PackageChangeReceiver receiver = new PackageChangeReceiver();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        ifilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        ifilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        ifilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        ifilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a package: URI as their data; without this scheme the filter
        // would match none of them.
        ifilter.addDataScheme("package");
        context.registerReceiver(receiver, ifilter);
        return receiver;
    }

    public static void unregister(Context context, PackageChangeReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it makes a second unregister only log.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            ViewUtils.logDebug("Tried to unregister PackageChangeReceiver, which was not registered");
        }
    }

    public int listenerCount() {
        return listeners.size();
    }

    public void addListener(PackageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PackageChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // For a URI of package:com.example.app this yields com.example.app.
        String packageName = uri.getSchemeSpecificPart();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        PackageDetails details;
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // We don't care about packages being updated here, because that case falls under
                // ACTION_PACKAGE_CHANGED.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    break;
                }
                // If the package cannot be found or loaded the result is null and no listener is
                // told, though the broadcast is still logged.
                details = AppListLoader.findOrLoadApp(context, packageName);
                if (details != null) {
                    for (PackageChangeListener listener : listeners) {
                        listener.onPackageAdded(details);
                    }
                }
                ViewUtils.logDebug("Received install broadcast for package: " + packageName);
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
            case Intent.ACTION_PACKAGE_REPLACED:
                // The cached entry still holds the state from before the change, so it is dropped
                // and listeners get the package as PackageManager reports it now.
                AppListLoader.removePackage(packageName);
                details = AppListLoader.findOrLoadApp(context, packageName);
                if (details != null) {
                    for (PackageChangeListener listener : listeners) {
                        listener.onPackageChanged(details);
                    }
                }
                ViewUtils.logDebug("Received change/replace broadcast for package: " + packageName);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // We don't care about packages being updated here, because that case falls under
                // ACTION_PACKAGE_REPLACED.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    break;
                }
            // A non-replacing ACTION_PACKAGE_REMOVED falls through to here, so one uninstall that
            // also sends ACTION_PACKAGE_FULLY_REMOVED calls onPackageRemoved twice; listeners need
            // to tolerate that.
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                // Listeners are called before the cache entry is dropped, so during these
                // callbacks the cache still holds whatever it had for the package.
                for (PackageChangeListener listener : listeners) {
                    listener.onPackageRemoved(packageName);
                }
                AppListLoader.removePackage(packageName);
                ViewUtils.logDebug("Received uninstall broadcast for package: " + packageName);
                break;
        }
    }

    /**
     * Callbacks run from onReceive on whichever thread delivers the broadcast; added and changed
     * events get full details, removal only the name.
     */
    public interface PackageChangeListener {
        void onPackageAdded(PackageDetails details);

        void onPackageChanged(PackageDetails details);

        void onPackageRemoved(String packageName);
    }
}
