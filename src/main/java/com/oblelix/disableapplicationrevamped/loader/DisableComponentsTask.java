/*
 * Fills one PackageDetails with its activities, services, receivers, providers, permissions and
 * configurations on an AsyncTask background thread, then calls the listener's onDone on the main
 * thread. The package manager and the listener are held weakly, so the task keeps neither of them
 * alive.
 */
package com.oblelix.disableapplicationrevamped.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.oblelix.disableapplicationrevamped.model.PackageDetails;

import java.lang.ref.WeakReference;

public class DisableComponentsTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<PackageManager> packageManager;
    private final PackageDetails app;
    private final WeakReference<DisableListener> listener;

    public interface DisableListener {
        void onDone();
    }

    public DisableComponentsTask(Context context, PackageDetails app, DisableListener listener) {
        this.packageManager = new WeakReference<>(context.getPackageManager());
        this.listener = new WeakReference<>(listener);
        this.app = app;
    }

    protected Void loadComponents(Void... params) {
        // If the package manager has been collected, nothing is loaded, but onPostExecute still
        // runs and onDone is still called.
        PackageManager manager = packageManager.get();
        if (manager == null) {
            return null;
        }

        // Each call passes one PackageManager flag, so the six kinds are loaded one after another
        // in this order.
        app.loadComponents(PackageManager.GET_ACTIVITIES, manager);
        app.loadComponents(PackageManager.GET_SERVICES, manager);
        app.loadComponents(PackageManager.GET_RECEIVERS, manager);
        app.loadComponents(PackageManager.GET_PROVIDERS, manager);
        app.loadComponents(PackageManager.GET_PERMISSIONS, manager);
        app.loadComponents(PackageManager.GET_CONFIGURATIONS, manager);

        return null;
    }

    protected void notifyFinished(Void result) {
        // When the listener has been collected, no callback happens.
        DisableListener listener = this.listener.get();
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return loadComponents(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }
}
