package com.oblelix.disableapplicationrevamped.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;

/**
 * Class to manage permissions requests
 */
public class PermissionUtils implements DefaultLifecycleObserver {

    public static final String[] NOTIFICATION_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};

    private final AppCompatActivity activity;
    private final ActivityResultRegistry registry;
    private ActivityResultLauncher<String[]> launcher;
    //Permission result callback
    private final PermissionCallback callback;
    //What to run on full permission grant
    private Runnable onGranted;
    public PermissionUtils(AppCompatActivity activity, PermissionCallback permissionCallback) {
        this.activity = activity;
        registry = activity.getActivityResultRegistry();
        callback = permissionCallback;
        activity.getLifecycle().addObserver(this);
        // The key is fixed, so each PermissionUtils in the same registry shares "multiple_perms".
        launcher = registry.register("multiple_perms", activity, new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> handleResults(permissions));
    }

    private void handleResults(Map<String, Boolean> results) {
        // One refusal is enough to report denial; onGranted does not run in that case.
        for(boolean bool : results.values()) {
            if(!bool) {
                if(callback != null) callback.onDenied();
                return;
            }
        }
        // onGranted runs before onAllGranted, and it also runs if the result map is empty.
        if(onGranted != null) onGranted.run();
        if(callback != null) callback.onAllGranted();
    }

    //Checks whether every given permission is granted
    public static boolean hasPermissions(Context context, String[] permissions) {
        for(String s : permissions) {
            // Fails on the first permission that is not granted; an empty array returns true.
            if(androidx.core.content.ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * The launcher is registered in the constructor, so a request made in the activity's onCreate
     * finds it.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    /**
     * Requests the permissions, running the callback once all are granted
     * @param permissions Permissions to request
     * @param runnable Callback
     */
    public void request(String[] permissions, Runnable runnable) {
        // Overwrites any pending runnable, so only the latest request's runnable runs when the
        // result arrives.
        onGranted = runnable;
        if(hasPermissions(activity, permissions)) {
            if(onGranted != null) onGranted.run();
            onGranted = null;
        } else launcher.launch(permissions);
    }

    public interface PermissionCallback {
        void onDenied();
        void onAllGranted();
    }
}
