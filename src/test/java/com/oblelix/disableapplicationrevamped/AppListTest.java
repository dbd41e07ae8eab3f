/*
 * Robolectric tests for the welcome screen and ActivityMain's app list on the TestDevice app set:
 * the list is loaded once and cached in Application, sorted with section letters, scrolled by the
 * fast-scroll thumb, filtered by search and by the spinner, and disabled in groups through the
 * shell. Other tests cover opening details, the no-root dialog, the premium menu items, and
 * package broadcasts reaching the cache, the list and registered listeners. AppDetailTest uses
 * startMain and appList to reach a row as a user would. tearDown resets the root property and the
 * premium flag that some tests set.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import billing.BillingStore;

import com.oblelix.disableapplicationrevamped.adapter.AppListAdapter;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Before
    public void setUp() {
        installApps();
    }

    @After
    public void tearDown() {
        System.clearProperty("root.available");
        BillingStore.setOwned("premium", false);
    }

    /**
     * Runs the welcome screen until it finishes and starts ActivityMain with the intent it
     * launched. The wait for the pager's alpha to reach 1 keeps tests from touching rows before
     * the list is shown.
     */
    static ActivityMain startMain() {
        ActivityController<ActivityWelcome> welcome = Robolectric.buildActivity(ActivityWelcome.class).setup();
        waitUntil(() -> welcome.get().isFinishing());
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        waitUntil(() -> main.findViewById(R.id.view_pager).getAlpha() == 1f);
        return main;
    }

    @Test
    public void launcherLoadsAppsOnceAndOpensMain() {
        ActivityController<ActivityWelcome> welcome = Robolectric.buildActivity(ActivityWelcome.class).setup();
        waitUntil(() -> welcome.get().isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(android.R.anim.fade_in, shadowOf(welcome.get()).getPendingTransitionEnterAnimationResourceId());
        List<String> labels = new ArrayList<>();
        for (PackageDetails app : Application.getInstance().getPackages()) labels.add(app.appLabel);
        // Alphabetical by label, the order that addPackage's binary search also keeps.
        assertEquals(List.of("Calculator", "Camera", "Chess", "Notes", "Weather"), labels);

        // A later start reuses the cache: an app installed since then is not loaded.
        install("org.example.atlas", "Atlas", false);
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        // The second welcome screen finishes at once and the count stays at 5, so the cached list
        // was reused.
        assertTrue(again.isFinishing());
        assertEquals(5, Application.getInstance().getPackages().size());
    }

    static RecyclerView appList(ActivityMain main) {
        // The app list is the pager's first child.
        return (RecyclerView) ((ViewPager) main.findViewById(R.id.view_pager)).getChildAt(0);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainListShowsAppsSortedWithSectionLetters() {
        RecyclerView list = appList(startMain());
        assertEquals(5, list.getAdapter().getItemCount());
        String shown = texts(list);
        // Each row reads label, package name, then the version name with the version code in
        // parentheses.
        assertTrue(shown, shown.startsWith("Calculator\ncom.android.calculator\n1.0 (1)\nCamera\n"));
        // Position 3 is Notes, so its section letter is N.
        assertEquals("N", ((AppListAdapter) list.getAdapter()).getSectionText(3));
    }

    @Test
    public void fastScrollThumbDragMovesTheList() {
        // Forty apps labelled "Zapp n" sort after the five base apps, which gives 45 rows and a
        // list that must scroll.
        for (int i = 0; i < 40; i++) install("org.example.app" + i, "Zapp " + i, false);
        RecyclerView list = appList(startMain());
        long now = SystemClock.uptimeMillis();
        // Two pixels in from the right edge lies inside the 24dp track, so the down is intercepted
        // and starts a drag.
        float x = list.getWidth() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, list.getHeight() - 1, 0));
        // A move to the bottom gives a fraction near 1, so the list scrolls to position 44, the
        // last of the 45 rows.
        waitUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 44);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, list.getHeight() - 1, 0));
    }

    @Test
    public void searchFiltersByLabelOrPackageName() {
        ActivityMain main = startMain();
        RecyclerView list = appList(main);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // CAM finds only Camera, "example" matches three apps, and an empty query brings back all
        // five.
        search.setQuery("CAM", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        search.setQuery("example", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        search.setQuery("", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void spinnerModesFilterTheList() {
        ActivityMain main = startMain();
        RecyclerView list = appList(main);
        Spinner spinner = main.findViewById(R.id.toolbar_spinner);
        // The counts pair with the modes by index; mode 0 comes last and brings back all five
        // apps.
        int[] expected = {2, 2, 1, 5};
        int[] modes = {1, 2, 3, 0};
        for (int i = 0; i < modes.length; i++) {
            int count = expected[i];
            spinner.setSelection(modes[i]);
            waitUntil(() -> list.getAdapter().getItemCount() == count);
        }
    }

    @Test
    public void selectionIsDisabledThroughTheShellThenBackClearsIt() {
        ActivityMain main = startMain();
        RecyclerView list = appList(main);
        // Long clicks on rows 0 and 2 select Calculator and Chess.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performLongClick();
        waitUntil(() -> texts(main.getWindow().getDecorView()).contains("2 selected"));

        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        // The confirm dialog lists the selected labels, one per line.
        assertEquals("Calculator\nChess\n", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "App state changed".equals(snackbarText(main)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("org.example.chess"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("com.android.calculator"));

        // The first back press leaves selection mode and keeps the screen open.
        main.onBackPressed();
        waitUntil(() -> !texts(main.getWindow().getDecorView()).contains("selected"));
        assertFalse(main.isFinishing());
        // The disabled apps now pass the "disabled apps" filter.
        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(3);
        // The count rises from 1 to 3, now that the two apps just disabled pass this filter.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void tapOpensTheAppDetail() {
        ActivityMain main = startMain();
        appList(main).getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAppDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.android.camera", detail.getStringExtra("app"));
    }

    @Test
    public void withoutRootEveryWayOutOfTheDialogClosesTheScreen() {
        // The dialog is closed once with OK and once with dismiss, and both ways finish the
        // screen.
        System.setProperty("root.available", "false");
        ActivityMain main = startMain();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main::isFinishing);

        // The reset keeps latestDialog from returning the first screen's dialog.
        ShadowDialog.reset();
        ActivityMain other = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().dismiss();
        waitUntil(other::isFinishing);
    }

    @Test
    public void purchaseShowsTheStoreErrorAndPremiumHidesTheItem() {
        ActivityMain main = startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The consume item stays hidden without premium, and a failed purchase keeps the purchase
        // item visible.
        assertFalse(toolbar.getMenu().findItem(R.id.action_consume_iap).isVisible());
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_purchase));
        waitUntil(() -> "Purchase error (3)".equals(snackbarText(main)));
        assertTrue(toolbar.getMenu().findItem(R.id.action_purchase).isVisible());

        BillingStore.setOwned("premium", true);
        ActivityMain premium = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs the pending main-thread tasks before the menu is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar premiumToolbar = premium.findViewById(R.id.toolbar);
        assertFalse(premiumToolbar.getMenu().findItem(R.id.action_purchase).isVisible());
        assertFalse(premiumToolbar.getMenu().findItem(R.id.action_consume_iap).isVisible());
    }

    @Test
    public void packageBroadcastsUpdateTheCacheTheListAndListeners() {
        ActivityMain main = startMain();
        RecyclerView list = appList(main);
        List<String> events = new ArrayList<>();
        // The listener records each callback in order, so the final list also checks the order of
        // events.
        Application.getInstance().registerListener(new PackageChangeReceiver.PackageChangeListener() {
            public void onPackageAdded(PackageDetails details) { events.add("added " + details.packageName); }
            public void onPackageChanged(PackageDetails details) { events.add("changed " + details.packageName + " " + details.enabled); }
            public void onPackageRemoved(String packageName) { events.add("removed " + packageName); }
        });
        install("org.example.atlas", "Atlas", false);
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:org.example.atlas")));
        // The open list gets the added app's row.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(0);
        // Atlas sorts first, so the new row is at the top once the list scrolls back.
        waitUntil(() -> texts(list).startsWith("Atlas\norg.example.atlas\n"));

        // A state changed elsewhere: the cache and the open list's row follow.
        pm().setApplicationEnabledSetting("com.android.camera", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ImageView badge = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.listitem_app_app_enabled);
        // Clearing the badge lets the wait see when the row is bound again after the broadcast.
        badge.setImageDrawable(null);
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, android.net.Uri.parse("package:com.android.camera")));
        waitUntil(() -> badge.getDrawable() != null);
        assertTrue(shadowOf(((BitmapDrawable) badge.getDrawable()).getBitmap()).getDescription().contains("drawable/ic_app_disabled"));
        assertFalse(Application.getInstance().findPackage("com.android.camera").enabled);

        shadowOf(pm()).deletePackage("org.example.notes");
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:org.example.notes")));
        // The removed app's row goes.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(List.of("added org.example.atlas", "changed com.android.camera false", "removed org.example.notes"), events);
        List<PackageDetails> cache = Application.getInstance().getPackages();
        assertNull(Application.getInstance().findPackage("org.example.notes"));
        // Six apps less the removed Notes leaves five in the cache.
        assertEquals(5, cache.size());
    }
}
