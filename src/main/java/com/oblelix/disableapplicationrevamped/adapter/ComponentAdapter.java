/*
 * Lists one kind of an app's components, chosen by a PackageManager GET_* flag, with a switch per
 * row and, for activities, a launch button. Flipping a switch first asks the ToggleGate; if
 * allowed, the change goes to PackageCommands and the switch stays disabled until a result
 * callback stores the new state, rebinds all rows and shows a snackbar. If refused, the switch is
 * silently flipped back. The RecyclerView saved on attach supplies the context for permission
 * changes and the view for snackbars.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.model.ActivityItem;
import com.oblelix.disableapplicationrevamped.model.ListItem;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.model.PermissionItem;
import com.iamaner.oneclickfreeze.R;

public class ComponentAdapter extends RecyclerView.Adapter implements PackageCommands.ComponentCallback
		, PackageCommands.PermissionCallback {
	private final int componentType;
	private final ListItem[] components;
	private final PackageDetails app;
	private final ToggleGate toggleGate;
	private RecyclerView recyclerView;

	public ComponentAdapter(ToggleGate gate, PackageDetails app, int componentType) {
		toggleGate = gate;
		this.app = app;
		components = app.getComponents(componentType);
		this.componentType = componentType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createComponentViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindComponent((ComponentViewHolder) holder, position);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	public int getItemCount() {
		return components.length;
	}

	public void bindComponent(final ComponentViewHolder holder, int position) {
		final ListItem component = components[position];
		holder.labelView.setText(component.getLabel());
		String componentName = component.getName().toString();
		// A name inside the app's package is shortened: with package "com.example.app",
		// "com.example.app.MainActivity" shows as "*.MainActivity"; a name equal to the package is
		// left whole.
		if (componentName.startsWith(app.packageName) && componentName.length() > app.packageName.length()) {
			componentName = '*' + componentName.substring(app.packageName.length(), componentName.length());
		}
		holder.nameView.setText(componentName);
		// The old listener is removed before the state is set so a recycled row fires no change;
		// setEnabled(true) undoes the disable left by an earlier pending change.
		holder.toggleView.setOnCheckedChangeListener(null);
		holder.toggleView.setEnabled(true);
		holder.toggleView.setChecked(component.isItemEnabled());
		holder.toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (toggleGate.canToggle()) {
					if (componentType != PackageManager.GET_PERMISSIONS) {
						PackageCommands.setComponentEnabled(component, isChecked, ComponentAdapter.this);
					} else if (component instanceof PermissionItem) {
						PackageCommands.setPermission(recyclerView.getContext().getPackageManager(), app, (PermissionItem) component, isChecked, ComponentAdapter.this);
					}
					// The switch stays disabled until onResult rebinds it. Under GET_PERMISSIONS a
					// component that is not a PermissionItem sends no command but is still
					// disabled.
					buttonView.setEnabled(false);
				} else {
					// Flipping back with the listener detached keeps this method from running
					// again for the revert.
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(!isChecked);
					buttonView.setOnCheckedChangeListener(this);
				}
			}
		});
		// The launch button is enabled only for an exported, enabled activity of an enabled app.
		if (componentType == PackageManager.GET_ACTIVITIES && component instanceof ActivityItem) {
			final ActivityItem activityItem = (ActivityItem) component;
			if (app.enabled && activityItem.enabled && activityItem.exported) {
				holder.launchButton.setEnabled(true);
				holder.launchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchActivity(v.getContext(), activityItem);
					}
				});
			} else {
				holder.launchButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onResult(ListItem item, boolean enabled, Exception e) {
		// Before attachment there is no view for a snackbar, so the result is ignored and the item
		// keeps its old state.
		if (recyclerView == null) return;
		item.setEnabled(enabled);
		// The full rebind is what re-enables the switch disabled in bindComponent's listener.
		notifyDataSetChanged();
		if (e != null) {
			ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.component_error_could_not_change_state));
			ViewUtils.logDebug("Component state change failed: " + e.getMessage());
		} else {
			ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.component_text_change_state_success));
		}
	}

	@Override
	public void onResult(PermissionItem item, boolean enabled, Exception e) {
		if (recyclerView == null) return;
		// The state passed back is stored even when e is set, and the rebind shows it.
		item.granted = enabled;
		notifyDataSetChanged();
		if (e != null) {
			ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.permission_error_could_not_change_state));
			ViewUtils.logDebug("Component state change failed: " + e.getMessage());
		} else {
			ViewUtils.showLongSnackbar(recyclerView, recyclerView.getContext().getString(R.string.permission_text_change_state_success));
		}
	}

	public ComponentViewHolder createComponentViewHolder(ViewGroup parent, int viewType) {
		ComponentViewHolder viewHolder = new ComponentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_app_component
				, parent, false));
		// Only activity lists show the launch button.
		if (componentType == PackageManager.GET_ACTIVITIES) {
			viewHolder.launchButton.setVisibility(View.VISIBLE);
		}
		return viewHolder;
	}

	private void launchActivity(Context context, ActivityItem activityItem) {
		// An activity guarded by a permission is not started; a toast names that permission
		// instead.
		if (!TextUtils.isEmpty(activityItem.permission)) {
			Toast.makeText(context, String.format(context.getString(R.string.text_format_error_activity_permission), activityItem.permission)
					, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			ComponentName component = new ComponentName(activityItem.packageName, activityItem.name);
			// An explicit MAIN/LAUNCHER intent for the chosen activity, started in its own task.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setComponent(component);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ViewUtils.logDebug("Cant launch activity: " + e.getMessage());
			if (recyclerView != null)
				ViewUtils.showLongSnackbar(recyclerView, context.getString(R.string.activity_error_intent));
		}
	}

	static class ComponentViewHolder extends RecyclerView.ViewHolder {
		final TextView labelView;
		final TextView nameView;
		final Switch toggleView;
		final Button launchButton;

		ComponentViewHolder(View itemView) {
			super(itemView);
			labelView = itemView.findViewById(R.id.listitem_component_label);
			nameView = itemView.findViewById(R.id.listitem_component_name);
			toggleView = itemView.findViewById(R.id.listitem_component_toggle);
			launchButton = itemView.findViewById(R.id.listitem_component_launch);
		}
	}

}
