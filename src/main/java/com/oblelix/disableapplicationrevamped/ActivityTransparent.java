/*
 * Toggles the packages stored for one home screen widget from an activity with no screen of its
 * own, then closes. onCreate reads the widget id, loads that widget's package names and asks for
 * notification permission on newer Android. It then registers as a service listener and passes the
 * names to PackageCommands. The result returns through onToggleResult, and a failure moves to
 * handlePermissions, which retries through PackageStateChanger or shows a permission dialog that
 * finishes the activity when it closes.
 */
package com.oblelix.disableapplicationrevamped;

import service.ServiceConnector;

import tools.PackageStateChanger;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.control.RootChecker;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.util.PermissionUtils;
import com.iamaner.oneclickfreeze.R;

public class ActivityTransparent extends AppCompatActivity implements ServiceConnector.Listener {

    /**
     * Built as a field so its launcher is registered before onCreate, while the activity still
     * allows it.
     */
    private final PermissionUtils permissionUtils = new PermissionUtils(this, null);
    /**
     * Assigned in onCreate before the toggle starts, so handlePermissions can use it inside the
     * toggle callback.
     */
    private RootChecker permissionChecker;

    /**
     * The result and state arguments are ignored. A null exception counts as success, and any
     * exception retries with the same package names.
     */
    private void onToggleResult(String[] packages, PackageDetails[] result, int state, Exception e) {
        if(e == null) onSuccess();
        else handlePermissions(packages);
    }
    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }
    private void finishOnCancel(DialogInterface dialog) {
        finish();
    }

    private void onSuccess() {
        ViewUtils.showToast(this, getString(R.string.packages_toggled));
        WidgetProvider.updateAllWidgets(this);
        finish();
    }

    /**
     * NEW_TASK is needed when the context is not an activity. NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep this activity out of the back stack and the recents list. The widget id is what lets
     * onCreate look up the packages.
     */
    public static void launch(Context context, int id) {
        Intent intent = new Intent(context, ActivityTransparent.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        context.startActivity(intent);
    }

    private void handlePermissions(String[] packages) {
        if(permissionChecker.hasPermission()) {
            // A status of 0 toggles directly, and -2 shows the permission dialog. Other values
            // take neither branch.
            switch (PackageStateChanger.getAccessStatus(0)) {
                case 0 -> {
                    Throwable throwable = PackageStateChanger.toggle(this, packages);
                    if(throwable == null) onSuccess();
                    else {
                        throwable.printStackTrace();
                        ViewUtils.showToast(this, getString(R.string.toggle_failed));
                        finish();
                    }
                }
                case -2 -> ViewUtils.showPermissionDialog(this, this::finishOnDismiss);
            }
        } else {
            ViewUtils.showPermissionDialog(this, this::finishOnCancel);
        }
    }

    @Override
    public void onResult(int error, int deviceAdminStatus) {
        // A deviceAdminStatus of 0 selects the device-admin message, and any other value selects
        // the generic service error. The error argument is not read.
        ViewUtils.showToast(this, getString(deviceAdminStatus == 0 ? R.string.device_admin_missing : R.string.service_error));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of -1 marks a launch that carried no widget id.
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if(id == -1) {
            Toast.makeText(this, "This activity has to be launched from a home screen widget",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String[] packages = WidgetProvider.loadPackages(this, id);
        // A widget with no stored packages has nothing to toggle, so the screen closes.
        if(packages == null) {
            finish();
            return;
        }
        // Passing null as the runnable means nothing extra runs after the permission is granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionUtils.request(PermissionUtils.NOTIFICATION_PERMISSIONS, null);
        permissionChecker = Application.getPermissionChecker();
        // Registering before the toggle starts lets service errors raised during it reach
        // onResult.
        ServiceConnector.addListener(this);
        PackageCommands.setPackagesByName(getPackageManager(), packages,
                (result, state, e) -> onToggleResult(packages, result, state, e));
    }
}
