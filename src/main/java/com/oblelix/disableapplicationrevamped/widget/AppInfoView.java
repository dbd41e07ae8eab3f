package com.oblelix.disableapplicationrevamped.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.WidgetProvider;
import com.oblelix.disableapplicationrevamped.adapter.InfoAdapter;
import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.bumptech.glide.Glide;
import com.iamaner.oneclickfreeze.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and binds the app detail screen for one package and reports the results of disable/enable
 * and force-stop through snackbars.
 */
public class AppInfoView implements PackageCommands.CompletionCallback, PackageCommands.PackagesCallback {

    /**
     * Indexed by enabledState; slot 0 is a placeholder because state 0 is labelled from the
     * enabled flag in updateButtons instead.
     */
    private static final int[] STATE_LABELS = {0,
            R.string.app_state_enabled,
            R.string.app_state_disabled,
            R.string.app_state_disabled_user,
            R.string.app_state_disabled_until_used
    };
    private final RecyclerView technicalList;
    private final PackageDetails app;
    private final int enabledColor;
    private final int disabledColor;
    private final ImageView icon;
    private final Button disableButton;
    private final Button forceStopButton;
    private final TextView statusText;

    private CoordinatorLayout snackbarParent;
    private final Context context;
    public final View view;

    /**
     * The constructor reads the installer name with a deprecated PackageManager call, which this
     * suppression covers.
     */
    @SuppressWarnings("deprecation")

    public AppInfoView(Context context, ViewGroup container, CoordinatorLayout snackbarParent, PackageDetails app) {
        this.context = context;
        this.snackbarParent = snackbarParent;
        enabledColor = ContextCompat.getColor(context, R.color.activated_icon);
        disabledColor = ContextCompat.getColor(context, R.color.deactivated_icon);
        this.app = app;
        view = LayoutInflater.from(context).inflate(R.layout.fragment_app_info, container, false);
        icon = view.findViewById(R.id.fragment_app_info_app_icon);
        TextView appName = view.findViewById(R.id.fragment_app_info_app_name);
        TextView packageName = view.findViewById(R.id.fragment_app_info_package_name);
        TextView packageVersion = view.findViewById(R.id.fragment_app_info_package_version);
        appName.setText(app.appLabel);
        packageName.setText(app.packageName);
        packageVersion.setText(app.versionName);
        TextView systemAppSign = view.findViewById(R.id.fragment_app_info_system_app_text);
        statusText = view.findViewById(R.id.fragment_app_info_app_status_text);
        int appTypeLabel;
        if (app.systemApp) {
            appTypeLabel = R.string.system_app;
            ViewUtils.tintDrawable(systemAppSign.getCompoundDrawablesRelative()[0], enabledColor);
        } else {
            appTypeLabel = R.string.user_app;
            ViewUtils.tintDrawable(systemAppSign.getCompoundDrawablesRelative()[0], disabledColor);
        }
        systemAppSign.setText(appTypeLabel);
        disableButton = view.findViewById(R.id.fragment_app_info_disable_button);
        forceStopButton = view.findViewById(R.id.fragment_app_info_force_stop_button);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageCommands.setPackageState(AppInfoView.this.app, AppInfoView.this);
                // The button stays disabled until onResult arrives, so a second state change
                // cannot start while the first is still running.
                disableButton.setEnabled(false);
            }
        });
        forceStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageCommands.forceStop(AppInfoView.this.app, AppInfoView.this);
            }
        });
        updateButtons();
        List<Pair<String, String>> appInfo = new ArrayList<>();
        appInfo.add(new Pair<>(context.getString(R.string.app_info_date_installed), app.getInstallDate()));
        appInfo.add(new Pair<>(context.getString(R.string.app_info_apk_path), app.applicationInfo.sourceDir));
        // The native library row is omitted when the path is null or empty.
        if (!TextUtils.isEmpty(app.applicationInfo.nativeLibraryDir))
            appInfo.add(new Pair<>(context.getString(R.string.app_info_native_libs_path), app.applicationInfo.nativeLibraryDir));
        appInfo.add(new Pair<>(context.getString(R.string.app_info_data_path), app.applicationInfo.dataDir));
        appInfo.add(new Pair<>(context.getString(R.string.app_info_target_sdk), String.valueOf(app.applicationInfo.targetSdkVersion)));
        // An unknown package name makes the installer lookup throw; the row is then skipped and
        // the rest of the list still builds.
        try {
            String installerPkgName = context.getPackageManager().getInstallerPackageName(app.packageName);
            appInfo.add(new Pair<>(context.getString(R.string.app_info_installer_package_name), installerPkgName));
        } catch (IllegalArgumentException e) {
            ViewUtils.logDebug("IllegalArgumentException when getting installer package name:" + e.getMessage());
            e.printStackTrace();
        }
        appInfo.add(new Pair<>(context.getString(R.string.app_info_process_name), app.applicationInfo.processName));

        RecyclerView list = view.findViewById(R.id.fragment_app_info_info_list);
        // Nested scrolling is turned off so these lists scroll together with their parent rather
        // than on their own.
        list.setHasFixedSize(true);
        list.setNestedScrollingEnabled(false);
        list.setAdapter(new InfoAdapter(appInfo));

        technicalList = view.findViewById(R.id.fragment_app_info_technical_list);
        technicalList.setHasFixedSize(true);
        technicalList.setNestedScrollingEnabled(false);
    }

    /**
     * Built on request rather than in the constructor; features and permissions text come from the
     * package details.
     */
    public void refreshTechnicalInfo() {
        if (technicalList != null) {
            List<Pair<String, String>> technicalInfo = new ArrayList<>();
            technicalInfo.add(new Pair<>(technicalList.getContext().getString(R.string.app_info_uid), String.valueOf(app.applicationInfo.uid)));
            technicalInfo.add(new Pair<>(technicalList.getContext().getString(R.string.app_info_feature_requests), app.getFeaturesText()));
            technicalInfo.add(new Pair<>(technicalList.getContext().getString(R.string.app_info_permission_requests), app.getPermissionsText()));

            technicalList.setAdapter(new InfoAdapter(technicalInfo));
        }
    }

    public void loadIcon(Uri uri) {
        Glide.with(context)
                .load(uri)
                .into(icon);
    }

    @Override
    public void onComplete(Exception error) {
        if (error != null) {
            ViewUtils.showLongSnackbar(snackbarParent, view.getContext().getString(R.string.app_error_could_not_force_stop));
            ViewUtils.logDebug("Package force stop failed: " + error.getMessage());
        } else {
            forceStopButton.setEnabled(false);
            ViewUtils.showLongSnackbar(snackbarParent, view.getContext().getString(R.string.app_text_force_stop_success));
        }
    }

    @Override
    public void onResult(PackageDetails[] details, int state, Exception error) {
        disableButton.setEnabled(true);
        if (error != null) {
            ViewUtils.showLongSnackbar(snackbarParent, view.getContext().getString(R.string.app_error_could_not_change_state));
            ViewUtils.logDebug("Package setting change failed: " + error.getMessage());
        } else {
            ViewUtils.showLongSnackbar(snackbarParent, view.getContext().getString(R.string.app_text_change_state_success));
            WidgetProvider.updateAllWidgets(view.getContext());
        }
    }

    /**
     * Relabels the button to the opposite action and tints the status icon; both branches tint the
     * same statusText drawable and differ only in colour.
     */
    public void updateButtons() {
        Drawable statusIcon;
        int tintColor;
        if (app.enabled) {
            disableButton.setText(R.string.app_action_disable);
            statusIcon = statusText.getCompoundDrawablesRelative()[0];
            tintColor = disabledColor;
        } else {
            disableButton.setText(R.string.app_action_enable);
            statusIcon = statusText.getCompoundDrawablesRelative()[0];
            tintColor = enabledColor;
        }
        ViewUtils.tintDrawable(statusIcon, tintColor);
        // Nonzero states index STATE_LABELS directly, so enabledState must stay in the range 1 to
        // 4.
        statusText.setText(app.enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ?
                (app.enabled ? R.string.app_enabled : R.string.app_disabled)
                : STATE_LABELS[app.enabledState]);
    }
}
