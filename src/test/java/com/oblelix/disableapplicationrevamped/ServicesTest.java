/*
 * Tests of the services page, the second page of the main screen's ViewPager. setUp gives the
 * ActivityManager shadow three running services and writes one entry into the disabled-services
 * store file. The tests get past the page's warning dialog, tap rows and answer their dialogs.
 * They then check the list text, component enabled states, the store file contents and snackbar
 * messages. servicesList finds the service list among the pager's children, and confirmRow clicks
 * a row and then a button of the dialog that opens.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.AppListTest.latestDialog;
import static com.oblelix.disableapplicationrevamped.AppListTest.startMain;
import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oblelix.disableapplicationrevamped.adapter.ServiceListAdapter;
import com.iamaner.oneclickfreeze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The Robolectric application, set in setUp. Used for the ActivityManager and the files
     * directory.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        installApps();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // A leading dot in the flattened name is expanded with the package name. The middle entry
        // sits in the package of the app's own R class, and the expected lists never show it.
        for (String name : new String[]{"org.example.notes/.SyncService", "com.iamaner.oneclickfreeze/.Helper", "com.android.camera/.CameraService"}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = ComponentName.unflattenFromString(name);
            services.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        // One entry per line, written as package;short class name and ended with a newline. The
        // store comparisons below rely on that exact format.
        Files.writeString(storeFile().toPath(), "org.example.chess;.EngineService\n");
    }

    private File storeFile() {
        // The app must read and write this same file name in its files directory.
        return new File(context.getFilesDir(), "disabled_services");
    }

    private static RecyclerView servicesList(ViewPager pager) {
        // The pager's child order need not follow page order, so the list is found by its adapter
        // type. It returns null until the page is built, which is why callers check for null
        // before counting rows.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter() instanceof ServiceListAdapter) return list;
        }
        return null;
    }

    private static void confirmRow(RecyclerView list, int row, int button) {
        // The row index counts headings too. For the first list that gives 0 "Disabled services",
        // 1 Chess, 2 "Running services", 3 Camera and 4 Notes.
        list.getChildAt(row).performClick();
        latestDialog().getButton(button).performClick();
        // Waiting for the dialog to close lets the click's work run before the caller checks its
        // effects.
        waitUntil(() -> !latestDialog().isShowing());
    }

    @Test
    public void servicesPageListsRunningAndDisabledServicesAndTogglesThem() throws Exception {
        ActivityMain main = startMain();
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        // The first visit to the page shows a warning. Its positive button lets the list appear.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Five rows: two headings, one disabled service and two running ones.
        waitUntil(() -> servicesList(pager) != null && servicesList(pager).getChildCount() == 5);
        RecyclerView list = servicesList(pager);
        // Running services come out in label order (Camera before Notes), not in the order setUp
        // listed them. Each row shows the app label and then the short class name.
        assertEquals("Disabled services\nChess\n.EngineService\nRunning services\nCamera\n.CameraService\nNotes\n.SyncService\n",
                texts(list));

        // Disabling the running Camera service moves it under the disabled heading and into the store.
        confirmRow(list, 3, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Service disabled".equals(snackbarText(main)));
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.CameraService");
        // Only the service component is disabled, not its whole app.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getComponentEnabledSetting(camera));
        waitUntil(() -> texts(list).startsWith("Disabled services\nChess\n.EngineService\nCamera\n.CameraService\nRunning services\nNotes\n"));
        // The new entry is appended after the existing Chess line.
        waitUntil(() -> readStore().equals("org.example.chess;.EngineService\ncom.android.camera;.CameraService\n"));

        // Restoring Chess takes it out of the list and the store.
        confirmRow(list, 1, DialogInterface.BUTTON_POSITIVE);
        // Row 1 was Chess, because the rows had become heading, Chess, Camera, heading, Notes.
        waitUntil(() -> "Service restored".equals(snackbarText(main)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm().getComponentEnabledSetting(new ComponentName("org.example.chess", "org.example.chess.EngineService")));
        waitUntil(() -> texts(list).equals("Disabled services\nCamera\n.CameraService\nRunning services\nNotes\n.SyncService\n"));
        waitUntil(() -> readStore().equals("com.android.camera;.CameraService\n"));

        // App info opens the system's settings page for the service's app.
        confirmRow(list, 3, DialogInterface.BUTTON_NEUTRAL);
        // After the restore the rows are heading, Camera, heading, Notes. Row 3 is therefore
        // Notes, and its neutral button opened the system details page for that app.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.example.notes", settings.getDataString());
    }

    @Test
    public void withoutDisabledServicesTheRunningOnesShowWithoutHeadings() {
        // delete returns true only if the file existed, which confirms setUp wrote it. Without
        // stored entries, only the two running rows are expected.
        assertTrue(storeFile().delete());
        ViewPager pager = startMain().findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        waitUntil(() -> servicesList(pager) != null && servicesList(pager).getChildCount() == 2);
        assertEquals("Camera\n.CameraService\nNotes\n.SyncService\n", texts(servicesList(pager)));
    }

    @Test
    public void aLaterMainScreenReusesTheCachedServices() {
        // Opens the main screen twice. The second screen must also reach all five rows; only the
        // row count is checked.
        for (int start = 0; start < 2; start++) {
            ViewPager pager = startMain().findViewById(R.id.view_pager);
            pager.setCurrentItem(1);
            waitUntil(() -> servicesList(pager) != null && servicesList(pager).getChildCount() == 5);
        }
    }

    private String readStore() {
        try {
            // A missing file reads as an empty string, so polling in waitUntil keeps going instead
            // of throwing.
            return storeFile().exists() ? Files.readString(storeFile().toPath()) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void warningShowsOnEachVisitUntilDontShowAgain() {
        ActivityMain main = startMain();
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int visit = 0; visit < 2; visit++) {
            // Clearing the last dialog stops the previous visit's dialog from being taken as the
            // new one.
            ShadowDialog.reset();
            pager.setCurrentItem(1);
            waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
            // The first visit accepts the warning. The second presses the negative button, after
            // which the dialog is expected never to show again.
            latestDialog().getButton(visit == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            waitUntil(() -> !latestDialog().isShowing());
            // Leaving the page makes the next setCurrentItem(1) count as a new visit.
            pager.setCurrentItem(0);
        }
        ShadowDialog.reset();
        pager.setCurrentItem(1);
        // A single idle is used here, because waitUntil would time out while waiting for a dialog
        // that should never appear.
        shadowOf(main.getMainLooper()).idle();
        assertNull(latestDialog());
    }
}
