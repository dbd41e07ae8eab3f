/*
 * Acts as a start screen with no layout of its own. If Application already holds a package list,
 * it goes straight to ActivityMain. Otherwise it first runs AppListLoader as loader 0 and logs how
 * long the load took. In both cases launchMain opens ActivityMain with a fade and finishes this
 * activity.
 */
package com.oblelix.disableapplicationrevamped;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;

import java.util.List;

public class ActivityWelcome extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<PackageDetails>> {

    private long loadStartTime;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application application = Application.getInstance();
        if (application != null && application.getPackages() != null) launchMain(this);
        else getSupportLoaderManager().initLoader(0, null, this);
    }

    // LoaderManager.LoaderCallbacks
    @Override
    public Loader<List<PackageDetails>> onCreateLoader(int id, Bundle args) {
        loadStartTime = System.currentTimeMillis();
        return new AppListLoader(getApplicationContext());
    }

    @Override
    public void onLoaderReset(Loader<List<PackageDetails>> loader) {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<List<PackageDetails>> loader, List<PackageDetails> data) {
        ViewUtils.logDebug(
                "Package list load took " +
                        (System.currentTimeMillis() - loadStartTime) +
                        " ms");
        // The loaded list is not kept here; the load is only awaited before ActivityMain opens.
        launchMain(this);
    }


    // Static
    private static void launchMain(Activity activity) {
        ActivityMain.start(activity);
        // Must follow startActivity to replace the default transition with a fade.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

}
