/*
 * Binds a list of PackageDetails to rows that show the label, package name, icon, and system and
 * enabled badges, and lets the user select rows by tapping them. Each tap flips that row's entry
 * in a position-keyed SparseArray, reports the new count to the SelectionListener, and asks
 * RecyclerView to rebind the row so its background and click handler reflect the new state.
 * getSelectedPackages turns the selection into an array of package names, and getSectionText gives
 * the fast scroller a one-letter label for each row.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.widget.FastScrollRecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.iamaner.oneclickfreeze.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat list of apps. Selections are kept by adapter position, so setApps keeps a copy of
 * the list: package changes to the shared cache do not move the rows under the selection.
 */
public class AppListAdapter2 extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionTextProvider {

    /**
     * Maps adapter position to package name. A key is present only while that row is selected, so
     * size() is the selection count.
     */
    private final SparseArray<String> selectedPackages;
    private final SelectionListener listener;
    private final int selectedColor;
    private final RequestManager glideManager;
    /**
     * Resolved once in the constructor and shared by every row; binding picks one drawable from
     * each pair per app.
     */
    private final Drawable nonSystemIcon, systemIcon, enabledIcon, disabledIcon;
    /**
     * Null after setApps(null); getItemCount and getSectionText check for that case.
     */
    private List<PackageDetails> apps;

    public AppListAdapter2(Activity activity, SelectionListener listener) {
        this.listener = listener;

        this.apps = new ArrayList<>();
        this.selectedPackages = new SparseArray<>();
        nonSystemIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_non_system);
        systemIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_system);
        enabledIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_enabled);
        disabledIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_disabled);
        selectedColor = ContextCompat.getColor(activity, R.color.listitem_selected_item_background);
        // Tied to the activity, so the icon and badge loads made while binding follow its
        // lifecycle.
        glideManager = Glide.with(activity);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty view instead of failing.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createAppViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindAppViewHolder((AppViewHolder) viewHolder, position);
    }

    public void bindAppViewHolder(final AppViewHolder holder, int position) {
        final PackageDetails app = apps.get(position);
        // Read once per bind. The click listener below captures this value, so it stays correct
        // only because every toggle rebinds the row.
        final boolean isSelected = selectedPackages.get(holder.getAdapterPosition()) != null;

        holder.appName.setText(app.appLabel);
        holder.packageName.setText(app.packageName);
        //Set item selection color
        if (isSelected)
            holder.itemView.setBackgroundColor(selectedColor);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the captured state: a selected row is deleted from the map, and an
                // unselected one is added under its current position.
                if (isSelected)
                    selectedPackages.delete(holder.getAdapterPosition());
                else
                    selectedPackages.put(holder.getAdapterPosition(), app.packageName);
                // Reports the count after the change, so the first tap on an empty selection
                // reports 1.
                listener.onSelectionCountChanged(selectedPackages.size());
                // Rebinding refreshes the background and replaces this listener with one that
                // captures the new state; without it a second tap would repeat the same toggle.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        //Set app icon
        glideManager.load(app.iconUri).into(holder.appIcon);

        //Set badges
        glideManager.load(app.systemApp ? systemIcon : nonSystemIcon).into(holder.systemBadge);
        glideManager.load(app.enabled ? enabledIcon : disabledIcon).into(holder.enabledBadge);
    }

    public void setApps(List<PackageDetails> apps) {
        this.apps = apps != null ? new ArrayList<>(apps) : null;
        // Rebinds every row because the whole list may differ; the selection map is left unchanged
        // and still holds the earlier positions.
        notifyDataSetChanged();
    }

    public AppViewHolder createAppViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_app_widget, viewGroup, false);
        return new AppViewHolder(view);
    }

    /**
     * SparseArray keeps its keys sorted, so names come out in ascending position order: with rows
     * 4 and 1 selected, the result is the name at 1, then the name at 4. An empty selection gives
     * an empty array.
     */
    public String[] getSelectedPackages() {
        int len = selectedPackages.size();
        String[] packages = new String[len];
        for (int i = 0; i < len; i++) {
            int key = selectedPackages.keyAt(i);
            packages[i] = selectedPackages.get(key);
        }
        return packages;
    }

    @Override
    public String getSectionText(int position) {
        if (apps == null)
            return "";

        // First letter of the label, uppercased, so "maps" gives "M".
        return apps.get(position).appLabel.substring(0, 1).toUpperCase();
    }

    /**
     * Called with the new selection size after every tap.
     */
    public interface SelectionListener {
        void onSelectionCountChanged(int newCount);
    }

    /**
     * Looks up the row's views once, so each bind only sets their content.
     */
    final static class AppViewHolder extends RecyclerView.ViewHolder {
        private final ImageView appIcon;
        private final TextView appName;
        private final TextView packageName;
        private final ImageView systemBadge;
        private final ImageView enabledBadge;

        AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.listitem_app_app_icon);
            appName = itemView.findViewById(R.id.listitem_app_app_name);
            packageName = itemView.findViewById(R.id.listitem_app_package_name);
            systemBadge = itemView.findViewById(R.id.listitem_app_system_app);
            enabledBadge = itemView.findViewById(R.id.listitem_app_app_enabled);
        }
    }
}
