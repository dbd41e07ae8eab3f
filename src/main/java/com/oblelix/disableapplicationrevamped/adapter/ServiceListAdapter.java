/*
 * Shows services in one RecyclerView built from two lists, disabled and running, and maps each
 * flat row position back to a heading or to an index in one of the lists. getItemCount,
 * getItemViewType and onBindViewHolder all rely on the same layout rule, so they must change
 * together. Tapping a row opens a confirm dialog. Confirming passes the component to
 * PackageCommands.setComponentEnabled with this adapter as the callback, and onResult then updates
 * the DisabledServiceStore, moves the component between the lists and redraws. The RecyclerView
 * reference held between attach and detach is used only to show a snackbar.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.loader.DisabledServiceStore;
import com.oblelix.disableapplicationrevamped.model.ComponentRef;
import com.oblelix.disableapplicationrevamped.model.ListItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.iamaner.oneclickfreeze.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the disabled services first, then the running ones. When any service is disabled, a
 * heading sits before each group, so with 3 disabled and 2 running the rows are heading, 3,
 * heading, 2 (7 rows). A tap on a disabled service restores it, and a tap on a running one
 * disables it.
 */
public class ServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PackageCommands.ComponentCallback {
    /**
     * Running and disabled rows share one layout and differ only in their click action and their
     * index offset.
     */
    private static final int TYPE_HEADING = 1;
    private static final int TYPE_RUNNING_SERVICE = 2;
    private static final int TYPE_DISABLED_SERVICE = 3;

    private final Activity activity;
    private final List<ComponentRef> runningServices;
    private final List<ComponentRef> disabledServices;
    private RecyclerView recyclerView;
    /**
     * Stays null when Glide.with rejects a destroyed activity; binding then skips icon loading.
     */
    private RequestManager requestManager;

    public ServiceListAdapter(Activity activity, List<ComponentRef> runningServices, List<ComponentRef> disabledServices) {
        this.activity = activity;
        // Copies the caller's list or starts empty, and onResult changes only these copies. 20 and
        // 50 are only initial capacities.
        this.runningServices = runningServices != null ? new ArrayList<>(runningServices) : new ArrayList<>(20);
        this.disabledServices = disabledServices != null ? new ArrayList<>(disabledServices) : new ArrayList<>(50);
        try {
            this.requestManager = Glide.with(activity);
        } catch (IllegalArgumentException e) {
            ViewUtils.logDebug("Attempt to start Glide with destroyed activity");
            e.printStackTrace();
        }
    }

    /**
     * disable is true for running rows and false for disabled ones; the positive button's label
     * and the requested state both follow it.
     */
    private void showConfirmDialog(final ComponentRef component, final boolean disable) {
        new AlertDialog.Builder(activity)
                .setTitle(component.description)
                .setMessage(component.packageName + "\n\n" + component.componentName)
                .setPositiveButton(disable ? R.string.disable : R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requests the opposite of disable as the enabled state. The outcome
                        // arrives later through onResult.
                        PackageCommands.setComponentEnabled(component, !disable, ServiceListAdapter.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.app_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system's details screen for the component's package.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", component.packageName, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Decides the whole layout: headings appear only when this is true.
     */
    private boolean hasDisabledServices() {
        return disabledServices != null && disabledServices.size() > 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        //include running services
        if (runningServices != null)
            count += runningServices.size();

        //Include disabled services as well as the 2 headings
        if (hasDisabledServices())
            count += disabledServices.size() + 2;

        // With no disabled services and 4 running, this gives 4 rows and no headings.
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        //If there are no disabled services, all following items
        //will be running services
        if (!hasDisabledServices())
            return TYPE_RUNNING_SERVICE;

        //First item is always a heading
        if (position == 0)
            return TYPE_HEADING;

        //Heading that follows the disabled services
        if (position == disabledServices.size() + 1)
            return TYPE_HEADING;

        // Covers rows 1 through disabledServices.size(). With 3 disabled, that is rows 1, 2 and 3,
        // and the second heading sits at 4.
        if (position > 0 && position < disabledServices.size() + 1)
            return TYPE_DISABLED_SERVICE;

        // Everything after the second heading, which is positions 5 and up when 3 services are
        // disabled.
        return TYPE_RUNNING_SERVICE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_RUNNING_SERVICE: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_service, parent, false);
                return new ServiceViewHolder(view);
            }
            case TYPE_DISABLED_SERVICE: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_service, parent, false);
                return new ServiceViewHolder(view);
            }
            case TYPE_HEADING: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_title, parent, false);
                return new TitleViewHolder(view);
            }
        }
        // Reached only for a type that getItemViewType never returns.
        throw new IllegalArgumentException("Unknown viewType");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the type from the position, so the offsets below follow the same rule as
        // getItemViewType.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_DISABLED_SERVICE: {
                ServiceViewHolder serviceViewHolder = (ServiceViewHolder) holder;

                //Skip the first heading if disabled services exist
                if (hasDisabledServices()) {
                    // Drops the leading heading, so position 1 maps to disabledServices index 0.
                    position--;
                }

                // After the shift, positions 1 to 3 with 3 disabled read indices 0 to 2.
                final ComponentRef component = disabledServices.get(position);
                serviceViewHolder.packageName.setText(component.description);
                serviceViewHolder.serviceName.setText(component.componentName);
                if (requestManager != null)
                    requestManager.load(component.iconUri).into(serviceViewHolder.appIcon);
                // Tapping a disabled row offers to restore it.
                serviceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirmDialog(component, false);
                    }
                });
                break;
            }
            case TYPE_RUNNING_SERVICE: {
                ServiceViewHolder serviceViewHolder = (ServiceViewHolder) holder;

                // Remove disabled services and 2 headings
                if (hasDisabledServices()) {
                    // Skips both headings and every disabled row: with 3 disabled, position 5 maps
                    // to runningServices index 0.
                    position -= 2;
                    position -= disabledServices.size();
                }

                final ComponentRef component = runningServices.get(position);
                serviceViewHolder.packageName.setText(component.description);
                serviceViewHolder.serviceName.setText(component.componentName);
                if (requestManager != null)
                    requestManager.load(component.iconUri).into(serviceViewHolder.appIcon);
                // Tapping a running row offers to disable it.
                serviceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirmDialog(component, true);
                    }
                });
                break;
            }
            // There are only two headings: the one at 0 titles the disabled group, and the other
            // titles the running group.
            case TYPE_HEADING: {
                ((TitleViewHolder) holder).titleText.setText(position == 0 ? R.string.disabled_services : R.string.running_services);
                break;
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept so onResult has a view to anchor its snackbar; onDetachedFromRecyclerView clears
        // it.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onResult(ListItem item, boolean enabled, Exception e) {
        // A failed change leaves the lists, the store and the display as they were.
        if (e == null) {
            ComponentRef component = (ComponentRef) item;
            // showConfirmDialog passes !disable as the enabled state, so an enabled component was
            // restored.
            if (enabled) {
                // Updates the store before changing the shown list. List.remove finds the
                // component with equals.
                new DisabledServiceStore(activity).removeService(component);
                disabledServices.remove(component);
                if (recyclerView != null) {
                    ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.service_restored));
                }
            } else {
                new DisabledServiceStore(activity).addService(component);
                // Appended, so a newly disabled service appears at the end of the disabled group.
                disabledServices.add(component);
                runningServices.remove(component);
                if (recyclerView != null) {
                    ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.service_disabled));
                }
            }
            // A full refresh is needed because headings can appear or vanish. Disabling one of 2
            // running services when none are disabled turns 2 rows into 4 (heading, 1, heading, 1)
            // and shifts every position.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Used by both service row types.
     */
    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView appIcon;
        private final TextView serviceName;
        private final TextView packageName;

        ServiceViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.listitem_service_app_icon);
            serviceName = itemView.findViewById(R.id.listitem_service_service_name);
            packageName = itemView.findViewById(R.id.listitem_service_package_name);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;

        TitleViewHolder(View itemView) {
            super(itemView);
            // The title layout's root view is itself the TextView.
            titleText = (TextView) itemView;
        }
    }
}
