package root.shell.core;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the root shell library and the rooted device it runs on, neither of which can be
 * had here. It runs the few commands the app sends in this process, through the PackageManager and
 * ActivityManager of the Android system that hosts the app, so the app reads each change back as
 * it would on a device, and enabled state changes send the system's package change broadcast. A
 * command it does not know, or one that fails, gives null, as a shell that failed does. The device
 * counts as rooted unless the system property root.available is "false".
 */
public class Shell {

    public static List<String> run(String shell, String[] commands, String[] environment, boolean wantStderr) {
        if ("su".equals(shell) && !SuperUser.isAvailable()) return null;
        List<String> output = new ArrayList<>();
        for (String command : commands) {
            List<String> lines = runCommand(command.trim());
            if (lines == null) return null;
            output.addAll(lines);
        }
        return output;
    }

    public static class SuperUser {

        public static boolean isAvailable() {
            return !"false".equals(System.getProperty("root.available"));
        }

        public static List<String> run(String command) {
            return Shell.run("su", new String[]{command}, null, false);
        }
    }

    private static List<String> runCommand(String command) {
        Context context = ActivityThread.currentApplication();
        String[] pipe = command.split("\\|");
        String[] args = words(pipe[0]);
        try {
            List<String> lines;
            if (args.length == 3 && args[0].equals("pm")) {
                lines = packageCommand(context, args[1], args[2]);
            } else if (args.length == 4 && args[0].equals("pm") && (args[1].equals("grant") || args[1].equals("revoke"))) {
                lines = permissionCommand(context.getPackageManager(), args[1].equals("grant"), args[2], args[3]);
            } else if (args.length == 3 && args[0].equals("am") && args[1].equals("force-stop")) {
                context.getPackageManager().getPackageInfo(args[2], 0);
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(args[2]);
                lines = new ArrayList<>();
            } else if (Arrays.asList(args).equals(Arrays.asList("dumpsys", "activity", "services"))) {
                lines = runningServices(context);
            } else {
                return null;
            }
            // Only "grep <text>" is known after a pipe: it keeps the lines that hold the text.
            for (int i = 1; i < pipe.length; i++) {
                String[] filter = pipe[i].trim().split("\\s+");
                if (filter.length != 2 || !filter[0].equals("grep")) return null;
                List<String> kept = new ArrayList<>();
                for (String line : lines) if (line.contains(filter[1])) kept.add(line);
                lines = kept;
            }
            return lines;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Splits a command into words as sh does for the forms the app sends: text in single quotes
     * stays as it is, and outside them $NAME expands to the empty value of an unset variable.
     */
    private static String[] words(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                if (end < 0) throw new IllegalArgumentException("Unterminated quote");
                word.append(text, i + 1, end);
                i = end;
            } else if (c == '$' && i + 1 < text.length() && isNameChar(text.charAt(i + 1))) {
                while (i + 1 < text.length() && isNameChar(text.charAt(i + 1))) i++;
            } else {
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words.toArray(new String[0]);
    }

    private static boolean isNameChar(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }

    /**
     * pm enable|disable|disable-user|disable-until-used, for a package or a package/class
     * component.
     */
    private static List<String> packageCommand(Context context, String verb, String target)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String[] verbs = {"default", "enable", "disable", "disable-user", "disable-until-used"};
        int state = Arrays.asList(verbs).indexOf(verb);
        if (state <= 0) return null;
        List<String> lines = new ArrayList<>();
        if (target.contains("/")) {
            ComponentName component = ComponentName.unflattenFromString(target);
            if (component == null || state > 2) return null;
            pm.getPackageInfo(component.getPackageName(), PackageManager.MATCH_DISABLED_COMPONENTS);
            pm.setComponentEnabledSetting(component, state, 0);
            lines.add("Component {" + component.flattenToShortString() + "} new state: "
                    + verbs[pm.getComponentEnabledSetting(component)]);
        } else {
            pm.getPackageInfo(target, PackageManager.MATCH_DISABLED_COMPONENTS);
            pm.setApplicationEnabledSetting(target, state, 0);
            lines.add("Package " + target + " new state: " + verbs[pm.getApplicationEnabledSetting(target)]);
        }
        // The system tells the apps of the change, as a device does after pm changes a state.
        String packageName = target.split("/")[0];
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", packageName, null)));
        return lines;
    }

    private static List<String> permissionCommand(PackageManager pm, boolean grant, String packageName, String permission)
            throws PackageManager.NameNotFoundException {
        pm.getPackageInfo(packageName, 0);
        if (grant) pm.grantRuntimePermission(packageName, permission, Process.myUserHandle());
        else pm.revokeRuntimePermission(packageName, permission, Process.myUserHandle());
        return new ArrayList<>();
    }

    private static List<String> runningServices(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> lines = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            lines.add("  * ServiceRecord{" + Integer.toHexString(System.identityHashCode(info)) + " u0 "
                    + info.service.flattenToShortString() + "}");
        }
        return lines;
    }
}
