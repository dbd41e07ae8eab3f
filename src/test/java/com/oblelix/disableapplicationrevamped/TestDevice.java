package com.oblelix.disableapplicationrevamped;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The stand-in device that the tests and the start command run on: installs apps in the host's
 * PackageManager and waits for the app's background work.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    public static PackageInfo install(String packageName, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionName = "1.0";
        pi.versionCode = 1;
        pi.firstInstallTime = 1600000000000L;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.enabled = true;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pi.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        pi.applicationInfo.dataDir = "/data/data/" + packageName;
        pi.applicationInfo.processName = packageName;
        pi.applicationInfo.targetSdkVersion = 30;
        shadowOf(pm()).installPackage(pi);
        return pi;
    }

    /**
     * Two system apps, three user apps (Weather disabled), and the packages the list leaves out.
     */
    public static void installApps() {
        install("com.android.camera", "Camera", true);
        install("com.android.calculator", "Calculator", true);
        install("org.example.notes", "Notes", false);
        install("org.example.weather", "Weather", false);
        install("org.example.chess", "Chess", false);
        install("android", "Android System", true);
        install("com.android.systemui", "System UI", true);
        pm().setApplicationEnabledSetting("org.example.weather", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds, letting
     * background threads finish.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The non-empty texts of the TextViews under a view, in layout order, to read what a screen shows.
     */
    public static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
