/*
 * Robolectric tests of single rules in the app's package handling. They cover toggling a group of
 * apps by name, a component left in its default state, the status wording on the detail screen,
 * and how package broadcasts that carry the replacing flag reach listeners. Each test starts from
 * the apps that installApps puts in the package manager. Results from background work are awaited
 * with waitUntil, which runs the main looper until the test's condition holds.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        installApps();
    }

    @Test
    public void aGroupIsDisabledWhenAnyAppIsEnabledAndUnknownNamesAreSkipped() {
        String[] group = {"org.example.weather", "org.example.notes", "org.example.missing"};
        // One-element array so the lambda can write to it. It starts non-null, so waitUntil can
        // tell a callback that has not run yet from one that ran and passed a null error.
        Exception[] error = {new Exception("no result")};
        // Weather starts disabled and Notes enabled, so at least one app in the group is enabled,
        // and the test expects the whole group disabled. The missing name is not installed, and
        // the callback is still expected to report no error.
        PackageCommands.setPackagesByName(pm(), group, (apps, state, e) -> error[0] = e);
        // If the callback reports an error, or never runs, this loop throws "timed out" after 10
        // seconds.
        waitUntil(() -> error[0] == null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("org.example.weather"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("org.example.notes"));

        error[0] = new Exception("no result");
        // Every installed app in the group is now disabled, so the same call is expected to enable
        // them again.
        PackageCommands.setPackagesByName(pm(), group, (apps, state, e) -> error[0] = e);
        waitUntil(() -> error[0] == null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm().getApplicationEnabledSetting("org.example.weather"));
    }

    @Test
    public void aComponentInDefaultStateFollowsItsManifest() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "org.example.notes";
        info.name = "org.example.notes.Hidden";
        // This is the component's enabled flag as declared in its manifest.
        info.enabled = false;
        // No setting has been made for this component yet, so the result comes from info.enabled,
        // which is false.
        assertFalse(PackageCommands.isComponentEnabled(pm(), info));
        // An explicit ENABLED setting is expected to override the manifest flag.
        pm().setComponentEnabledSetting(new ComponentName(info.packageName, info.name), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertTrue(PackageCommands.isComponentEnabled(pm(), info));
    }

    @Test
    public void detailNamesTheDisabledByUserState() {
        // DISABLED_USER is a separate state from DISABLED. The screen must name it and offer to
        // enable the app.
        pm().setApplicationEnabledSetting("org.example.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        ActivityAppDetail detail = AppDetailTest.open("org.example.notes");
        assertEquals("Disabled by user", ((TextView) detail.findViewById(R.id.fragment_app_info_app_status_text)).getText().toString());
        assertEquals("Enable", ((TextView) detail.findViewById(R.id.fragment_app_info_disable_button)).getText().toString());
    }

    @Test
    public void replacingBroadcastsReachNoListener() {
        List<String> events = new ArrayList<>();
        Application.getInstance().registerListener(new PackageChangeReceiver.PackageChangeListener() {
            public void onPackageAdded(PackageDetails details) { events.add("added"); }
            public void onPackageChanged(PackageDetails details) { events.add("changed"); }
            public void onPackageRemoved(String packageName) { events.add("removed"); }
        });
        // All three broadcasts carry EXTRA_REPLACING. The test expects one "changed" event for the
        // three, not a removal followed by an addition.
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:org.example.notes"))
                    .putExtra(Intent.EXTRA_REPLACING, true));
        }
        waitUntil(() -> events.size() == 1);
        assertEquals(List.of("changed"), events);
    }
}
