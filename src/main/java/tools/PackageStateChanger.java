package tools;

import android.content.Context;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;

import root.shell.core.Shell;

/**
 * Toggles a widget's app group and waits for the result, for ActivityTransparent's retry.
 */
public class PackageStateChanger {

    /**
     * 0 when a root shell is available, -2 when it is not; the mode is not used.
     */
    public static int getAccessStatus(int mode) {
        return Shell.SuperUser.isAvailable() ? 0 : -2;
    }

    /**
     * Disables the apps when any is enabled, else enables them all, as PackageCommands does;
     * returns null on success.
     */
    public static Throwable toggle(Context context, String[] packages) {
        try {
            if (PackageCommands.setPackagesByName(context.getPackageManager(), packages, null).get()) return null;
            return new Exception("Packages could not be toggled");
        } catch (Exception e) {
            return e;
        }
    }
}
