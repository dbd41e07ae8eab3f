/*
 * Hosts the main screen: a pager whose first page lists installed packages for bulk enabling or
 * disabling and, when ViewUtils.hasRuntimePermissions is set, a second page listing running
 * services. Package data comes either from a list Application already holds or from AppListLoader,
 * and both paths end in setupViewPager, which builds the pages and fades the UI in. Selecting
 * packages in AppListAdapter drives the floating button, an action mode and the status bar color.
 * The button opens a confirmation dialog that hands the selection to PackageCommands, whose
 * callback re-enables the button. Startup also runs a root check, which closes the screen when
 * root is absent, and a premium check that updates the menu.
 */
package com.oblelix.disableapplicationrevamped;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.oblelix.disableapplicationrevamped.adapter.AppListAdapter;
import com.oblelix.disableapplicationrevamped.adapter.ServiceListAdapter;
import com.oblelix.disableapplicationrevamped.control.BillingManager;
import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.control.PremiumPrefs;
import com.oblelix.disableapplicationrevamped.control.RootChecker;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.loader.RunningServiceLoader;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.widget.PagedBottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.iamaner.oneclickfreeze.R;

import java.util.List;

public class ActivityMain extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<List<PackageDetails>>,
        AppListAdapter.PackageActionListener,
        PackageCommands.CompletionCallback, PackageCommands.PackagesCallback,
        BillingManager.PremiumListener, RootChecker.RootCheckListener {

    /**
     * One page when ViewUtils.hasRuntimePermissions is false, two otherwise. The pager adapter's
     * getCount returns this value, and instantiateItem rejects any position at or above it.
     */
    private static final int pageCount = ViewUtils.hasRuntimePermissions ? 2 : 1;

    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private PagedBottomNavigationView bottomNavigation;
    private FloatingActionButton fab;
    private List<PackageDetails> packages;
    private RecyclerView packageList;
    private AppListAdapter packageAdapter;
    private MenuItem searchItem;
    private ActionMode actionMode;

    /**
     * Spinner reports a selection of its first item once after the adapter and listener are
     * attached, with no user action. This flag swallows that first onItemSelected so the list
     * filter is not reset at startup.
     */
    private boolean skipSpinnerSelection = true;
    /**
     * Set in onCreateLoader and read in onLoadFinished to log how long the package load took.
     */
    private long loadStartTime;
    /**
     * Becomes true either when the pager is built from cached packages in onCreate or when the
     * first page's fade-in ends. onLoadFinished checks it so that a later loader delivery does not
     * rebuild the pager.
     */
    private boolean packagesLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        coordinatorLayout = findViewById(R.id.coordinator_layout);

        // Set action bar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title is hidden because the toolbar spinner takes its place on the first page;
            // onPageSelected shows a title again for the services page.
            ab.setDisplayShowTitleEnabled(false);

            Spinner spinner = findViewById(R.id.toolbar_spinner);
            ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(
                            this,
                            R.array.toolbar_spinner_items,
                            R.layout.spinner_toolbar_dropdown);
            adapter.setDropDownViewResource(R.layout.spinner_toolbar_listitem);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
        }

        viewPager = findViewById(R.id.view_pager);

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        // With only one page there is nothing to switch between, so the bottom bar is removed from
        // the layout.
        if (!ViewUtils.hasRuntimePermissions) bottomNavigation.setVisibility(View.GONE);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts only when something is selected. With an empty selection it just
                // hides itself.
                if (packageAdapter != null && packageAdapter.getSelectedApps().size() > 0)
                    showStateChangeDialog();
                else fab.hide();
            }
        });

        Application application = Application.getInstance();
        // When Application already holds a package list, the pager is built at once and the loader
        // never starts. Otherwise loader 0 runs and onLoadFinished builds the pager.
        if (application != null && application.getPackages() != null) {
            packages = application.getPackages();

            setupViewPager();
            packagesLoaded = true;
        } else LoaderManager.getInstance(this).initLoader(0, null, this);

        // Both checks report back through this activity: onRootCheckResult for root, and
        // onPremiumState, onError or onPurchaseSuccess for billing.
        RootChecker.checkRoot(this);
        BillingManager.checkPremium(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // Hide iap consume button
        menu.findItem(R.id.action_consume_iap).setVisible(false);

        // Already Premium
        if (BillingManager.isPremium()) menu.findItem(R.id.action_purchase).setVisible(false);

        // SearchView
        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Both listeners scroll to the top first and post the filter so it runs after the scroll
        // request. They do nothing until the packages page has created packageList and
        // packageAdapter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                if (packageList != null && packageAdapter != null) {
                    packageList.scrollToPosition(0);
                    packageList.post(new Runnable() {
                        @Override
                        public void run() {
                            packageAdapter.filter(query);
                        }
                    });
                }

                // Returning true marks the submit as handled, so SearchView performs no default
                // submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                if (packageList != null && packageAdapter != null) {
                    packageList.scrollToPosition(0);
                    packageList.post(new Runnable() {
                        @Override
                        public void run() {
                            packageAdapter.filter(query);
                        }
                    });
                }

                return false;
            }
        });

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager sees the result first. Only results it does not claim fall through to the
        // default handling.
        if (!BillingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_purchase:
                BillingManager.buyPremium(this, this);
                return true;
            // This item is hidden in onCreateOptionsMenu, so this branch is reachable only while
            // that item is visible.
            case R.id.action_consume_iap:
                BillingManager.resetPremium(this, this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BillingManager.disconnect(this);

        Application application = Application.getInstance();
        // Undoes the registerListener call made when the packages page finished fading in.
        if (application != null) application.unregisterListener(packageAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active selection. Only with nothing selected does it leave the
        // screen.
        if (packageAdapter != null && packageAdapter.getSelectedApps().size() > 0) packageAdapter.clearSelection();
        else super.onBackPressed();
    }

    // ActionBar spinner - AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
        if (skipSpinnerSelection) {
            skipSpinnerSelection = false;
            return;
        }

        if (packageList != null && packageAdapter != null) {
            packageList.scrollToPosition(0);
            packageList.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner position is passed unchanged as the adapter's filter mode, so
                    // the item order in R.array.toolbar_spinner_items decides which mode each
                    // entry selects.
                    packageAdapter.setFilterMode(i);
                }
            });
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        //Do nothing
    }

    // AppListAdapter.PackageActionListener
    @Override
    public final void onPackageClicked(PackageDetails packageDetails) {
        // Opens the detail screen for the tapped package, identified by its package name.
        ActivityAppDetail.start(this, packageDetails.packageName);
    }

    // LoaderManager.LoaderCallbacks<List<PackageDetails>>
    @Override
    public Loader<List<PackageDetails>> onCreateLoader(int id, Bundle args) {
        // Marks the start of the load so onLoadFinished can log the elapsed time.
        loadStartTime = System.currentTimeMillis();
        return new AppListLoader(getApplicationContext());
    }

    @Override
    public void onLoaderReset(Loader<List<PackageDetails>> loader) {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<List<PackageDetails>> loader, List<PackageDetails> data) {
        // Ignores any delivery once the pager already exists, so the pages and the adapter are not
        // rebuilt on a repeated result.
        if (packagesLoaded) return;

        packages = data;
        ViewUtils.logDebug(
                "Package list load took " +
                        (System.currentTimeMillis() - loadStartTime) +
                        " ms");
        setupViewPager();
    }

    // CompletionCallback
    @Override
    public void onComplete(Exception ex) {
        // Result of a force-stop request made through PackageCommands. A failure shows an error
        // snackbar and logs the exception message.
        if (ex != null) {
            ViewUtils.showLongSnackbar(
                    coordinatorLayout,
                    getString(R.string.app_error_could_not_force_stop));
            ViewUtils.logDebug("Package force stop failed: " + ex.getMessage());

        } else {
            ViewUtils.showLongSnackbar(
                    coordinatorLayout,
                    getString(R.string.app_text_force_stop_success));
        }
    }

    // PackagesCallback
    @Override
    public void onResult(PackageDetails[] packageDetailsArr, int state, Exception ex) {
        if (ex == null) {
            ViewUtils.showLongSnackbar(
                    coordinatorLayout,
                    getString(R.string.app_text_change_state_success));
            // Home-screen widgets are refreshed only after a successful state change.
            WidgetProvider.updateAllWidgets(this);
        } else {
            ViewUtils.showLongSnackbar(
                    coordinatorLayout,
                    getString(R.string.app_error_could_not_change_state));
            ViewUtils.logDebug("Package setting change failed: " + ex.getMessage());
        }

        // Re-enables the button that was disabled when the dialog was confirmed. This happens on
        // success and failure alike, so another change can be started.
        fab.setEnabled(true);
    }

    // BillingManager.PremiumListener
    @Override
    public void onPremiumState(boolean isPremium) {
        // Rebuilds the menu so that onCreateOptionsMenu can hide the purchase item once premium is
        // active.
        invalidateOptionsMenu();
    }

    @Override
    public void onError(int responseCode) {
        String message = getString(R.string.error_purchase) + " (" + responseCode + ")";

        // Falls back to a toast when coordinatorLayout is null, for example if this is called
        // before onCreate has found the layout.
        if (coordinatorLayout != null) ViewUtils.showLongSnackbar(coordinatorLayout, message);
        else ViewUtils.showToast(this, message);
    }

    // RootChecker.RootCheckListener
    @Override
    public void onRootCheckResult(boolean isRooted) {
        // Without root, a non-cancelable dialog is shown, and pressing OK, dismissing or
        // cancelling it all finish the activity. The isFinishing check avoids showing a dialog on
        // an activity that is already closing.
        if (!isRooted && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_no_root)
                    .setMessage(R.string.dialog_message_no_root)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityMain.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ActivityMain.this.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            ActivityMain.this.finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onPurchaseSuccess() {
        String message = getString(R.string.text_purchase_completed);

        // Same snackbar-or-toast fallback as onError, with a short snackbar.
        if (coordinatorLayout != null) ViewUtils.showShortSnackbar(coordinatorLayout, message);
        else ViewUtils.showToast(this, message);
    }


    // Private
    private void setupViewPager() {
        // instantiateItem returns the page view itself, so isViewFromObject compares by identity.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewUtils.logDebug("ViewPager. InstantiateItem = " + position);
                switch (position) {
                    case 0: {
                        // The packages page is kept in packageList so that the search and spinner
                        // handlers can scroll it.
                        packageList = createPackagesPage(container);
                        container.addView(packageList);
                        return packageList;
                    }

                    case 1: {
                        RecyclerView recyclerView = createServicesPage(container);
                        container.addView(recyclerView);
                        return recyclerView;
                    }

                    default: {
                        // Any position above pageCount - 1 is rejected, since only pages 0 and 1
                        // exist.
                        throw new IllegalArgumentException(
                                "position should be smaller than " + pageCount);
                    }
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
               //DO nothing
            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 restores the spinner and the search item. Page 1 shows a fixed title,
                // hides both, and first collapses any open search so its query no longer occupies
                // the toolbar.
                if (getSupportActionBar() == null) return;

                if (i == 0) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        getSupportActionBar().setTitle("");
                    }

                    if (searchItem != null) {
                        searchItem.collapseActionView();
                        searchItem.setVisible(true);
                    }

                    Spinner spinner = findViewById(R.id.toolbar_spinner);
                    if (spinner != null) spinner.setVisibility(View.VISIBLE);

                } else if (i == 1) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        getSupportActionBar().setTitle(R.string.running_services);
                    }

                    if (searchItem != null) {
                        searchItem.collapseActionView();
                        searchItem.setVisible(false);
                    }

                    Spinner spinner = findViewById(R.id.toolbar_spinner);
                    if (spinner != null) spinner.setVisibility(View.GONE);

                    // The warning appears while PremiumPrefs.shouldShowServiceWarning returns
                    // true. The negative button calls disableServiceWarning; OK only closes the
                    // dialog.
                    if (PremiumPrefs.shouldShowServiceWarning(ActivityMain.this)) {
                        new AlertDialog.Builder(ActivityMain.this)
                                .setTitle(R.string.WARNING)
                                .setMessage(R.string.dialog_message_service_warning)
                                .setPositiveButton(R.string.ok, null)
                                .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PremiumPrefs.disableServiceWarning(ActivityMain.this);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Do nothing
            }
        });

        // Done last, so the pager already has its adapter and page listener when the bottom bar
        // receives it.
        bottomNavigation.setViewPager(viewPager);
    }

    private RecyclerView createPackagesPage(ViewGroup container) {
        final RecyclerView recyclerView = (RecyclerView) getLayoutInflater()
                .inflate(R.layout.fast_scroll_recycler_view, container, false);

        // Adapter changes do not change the list's own size, which lets RecyclerView skip
        // re-measuring itself on item updates.
        recyclerView.setHasFixedSize(true);

        // The casts assume the inflated layout supplies a SimpleItemAnimator and a
        // LinearLayoutManager, and they throw ClassCastException otherwise. Change animations are
        // turned off so a row updated in place is not cross-faded.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false); // Disable change animations

        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()
        ));

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the fade runs once, at the list's first
                // layout, and is not restarted by later layouts.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // alphaBy(1) raises the pager's alpha by one from its current value, for example
                // from 0 to fully opaque.
                ViewPropertyAnimator animator = viewPager
                        .animate()
                        .alphaBy(1);

                // ViewPropertyAnimator.setUpdateListener needs API 19, so on older versions the
                // toolbar and bottom bar do not fade along with the pager.
                if (ViewUtils.hasKitKat) {
                    animator.setUpdateListener(
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    // The toolbar and bottom bar follow the same 0-to-1 fraction
                                    // as the pager's fade.
                                    toolbar.setAlpha(valueAnimator.getAnimatedFraction());
                                    bottomNavigation.setAlpha(valueAnimator.getAnimatedFraction());
                                }
                            }
                    );
                }

                animator.setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Application app = Application.getInstance();
                                // Registration and packagesLoaded wait until the fade ends.
                                // packageAdapter is assigned below, before the first layout, so it
                                // is already set when this runs.
                                if (app != null) app.registerListener(packageAdapter);

                                packagesLoaded = true;
                            }
                        }
                );

                animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                animator.setDuration(
                        getResources().getInteger(android.R.integer.config_mediumAnimTime));
                animator.start();
            }
        });

        // Built on the list the activity holds, whether it came from Application or from the
        // loader.
        packageAdapter = new AppListAdapter(this, this, packages);
        recyclerView.setAdapter(packageAdapter);

        return recyclerView;
    }

    private RecyclerView createServicesPage(ViewGroup container) {
        final RecyclerView recyclerView = (RecyclerView) getLayoutInflater()
                .inflate(R.layout.recycler_view, container, false);

        recyclerView.setHasFixedSize(true);

        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false); // Disable change animations

        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()
        ));

        // Uses loader id 1 so it does not clash with the package loader's id 0. The loader returns
        // no value; on completion the adapter is built from the running and disabled service lists
        // that Application holds. If Application has no instance, no loader starts and the page
        // stays empty.
        final Application application = Application.getInstance();
        if (application != null) LoaderManager.getInstance(this).initLoader(
                1, null, new LoaderManager.LoaderCallbacks<Void>() {
                    @Override
                    public Loader<Void> onCreateLoader(int id, Bundle args) {
                        return new RunningServiceLoader(
                                ActivityMain.this.getApplicationContext());
                    }

                    @Override
                    public void onLoaderReset(Loader<Void> loader) {
                        //Do nothing
                    }

                    @Override
                    public void onLoadFinished(Loader<Void> loader, Void data) {
                        recyclerView.setAdapter(new ServiceListAdapter(
                                ActivityMain.this,
                                application.getRunningServices(),
                                application.getDisabledServices()));
                    }
                }
        );

        return recyclerView;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateStatusBar(boolean inSelectionMode) {
        // setStatusBarColor needs API 21, so older versions keep their status bar color unchanged.
        if (!ViewUtils.hasLollipop) return;

        // The two colors are swapped by the flag. Entering selection mode fades from
        // window_background to colorAccent, and leaving fades from colorAccent back to
        // window_background.
        int colorFrom = ContextCompat
                .getColor(this, inSelectionMode ? R.color.window_background : R.color.colorAccent);

        int colorTo = ContextCompat
                .getColor(this, !inSelectionMode ? R.color.window_background : R.color.colorAccent);

        // ArgbEvaluator blends each color channel separately. No duration is set, so the animator
        // runs for its default length.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ActivityMain.this.getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    private void showStateChangeDialog() {
        if (packageAdapter == null) return;

        final List<PackageDetails> selected = packageAdapter.getSelectedApps();

        if (selected.size() <= 0) {
            return;
        }

        // One disabled package turns the whole action into enabling all of them; only a selection
        // where every app is enabled gets disabled. For example, A enabled and B disabled gives
        // COMPONENT_ENABLED_STATE_ENABLED, and the title and button both say enable.
        boolean disabledFound = false;

        for (PackageDetails packageDetails : selected) {
            if (!packageDetails.enabled) {
                disabledFound = true;
                break;
            }
        }

        StringBuilder message = new StringBuilder();
        // The dialog body lists each selected app's label on its own line.
        for (PackageDetails packageDetails : selected) message.append(packageDetails.appLabel).append("\n");

        final int finalState = disabledFound
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        new AlertDialog.Builder(this)
                .setTitle(disabledFound ? R.string.dialog_title_enable_apps : R.string.dialog_title_disable_apps)
                .setMessage(message.toString())
                .setPositiveButton(disabledFound ? R.string.enable : R.string.disable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The button stays disabled until onResult reports back, so a second
                        // request cannot be started from it meanwhile.
                        fab.setEnabled(false);
                        // The selection is copied into an array when confirmed, because
                        // PackageCommands takes an array.
                        PackageDetails[] array = selected.toArray(new PackageDetails[selected.size()]);
                        PackageCommands.changePackagesState(
                                array,
                                finalState,
                                ActivityMain.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // AppListAdapter.PackageActionListener
    @Override
    public void onSelectionChanged(final List<PackageDetails> selected) {
        if (selected.size() > 0) {
            // Hide keyboard if visible
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            fab.show();
            // While packages are selected, the floating button takes the place of the bottom bar.
            bottomNavigation.hide();

            // An existing action mode only gets a new count. Otherwise one is started, and
            // onCreateActionMode stores it in actionMode for later updates.
            if (actionMode != null) {
                actionMode.setTitle(getString(R.string.format_selected, selected.size()));
            } else {
                startSupportActionMode(
                        new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                actionMode = mode;
                                mode.setTitle(getString(R.string.format_selected, selected.size()));
                                animateStatusBar(true);
                                return true;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Returning false reports that the action mode's menu was not
                                // changed.
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                // Closing the mode from its close button or with back also clears
                                // the adapter's selection, so the mode and the selection end
                                // together.
                                actionMode = null;

                                if (packageAdapter != null) packageAdapter.clearSelection();
                            }
                        }
                );
            }
        } else {
            // finish runs onDestroyActionMode, which resets actionMode and calls clearSelection on
            // the adapter.
            if (actionMode != null) actionMode.finish();

            fab.hide();
            bottomNavigation.show();
            animateStatusBar(false);
        }
    }

    // Static
    public static void start(Activity activity) {
        // The no-animation flag lets the caller apply its own transition, as
        // ActivityWelcome.launchMain does with a fade.
        activity.startActivity(new Intent(
                activity,
                ActivityMain.class
        ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

}
