/*
 * Changes the enabled state of packages, their components and their runtime permissions, and
 * force-stops packages, by running root shell commands (pm and am) on AsyncTask worker threads and
 * reporting the outcome to a callback on the main thread. Each public static entry point builds a
 * single-use task and executes it. Inside a task, doInBackground calls runCommand, which checks
 * for superuser, builds and runs the command, and records any failure in the task's error field.
 * onPostExecute then calls deliverResult, which reads that field, so error is the state shared
 * between the two threads. A separate synchronous helper works out a component's effective enabled
 * state from PackageManager.
 */
package com.oblelix.disableapplicationrevamped.control;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.oblelix.disableapplicationrevamped.model.ListItem;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.model.PermissionItem;

import java.lang.ref.WeakReference;
import java.util.List;

import root.shell.core.Shell;

/**
 * Every operation creates a fresh task object, because an AsyncTask instance can be executed only
 * once.
 */
public class PackageCommands {
    /**
     * The array handed back is the same one that was passed in, so it can hold null entries (see
     * setPackagesByName). _error is null on success.
     */
    public interface PackagesCallback {
        void onResult(final PackageDetails[] _resultPackages, int _state, Exception _error);
    }

    /**
     * _resultEnabled is the requested value when the command ran and the opposite value when it
     * failed, so it can be shown as the component's current state.
     */
    public interface ComponentCallback {
        void onResult(final ListItem _componentSetting, boolean _resultEnabled, Exception _error);
    }

    public interface PermissionCallback {
        void onResult(final PermissionItem _permission, boolean _resultEnabled, Exception _error);
    }

    public interface CompletionCallback {
        void onComplete(Exception _error);
    }

    /**
     * Builds the package/class pair that getComponentEnabledSetting needs to look up a component
     * in isComponentEnabled.
     */
    private static ComponentName toComponentName(ComponentInfo _componentInfo) {
        return new ComponentName(_componentInfo.packageName, _componentInfo.name);
    }

    /**
     * Runs one pm command for each non-null package, in array order. Unlike the other tasks it
     * holds its listener strongly, so the callback stays reachable until the task finishes.
     */
    private static class PackagesStateTask extends AsyncTask<Void, Void, Boolean> {
        private final PackageDetails[] packages;
        private final int state;
        private final PackagesCallback listener;
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes the write
         * visible there. Null means success, and it is the only outcome deliverResult looks at.
         */
        private Exception error = null;

        private PackagesStateTask(PackageDetails[] _packages, int _state, PackagesCallback _listener) {
            this.packages = _packages;
            this.state = _state;
            this.listener = _listener;
        }

        /**
         * The state is mapped to a pm subcommand before any command runs. For example,
         * COMPONENT_ENABLED_STATE_DISABLED_USER with package com.example.app gives "pm
         * disable-user com.example.app". DEFAULT or any unknown value throws on the worker thread
         * instead.
         */
        protected Boolean runCommand(Void... params) {
            boolean isSu = Shell.SuperUser.isAvailable();
            String action = null;
            switch (state) {
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                    throw new IllegalArgumentException("COMPONENT_ENABLED_STATE_DEFAULT is not allowed");
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    action = "disable";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    action = "enable";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    action = "disable-user";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                    action = "disable-until-used";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown new package state");
            }

            // Without superuser no command runs at all, and the error tells the listener why.
            if (isSu) {
                for (PackageDetails packageSetting : packages) {
                    // Null entries are skipped. An array that is empty or all null therefore
                    // returns true without running anything.
                    if (packageSetting != null) {
                        String command = String.format("pm %s %s", action, packageSetting.packageName);
                        ViewUtils.logDebug("CHANGE PACKAGE SETTING. Command: '" + command + "'");
                        List<String> result = Shell.SuperUser.run(command);
                        // A null result aborts the loop, but packages already processed keep their
                        // new state in the system. Output lines are only logged, not parsed, so
                        // any non-null result counts as success.
                        if (result == null) {
                            ViewUtils.logDebug("CHANGE PACKAGE SETTING. Result null");
                            error = new Exception("error");
                            return false;
                        } else {
                            if (result.size() == 0) {
                                ViewUtils.logDebug("CHANGE PACKAGE SETTING. Result empty");
                            } else {
                                for (String line : result) {
                                    ViewUtils.logDebug("CHANGE PACKAGE SETTING. Result: '" + line);
                                }
                            }
                        }
                    }
                }
                return true;
            } else {
                error = new Exception("not su available");
            }
            return false;
        }

        /**
         * On success, writes the requested state into each non-null PackageDetails so the caller's
         * objects match the system. On failure the objects are left unchanged, but the listener is
         * still called with the error. The Boolean result is not used.
         */
        protected void deliverResult(Boolean result) {
            if (listener == null) {
                return;
            }
            if (error == null) {
                for (PackageDetails packageSetting : packages) {
                    if (packageSetting != null) {
                        packageSetting.enabledState = state;
                        // All three disabled variants clear enabled. Only states that runCommand
                        // accepted can reach this point, because any other state threw there.
                        switch (state) {
                            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                                packageSetting.enabled = false;
                                break;
                            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                                packageSetting.enabled = true;
                                break;
                            default:
                                throw new IllegalArgumentException("Unknown app state");
                        }
                    }
                }

            }
            listener.onResult(packages, state, error);
        }

        /**
         * Runs on a worker thread. onPostExecute below runs on the main thread, so callbacks can
         * touch the UI.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return runCommand(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }

    /**
     * Force-stops one package with am. The listener is held weakly, so if the callback object has
     * been collected before the task finishes, the result is silently dropped.
     */
    private static class ForceStopTask extends AsyncTask<Void, Void, Boolean> {
        private final PackageDetails packageSetting;
        private final WeakReference<CompletionCallback> listener;
        private Exception error = null;

        private ForceStopTask(PackageDetails packageSetting, CompletionCallback listener) {
            this.packageSetting = packageSetting;
            this.listener = new WeakReference<>(listener);
        }

        protected Boolean runCommand(Void... params) {
            boolean isSu = Shell.SuperUser.isAvailable();
            // The command is built before the superuser check, so it is logged even when it cannot
            // run.
            String command = String.format("am force-stop %s", packageSetting.packageName);
            ViewUtils.logDebug("PACKAGE FORCE STOP. Command: '" + command + "' isSu: " + isSu);
            if (isSu) {
                List<String> result = Shell.SuperUser.run(command);
                if (result == null) {
                    ViewUtils.logDebug("PACKAGE FORCE STOP. Result null");
                    error = new Exception("error");
                    return false;
                } else {
                    if (result.size() == 0) {
                        ViewUtils.logDebug("PACKAGE FORCE STOP. Result empty");
                    } else {
                        for (String line : result) {
                            ViewUtils.logDebug("PACKAGE FORCE STOP. Result: " + line);
                        }
                    }
                }
                return true;
            } else {
                error = new Exception("not su available");
            }
            return false;
        }

        /**
         * Only error reaches the callback; a null value means the command produced a non-null
         * result.
         */
        protected void deliverResult(Boolean result) {
            CompletionCallback callback = listener.get();
            if (callback == null) {
                return;
            }
            callback.onComplete(error);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runCommand(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }

    /**
     * Enables or disables a single component through pm and reports the resulting state through a
     * weakly held callback.
     */
    private static class ComponentTask extends AsyncTask<Void, Void, Boolean> {
        private final ListItem component;
        private final boolean enable;
        private final WeakReference<ComponentCallback> listener;
        private Exception error = null;

        private ComponentTask(ListItem component, boolean enable, ComponentCallback listener) {
            this.component = component;
            this.enable = enable;
            this.listener = new WeakReference<>(listener);
        }

        /**
         * For example, enable=false with package com.example.app and class
         * com.example.app.Receiver runs: pm disable 'com.example.app/com.example.app.Receiver'.
         */
        protected Boolean runCommand(Void... params) {
            boolean isSu = Shell.SuperUser.isAvailable();
            // Component target is written as package/class, the form pm expects for a single
            // component, in single quotes so the shell keeps the $ of an inner class's name.
            String command = String.format("pm %s '%s/%s'", enable ? "enable" : "disable", component.getPackageName(), component.getName());
            ViewUtils.logDebug("COMPONENT SETTING CHANGE. Command: '" + command + "' isSu: " + isSu);
            if (isSu) {
                List<String> result = Shell.SuperUser.run(command);
                if (result == null) {
                    ViewUtils.logDebug("COMPONENT SETTING CHANGE. Result null");
                    error = new Exception("error");
                    return false;
                } else {
                    if (result.size() == 0) {
                        ViewUtils.logDebug("COMPONENT SETTING CHANGE. Result empty");
                    } else {
                        for (String line : result) {
                            ViewUtils.logDebug("COMPONENT SETTING CHANGE. Result: " + line);
                        }
                    }
                }
                return true;
            } else {
                error = new Exception("not su available");
            }
            return false;
        }

        protected void deliverResult(Boolean result) {
            ComponentCallback callback = listener.get();
            if (callback == null) {
                return;
            }
            // A failure assumes the component kept its previous state. For example, enable=true
            // without superuser returns false together with the error "not su available".
            callback.onResult(component, (result ? enable : !enable), error);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runCommand(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }

    /**
     * Grants or revokes one runtime permission, then checks the result by reading the package's
     * permission flags back from PackageManager.
     */
    private static class PermissionTask extends AsyncTask<Void, Void, Boolean> {
        private final PackageManager packageManager;
        private final PackageDetails packageSetting;
        private final PermissionItem permission;
        private final boolean granted;
        private final WeakReference<PermissionCallback> listener;
        private Exception error = null;

        private PermissionTask(PackageManager packageManager, PackageDetails packageSetting, PermissionItem permission, boolean granted, PermissionCallback listener) {
            this.packageManager = packageManager;
            this.packageSetting = packageSetting;
            this.permission = permission;
            this.granted = granted;
            this.listener = new WeakReference<>(listener);
        }

        /**
         * For example, granted=true for com.example.app and android.permission.CAMERA runs "pm
         * grant com.example.app android.permission.CAMERA". This runs through Shell.run with "su",
         * not through Shell.SuperUser.run as the other tasks do.
         */
        protected Boolean runCommand(Void... params) {
            boolean isSu = Shell.SuperUser.isAvailable();
            String command = String.format("pm %s %s %s", granted ? "grant" : "revoke", packageSetting.packageName, permission.permissionName);
            ViewUtils.logDebug("PERMISSION SETTING CHANGE. Command: '" + command + "' isSu: " + isSu);
            if (isSu) {
                List<String> result = Shell.run("su", new String[]{command}, null, true);
                if (result == null) {
                    ViewUtils.logDebug("PERMISSION SETTING CHANGE. Result null");
                    error = new Exception("error");
                    return false;
                } else {
                    if (result.size() == 0) {
                        ViewUtils.logDebug("PERMISSION SETTING CHANGE. Result empty");
                    } else {
                        for (String line : result) {
                            ViewUtils.logDebug("PERMISSION SETTING CHANGE. Result: " + line);
                        }
                    }
                }
                if (result != null) {
                    // Check that the grant state really changed; otherwise the permission can't be toggled
                    try {
                        // Re-reads the package after the command so the flags show what the system
                        // actually applied.
                        PackageInfo pi = packageManager.getPackageInfo(packageSetting.packageName, PackageManager.GET_PERMISSIONS);
                        int numPerms = pi.requestedPermissions.length;

                        int[] permFlags = pi.requestedPermissionsFlags;
                        String[] permissions = pi.requestedPermissions;
                        // Only entries whose name matches are checked. If the permission is not
                        // among the requested ones, the loop finds nothing and the task reports
                        // success.
                        for (int j = 0; j < numPerms; j++) {
                            if (permissions[j].equals(permission.permissionName)) {
                                // Bitmask test. For example, a revoke (granted=false) that leaves
                                // REQUESTED_PERMISSION_GRANTED set gives isGranted=true, a
                                // mismatch, and a false result with an error.
                                boolean isGranted = ((permFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
                                if (granted != isGranted) {
                                    error = new Exception("This permission is declared as required");
                                    return false;
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that cannot be found is only printed here and still falls
                        // through to success.
                        e.printStackTrace();
                    }
                    return true;
                }
            } else {
                error = new Exception("not su available");
            }
            return false;
        }

        protected void deliverResult(Boolean result) {
            PermissionCallback callback = listener.get();
            if (callback == null) {
                return;
            }
            // Same convention as ComponentTask: the requested grant state on success, the opposite
            // on failure.
            callback.onResult(permission, (result ? granted : !granted), error);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runCommand(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }

    /**
     * Fire-and-forget: the task is not returned, so the caller cannot cancel it.
     */
    public static void setPermission(PackageManager packageManager, PackageDetails packageSetting, PermissionItem permission, boolean grant, PermissionCallback listener) {
        PermissionTask task = new PermissionTask(packageManager, packageSetting, permission, grant, listener);
        task.execute();
    }

    /**
     * Toggles a whole batch to one shared target. For example, with names {a, b} where a is
     * disabled and b is enabled, anyEnabled becomes true and both are disabled. If no name
     * resolves, every entry is null, the target is ENABLED, no command runs, and the listener gets
     * success with an all-null array.
     */
    public static AsyncTask<Void, Void, Boolean> setPackagesByName(PackageManager packageManager, String[] names, PackagesCallback listener) {
        PackageDetails[] ps = new PackageDetails[names.length];
        // True as soon as any one of the packages is enabled; then the whole batch is disabled,
        // otherwise all are enabled.
        boolean anyEnabled = false;
        for (int i = 0; i < ps.length; ++i) {
            try {
                ps[i] = new PackageDetails(packageManager, names[i]);
                if (ps[i].enabled) {
                    anyEnabled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A missing package stays as a null slot rather than being removed, so indices
                // still match names and the task skips it.
                ps[i] = null;
            }
        }

        if (anyEnabled) {
            // The running task is returned so the caller can track or cancel it.
            return changePackagesState(ps, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listener);
        } else {
            return changePackagesState(ps, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, listener);
        }
    }

    public static void forceStop(PackageDetails pkg, CompletionCallback listener) {
        ForceStopTask task = new ForceStopTask(pkg, listener);
        task.execute();
    }

    /**
     * Flips a single package between enabled and COMPONENT_ENABLED_STATE_DISABLED (never
     * disable-user). The same object is updated by PackagesStateTask.deliverResult when the
     * command succeeds.
     */
    public static void setPackageState(PackageDetails pkg, PackagesCallback listener) {
        if (pkg.enabled) {
            changePackagesState(new PackageDetails[]{pkg}, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listener);
        } else {
            changePackagesState(new PackageDetails[]{pkg}, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, listener);
        }
    }

    public static void setComponentEnabled(ListItem componentSetting, boolean enable, ComponentCallback listener) {
        ComponentTask task = new ComponentTask(componentSetting, enable, listener);
        task.execute();
    }

    /**
     * The only entry point that returns its task; execute returns the same instance. The state
     * must be one of the four non-default constants, or runCommand throws on the worker thread.
     */
    public static AsyncTask<Void, Void, Boolean> changePackagesState(PackageDetails[] packages, int state, PackagesCallback listener) {
        PackagesStateTask packagesStateTask = new PackagesStateTask(packages, state, listener);
        return packagesStateTask.execute();
    }

    /**
     * Gives the effective state: an explicit override from PackageManager wins, and otherwise the
     * component's own enabled flag is used. For example, enabled=false with setting ENABLED
     * returns true. DISABLED_UNTIL_USED has no case here and falls through to
     * componentInfo.enabled.
     */
    public static boolean isComponentEnabled(PackageManager packageManager, ComponentInfo componentInfo) {
        int e = packageManager.getComponentEnabledSetting(toComponentName(componentInfo));
        switch (e) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return componentInfo.enabled;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
        }

        return componentInfo.enabled;
    }
}
