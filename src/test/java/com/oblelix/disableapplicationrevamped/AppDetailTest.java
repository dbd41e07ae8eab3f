/*
 * Robolectric tests for ActivityAppDetail on the TestDevice app set plus a Chess package that
 * setUp fills with activities, a service, a receiver, a provider, two requested permissions and
 * one feature. The tests check the header and the info lists, disable, enable and force stop
 * through the shell, the component and permission switches with and without premium, package
 * broadcasts, unknown packages and the errors shown without root. The "root.available" property
 * and the BillingStore premium flag are static, so tearDown resets them after each test.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.iamaner.oneclickfreeze.R;

import billing.BillingStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    private static final String PKG = "org.example.chess";

    @Before
    public void setUp() {
        installApps();
        // The fields set below take effect only once the PackageInfo reaches installPackage
        // further down.
        PackageInfo pi = install(PKG, "Chess", false);
        pi.applicationInfo.nativeLibraryDir = "/data/app/" + PKG + "/lib";
        pi.applicationInfo.uid = 10123;
        pi.activities = new ActivityInfo[]{
                component(new ActivityInfo(), pi, ".MainActivity", true),
                component(new ActivityInfo(), pi, ".SecretActivity", true),
                component(new ActivityInfo(), pi, ".InternalActivity", false)};
        // The permission on the second activity makes its Launch button show a toast instead of
        // starting it.
        pi.activities[1].permission = "org.example.chess.PLAY";
        // An inner class, whose $ the shell must not expand.
        pi.services = new ServiceInfo[]{component(new ServiceInfo(), pi, ".Engine$Service", false)};
        pi.receivers = new ActivityInfo[]{component(new ActivityInfo(), pi, ".BootReceiver", true)};
        pi.providers = new ProviderInfo[]{component(new ProviderInfo(), pi, ".GamesProvider", false)};
        pi.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.INTERNET"};
        // The flags line up with requestedPermissions by index: CAMERA (0) is not granted and
        // INTERNET is, which is why the CAMERA switch starts off in the premium test.
        pi.requestedPermissionsFlags = new int[]{0, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.hardware.camera";
        pi.reqFeatures = new FeatureInfo[]{feature};
        shadowOf(pm()).installPackage(pi);
        // Becomes the "Installer" line that the first test expects in the info list.
        pm().setInstallerPackageName(PKG, "org.example.store");
        // Disabling the service here makes the Services tab's first switch start unchecked and
        // gives the premium test something to turn on.
        pm().setComponentEnabledSetting(new ComponentName(PKG, PKG + ".Engine$Service"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @After
    public void tearDown() {
        System.clearProperty("root.available");
        BillingStore.setOwned("premium", false);
    }

    /**
     * The name is the package plus the suffix, e.g. org.example.chess.MainActivity, and every
     * component starts enabled, so only setComponentEnabledSetting changes its state.
     */
    private static <T extends ComponentInfo> T component(T info, PackageInfo pi, String name, boolean exported) {
        info.packageName = pi.packageName;
        info.name = pi.packageName + name;
        info.applicationInfo = pi.applicationInfo;
        info.exported = exported;
        info.enabled = true;
        return info;
    }

    /**
     * Passing null leaves out the "app" extra, which reaches the "No app was given" path.
     */
    static ActivityAppDetail open(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAppDetail.class);
        if (packageName != null) intent.putExtra("app", packageName);
        return Robolectric.buildActivity(ActivityAppDetail.class, intent).setup().get();
    }

    /**
     * Selects a pager page, then waits for the child whose left edge sits at position times the
     * pager width and that already has rows: in a 480 px pager, page 2 is the child at left 960.
     * The one-element array lets the lambda hand its find back.
     */
    private static RecyclerView page(ActivityAppDetail detail, int position) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        pager.setCurrentItem(position);
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child.getLeft() == position * pager.getWidth() && child instanceof RecyclerView
                        && ((RecyclerView) child).getChildCount() > 0) found[0] = (RecyclerView) child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks the header, both info lists, then disable, enable and force stop, and after each
     * action reads the package manager or the ActivityManager shadow to confirm the shell command
     * took effect.
     */
    @Test
    public void detailShowsHeaderInfoAndActsThroughTheShell() {
        // Reached from the list, as users do, so the screen shows the app the list has cached.
        ActivityMain main = AppListTest.startMain();
        // Row 2 is Chess in the label-sorted list: Calculator, Camera, Chess.
        AppListTest.appList(main).getChildAt(2).performClick();
        ActivityAppDetail detail = Robolectric.buildActivity(ActivityAppDetail.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Chess", ((TextView) detail.findViewById(R.id.activity_app_header_title)).getText().toString());
        assertEquals(PKG, ((TextView) detail.findViewById(R.id.activity_app_header_subtitle)).getText().toString());
        // Both lists are read only after the technical list shows its UID row.
        waitUntil(() -> texts(detail.findViewById(R.id.fragment_app_info_technical_list)).contains("UID"));
        String info = texts(detail.findViewById(R.id.fragment_app_info_info_list));
        assertTrue(info, info.startsWith("Installed\n"));
        assertTrue(info, info.contains("\nAPK path\n/data/app/org.example.chess/base.apk\nNative libraries path\n/data/app/org.example.chess/lib\n"
                + "Data path\n/data/data/org.example.chess\nTarget SDK\n30\nInstaller\norg.example.store\nProcess name\norg.example.chess\n"));
        assertEquals("UID\n10123\nRequested features\nandroid.hardware.camera\nRequested permissions\nandroid.permission.CAMERA\nandroid.permission.INTERNET\n",
                texts(detail.findViewById(R.id.fragment_app_info_technical_list)));

        TextView button = detail.findViewById(R.id.fragment_app_info_disable_button);
        TextView status = detail.findViewById(R.id.fragment_app_info_app_status_text);
        assertEquals("Disable", button.getText().toString());
        button.performClick();
        // The package broadcast can relabel the button before the command reports back, so the
        // wait also takes the report's snackbar and the button's re-enabling.
        waitUntil(() -> "Enable".contentEquals(button.getText()) && "Disabled".contentEquals(status.getText())
                && "App state changed".equals(snackbarText(detail)));
        // The package manager is checked too, since the button text alone could also come from the
        // broadcast.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting(PKG));
        button.performClick();
        waitUntil(() -> "Disable".contentEquals(button.getText()) && button.isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm().getApplicationEnabledSetting(PKG));

        detail.findViewById(R.id.fragment_app_info_force_stop_button).performClick();
        waitUntil(() -> "App force stopped".equals(snackbarText(detail)));
        ActivityManager am = (ActivityManager) detail.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isPackageForceStopped(PKG));
    }

    /**
     * Checks the six tab titles, the Activities rows and their Launch buttons, that a switch
     * without premium is set back and leaves the component alone, and that the disabled service
     * shows unchecked.
     */
    @Test
    public void componentTabsShowSwitchesAndActOnlyWhenPremium() {
        ActivityAppDetail detail = open(PKG);
        TabLayout tabs = detail.findViewById(R.id.tabs);
        waitUntil(() -> tabs.getTabCount() == 6);
        String titles = "";
        for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + ",";
        assertEquals("Info,Activities,Services,Receivers,Providers,Permissions,", titles);

        RecyclerView activities = page(detail, 1);
        // Each row shows the label, the name with the package prefix shown as *, and the Launch
        // button text.
        assertEquals("Chess\n*.MainActivity\nLaunch\nChess\n*.SecretActivity\nLaunch\nChess\n*.InternalActivity\nLaunch\n", texts(activities));
        Switch main = activities.getChildAt(0).findViewById(R.id.listitem_component_toggle);
        assertTrue(main.isChecked());
        // InternalActivity is not exported, so its Launch button is disabled.
        assertFalse(activities.getChildAt(2).findViewById(R.id.listitem_component_launch).isEnabled());

        // Not premium: the purchase flow starts and the switch flips back.
        main.setChecked(false);
        waitUntil(() -> "Purchase error (3)".equals(snackbarText(detail)));
        assertTrue(main.isChecked());
        // DEFAULT rather than ENABLED shows that no command ran: setUp never set this component's
        // state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm().getComponentEnabledSetting(new ComponentName(PKG, PKG + ".MainActivity")));

        // Launch starts an exported activity and refuses one guarded by a permission.
        activities.getChildAt(0).findViewById(R.id.listitem_component_launch).performClick();
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), shadowOf(detail.getApplication()).getNextStartedActivity().getComponent());
        activities.getChildAt(1).findViewById(R.id.listitem_component_launch).performClick();
        assertEquals("This activity needs the permission org.example.chess.PLAY", ShadowToast.getTextOfLatestToast());

        RecyclerView services = page(detail, 2);
        assertFalse(((Switch) services.getChildAt(0).findViewById(R.id.listitem_component_toggle)).isChecked());
    }

    @Test
    public void premiumSwitchesChangeComponentsAndPermissions() {
        // With premium owned, the switches act on the component and on the permission; tearDown
        // clears the flag again.
        BillingStore.setOwned("premium", true);
        ActivityAppDetail detail = open(PKG);
        waitUntil(() -> ((TabLayout) detail.findViewById(R.id.tabs)).getTabCount() == 6);
        RecyclerView services = page(detail, 2);
        ((Switch) services.getChildAt(0).findViewById(R.id.listitem_component_toggle)).setChecked(true);
        waitUntil(() -> "Component state changed".equals(snackbarText(detail)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm().getComponentEnabledSetting(new ComponentName(PKG, PKG + ".Engine$Service")));

        RecyclerView permissions = page(detail, 5);
        // Permission rows show the part after the last dot as the title, then the full name.
        assertEquals("CAMERA\nandroid.permission.CAMERA\nLaunch\nINTERNET\nandroid.permission.INTERNET\nLaunch\n", texts(permissions));
        Switch camera = permissions.getChildAt(0).findViewById(R.id.listitem_component_toggle);
        assertFalse(camera.isChecked());
        camera.setChecked(true);
        waitUntil(() -> "Permission changed".equals(snackbarText(detail)));
        // The granted result on the package manager shows the command ran, not only the snackbar.
        assertEquals(PackageManager.PERMISSION_GRANTED, pm().checkPermission("android.permission.CAMERA", PKG));
    }

    /**
     * The state is changed in the package manager before the broadcast, so the screen reads
     * DISABLED when it refreshes; removing the package then closes the screen.
     */
    @Test
    public void packageBroadcastsRefreshOrCloseTheScreen() {
        ActivityAppDetail detail = open(PKG);
        TextView button = detail.findViewById(R.id.fragment_app_info_disable_button);
        // A change made elsewhere reaches the screen through the change broadcast.
        pm().setApplicationEnabledSetting(PKG, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", PKG, null)));
        waitUntil(() -> "Enable".contentEquals(button.getText()));

        detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", PKG, null)));
        waitUntil(detail::isFinishing);
    }

    @Test
    public void missingOrUnknownPackageClosesTheScreen() {
        // Both a missing extra and an unknown package finish the screen at once, each with its own
        // toast.
        assertTrue(open(null).isFinishing());
        assertEquals("No app was given", ShadowToast.getTextOfLatestToast());
        assertTrue(open("org.example.missing").isFinishing());
        assertEquals("App org.example.missing not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutRootTheButtonsReportTheirErrors() {
        // With root reported unavailable, both buttons show their error snackbar and the package
        // state stays DEFAULT.
        System.setProperty("root.available", "false");
        ActivityAppDetail detail = open(PKG);
        detail.findViewById(R.id.fragment_app_info_disable_button).performClick();
        waitUntil(() -> "Could not change the app state".equals(snackbarText(detail)));
        detail.findViewById(R.id.fragment_app_info_force_stop_button).performClick();
        waitUntil(() -> "Could not force stop the app".equals(snackbarText(detail)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm().getApplicationEnabledSetting(PKG));
    }
}
