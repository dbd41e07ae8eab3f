/*
 * Shows the installed-app list in a RecyclerView: each PackageDetails becomes a row with label,
 * package, version and three icons loaded through Glide, and taps and selection changes go to a
 * PackageActionListener. The receiver callbacks keep rows in step with the shared items list, with
 * a single-row notify when there is no query and by rerunning the filter when there is one.
 * Filtering maps visible rows to indexes in items through filteredPositions, which AppFilter
 * builds off the main thread and publishes only while it is still the latest filter. A long press
 * starts selection mode, in which plain taps toggle selection instead of opening the app.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.PackageChangeReceiver;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.widget.FastScrollRecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.iamaner.oneclickfreeze.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter implements PackageChangeReceiver.PackageChangeListener, FastScrollRecyclerView.SectionTextProvider {
	private final PackageActionListener listener;
	private final List<PackageDetails> selectedApps;
	private final Drawable nonSystemIcon;
	private final Drawable systemIcon;
	private final Drawable enabledIcon;
	private final Drawable disabledIcon;
	private final int selectedColor;
	private List<PackageDetails> items;
	private RequestManager glideManager;
	private PackageDetails currentApp;
	/**
	 * Index into items for each visible row, in list order; null means no filter, so row n shows
	 * items[n].
	 */
	private List<Integer> filteredPositions;
	/**
	 * The only filter allowed to publish; replacing or clearing it makes any earlier filter that
	 * is still running drop its results.
	 */
	private AppFilter latestFilter;
	private String query;
	/**
	 * True while at least one app is selected; bindRow's click listener reads it to decide between
	 * selecting and opening.
	 */
	private boolean selectionMode = false;

	public AppListAdapter(Activity activity, PackageActionListener listener, List<PackageDetails> mItems) {
		this.listener = listener;
		items = new ArrayList<>();
		selectedApps = new ArrayList<>();
		nonSystemIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_non_system);
		systemIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_system);
		enabledIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_enabled);
		disabledIcon = ContextCompat.getDrawable(activity, R.drawable.ic_app_disabled);
		selectedColor = ContextCompat.getColor(activity, R.color.listitem_selected_item_background);
		// items is the caller's list, the shared cache, so apps the receiver adds to it or
		// replaces in it reach this adapter.
		items = mItems;
		// Glide.with throws for a destroyed activity; glideManager then stays null and rows are
		// bound without icons.
		try {
			glideManager = Glide.with(activity);
		} catch (IllegalArgumentException e) {
			ViewUtils.logDebug("Attempt to start Glide with destroyed activity");
			e.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createAppViewHolder(parent, viewType);
	}

	public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
		return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_app, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRow((AppViewHolder) holder, position);
	}

	public void bindRow(final AppViewHolder holder, int position) {
		final PackageDetails app;
		// Row position to item: with filteredPositions [2, 5], row 1 shows items[5].
		if (filteredPositions == null) {
			app = items.get(position);
		} else {
			app = items.get(filteredPositions.get(position));
		}
		holder.nameView.setText(app.appLabel);
		holder.packageView.setText(app.packageName);
		holder.versionView.setText(app.versionName);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In selection mode a tap toggles the app, and removing the last selected app ends
				// selection mode; the row is rebound so its background follows.
				if (selectionMode) {
					if (selectedApps.contains(app)) {
						selectedApps.remove(app);
					} else {
						selectedApps.add(app);
					}
					listener.onSelectionChanged(selectedApps);
					selectionMode = selectedApps.size() > 0;
					notifyItemChanged(holder.getAdapterPosition());
				} else {
					listener.onPackageClicked(app);
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press toggles selection in either mode, so the first long press is what
				// turns selection mode on.
				if (selectedApps.contains(app)) {
					selectedApps.remove(app);
				} else {
					selectedApps.add(app);
				}
				selectionMode = selectedApps.size() > 0;
				listener.onSelectionChanged(selectedApps);
				notifyItemChanged(holder.getAdapterPosition());
				return true;
			}
		});
		if (glideManager != null) {
			// load application icon using glide
			glideManager.load(app.iconUri)
					.into(holder.iconView);
			glideManager.load(app.systemApp ? systemIcon : nonSystemIcon)
					.into(holder.systemView);
			glideManager.load(app.enabled ? enabledIcon : disabledIcon)
					.into(holder.enabledView);
		}
		// A recycled view keeps the previous row's background, so the unselected case has to clear
		// it.
		if (selectedApps.contains(app)) {
			holder.itemView.setBackgroundColor(selectedColor);
		} else {
			holder.itemView.setBackground(null);
		}
	}

	@Override
	public void onPackageAdded(PackageDetails app) {
		// The receiver has already put the app into items; an app that is not there is ignored.
		int index = items.indexOf(app);
		if (index != -1) {
			if (TextUtils.isEmpty(query)) {
				notifyItemInserted(index);
			} else {
				filter(query);
			}
		}
	}

	@Override
	public void onPackageRemoved(String packageName) {
		// Only the first app with that package name is removed, and the loop stops right after, so
		// the cached size is never used past the removal.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (items.get(i).packageName.equals(packageName)) {
				items.remove(i);
				if (TextUtils.isEmpty(query)) {
					notifyItemRemoved(i);
				} else {
					filter(query);
				}
				break;
			}
		}
	}

	@Override
	public void onPackageChanged(PackageDetails app) {
		int index = items.indexOf(app);
		if (index != -1) {
			if (TextUtils.isEmpty(query)) {
				notifyItemChanged(index);
			} else {
				filter(query);
			}
		}
	}

	@Override
	public int getItemCount() {
		if (items == null) {
			return 0;
		}
		// Without a filter every item is a row; with one, only the matched indexes are.
		return filteredPositions == null ? items.size() : filteredPositions.size();
	}

	/**
	 * A null or empty query clears the filter at once. Otherwise filteredPositions is replaced
	 * later, when the filter publishes its results; only the latest query's filter publishes, and
	 * it reads a copy of items taken here. The query is kept either way so package changes can
	 * reapply it.
	 */
	public void filter(String query) {
		if (TextUtils.isEmpty(query)) {
			latestFilter = null;
			filteredPositions = null;
			notifyDataSetChanged();
		} else {
			latestFilter = new AppFilter(this, new ArrayList<>(items));
			latestFilter.filter(query);
		}
		this.query = query;
	}

	/**
	 * Returns the adapter's own list, so later toggles show up in it.
	 */
	public List<PackageDetails> getSelectedApps() {
		return selectedApps;
	}

	public void clearSelection() {
		selectedApps.clear();
		selectionMode = false;
		notifyDataSetChanged();
		listener.onSelectionChanged(selectedApps);
	}

	@Override
	public String getSectionText(int position) {
		if (items == null) {
			return "";
		}
		if (filteredPositions == null) {
			currentApp = items.get(position);
		} else {
			currentApp = items.get(filteredPositions.get(position));
		}
		// The fast scroller's section text is the label's first character upper-cased, e.g. "maps"
		// gives "M"; an empty label gives a single space.
		return TextUtils.isEmpty(currentApp.appLabel) ? " " : currentApp.appLabel.substring(0, 1).toUpperCase();
	}

	/**
	 * The mode travels as its decimal string, which AppFilter reads back as a number: 0 shows all,
	 * 1 system apps, 2 enabled non-system apps, 3 disabled apps.
	 */
	public void setFilterMode(int mode) {
		filter(Integer.toString(mode));
	}

	/**
	 * The selected set is handed over as the adapter's own list, the same one getSelectedApps
	 * returns.
	 */
	public interface PackageActionListener {
		void onPackageClicked(PackageDetails app);

		void onSelectionChanged(List<PackageDetails> selected);
	}

	private static class AppFilter extends Filter {
		private final WeakReference<AppListAdapter> adapterRef;
		/**
		 * Snapshot of items taken when the query was issued, read by performFiltering on the
		 * Filter's worker thread.
		 */
		private final List<PackageDetails> items;
		/**
		 * Snapshot indexes that pass the filter; null stands for showing every app.
		 */
		private List<Integer> matches;

		private AppFilter(AppListAdapter adapter, List<PackageDetails> items) {
			adapterRef = new WeakReference<>(adapter);
			this.items = items;
			matches = new ArrayList<>(items.size());
		}

		private boolean isNumeric(String value) {
			try {
				Integer.valueOf(value);
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			PackageDetails item;
			// a numeric constraint selects a filter mode, anything else is a text search
			int filterMode = isNumeric(constraint.toString()) ? Integer.parseInt(constraint.toString()) : -1;
			FilterResults results = new FilterResults();
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				// Any query that parses as an integer other than 0 to 3, such as "7", reaches the
				// default branch and is searched for as text.
				switch (filterMode) {
					case 1:
						if (!item.systemApp) continue;
						break;
					case 2:
						if (item.systemApp || !item.enabled) continue;
						break;
					case 3:
						if (item.enabled) continue;
						break;
					case 0:
						// Mode 0 returns at the first item with matches set to null, which
						// publishResults turns into an unfiltered list.
						matches = null;
						return results;
					default:
						// Case-insensitive substring match on label or package name: "MAP" matches
						// the label "Maps".
						String lowerConstraint = constraint.toString().toLowerCase();
						if (item.appLabel.toLowerCase().contains(lowerConstraint) || item.packageName.toLowerCase().contains(lowerConstraint)) {
							break;
						}
						continue;
				}
				matches.add(i);
			}
			// The FilterResults object stays empty; the matches reach publishResults through the
			// matches field instead.
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			AppListAdapter adapter = adapterRef.get();
			// If the adapter has been collected or a later query replaced this one, the results are
			// dropped.
			if (adapter != null && adapter.latestFilter == this) {
				// publishResults runs on the main thread, so filteredPositions is only swapped
				// there, followed by a full rebind.
				adapter.filteredPositions = matches;
				adapter.notifyDataSetChanged();
			}
		}
	}

	static final class AppViewHolder extends RecyclerView.ViewHolder {
		private final ImageView iconView;
		private final TextView nameView;
		private final TextView packageView;
		private final TextView versionView;
		private final ImageView systemView;
		private final ImageView enabledView;

		AppViewHolder(View itemView) {
			super(itemView);
			iconView = itemView.findViewById(R.id.listitem_app_app_icon);
			nameView = itemView.findViewById(R.id.listitem_app_app_name);
			packageView = itemView.findViewById(R.id.listitem_app_package_name);
			versionView = itemView.findViewById(R.id.listitem_app_package_version);
			systemView = itemView.findViewById(R.id.listitem_app_system_app);
			enabledView = itemView.findViewById(R.id.listitem_app_app_enabled);
		}
	}
}
