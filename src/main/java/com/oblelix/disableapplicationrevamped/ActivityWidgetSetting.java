/*
 * An app-widget configuration screen that checks the widget id from the launching intent, loads
 * installed apps through a loader into a selectable list, and keeps the toolbar title and the done
 * action in step with the selection count. Loader callbacks and adapter selection callbacks both
 * come back to this activity, while the adapter itself holds which packages are picked. Choosing
 * done stores the picked package names for the widget, asks it to redraw, and returns RESULT_OK
 * with the id; every other way out leaves the RESULT_CANCELED that onCreate sets first.
 */
package com.oblelix.disableapplicationrevamped;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.oblelix.disableapplicationrevamped.adapter.AppListAdapter2;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import java.util.List;

public class ActivityWidgetSetting extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<PackageDetails>>, AppListAdapter2.SelectionListener {

    private RecyclerView recyclerView;
    private ProgressDialog loadingDialog;
    private AppListAdapter2 adapter;
    /**
     * Mirrors the last count reported by the adapter; onCreateOptionsMenu reads it to decide
     * whether done is shown.
     */
    private int selectedCount;
    /**
     * Set once in onCreate; it is both the storage key for the saved packages and the id returned
     * to the widget host.
     */
    private int widgetId;
    /**
     * The loader may deliver results again after the first time; this flag keeps the list and its
     * fade-in from being applied more than once.
     */
    private boolean dataLoaded = false;

    @Override
    public Loader<List<PackageDetails>> onCreateLoader(int id, Bundle bundle) {
        // The dialog cannot be cancelled, so it stays up until onLoadFinished dismisses it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(this.getString(R.string.loading_apps));
        loadingDialog.show();
        return new AppListLoader(getApplicationContext());
    }

    @Override
    public void onLoaderReset(Loader<List<PackageDetails>> loader) {
        adapter.setApps(null);
    }

    @Override
    public void onLoadFinished(Loader<List<PackageDetails>> loader, List<PackageDetails> data) {
        if (dataLoaded) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The list starts fully transparent and fades in over 200 ms once the data is set.
        recyclerView.setAlpha(0.0f);
        recyclerView.animate().alpha(1.0f).setDuration(200);
        adapter.setApps(data);
        dataLoaded = true;
    }

    @Override
    public void onSelectionCountChanged(int count) {
        selectedCount = count;
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        if (count == 0) {
            actionBar.setTitle(R.string.text_select_apps);
        } else {
            actionBar.setTitle(getString(R.string.text_format_apps_selected, Integer.toString(count)));
        }
        // Rebuilds the menu so onCreateOptionsMenu runs again with the new count; going from 1
        // selected to 0 hides done.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any check, so finishing early or backing out reports a cancel, which under
        // the app widget configuration contract makes the host drop the new widget.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id extra defaults to -1, which is told apart from INVALID_APPWIDGET_ID (0)
            // below; each gets its own error message.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Toast.makeText(this, R.string.error_invalid_widget_id, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (widgetId == -1) {
                Toast.makeText(this, R.string.error_activity_for_widget, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            // No extras at all is treated like a missing id and gets the same message.
            Toast.makeText(this, R.string.error_activity_for_widget, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The layout is inflated only after the id checks pass, so an early finish never builds
        // views or starts the loader.
        setContentView(R.layout.activity_widget_setting);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar.setTitle(R.string.text_select_apps);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new AppListAdapter2(this, this);
        recyclerView.setAdapter(adapter);

        // Loader id 0 with this activity as callbacks; onCreateLoader then shows the dialog and
        // onLoadFinished fills the adapter.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_widget_setting, menu);
        menu.findItem(R.id.action_done).setVisible(selectedCount != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        // Order matters: savePackages commits synchronously, and updateWidget reads the stored
        // packages when its task is built, so saving must come first or the widget would redraw
        // with the old list.
        final String[] packages = adapter.getSelectedPackages();
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
        WidgetProvider.savePackages(this, widgetId, packages);
        WidgetProvider.updateWidget(this, widgetId);
        finish();
        return true;
    }
}
