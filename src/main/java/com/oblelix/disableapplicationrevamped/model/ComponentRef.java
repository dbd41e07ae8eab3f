/*
 * Describes one component as a package name plus component name, usually parsed from a
 * "package/component" command result. It holds a fixed enabled flag, an optional description and
 * an icon URI set by loadIcon. Equality depends only on the two names.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import static com.oblelix.disableapplicationrevamped.control.ViewUtils.logDebug;

public class ComponentRef implements ListItem
{
	public final String packageName;
	public final String componentName;
	public String description;
	public final boolean enabled;
	public Uri iconUri;

	public ComponentRef(String packageName, String componentName, boolean enabled)
	{
		this.packageName = packageName;
		this.componentName = componentName;
		this.enabled = enabled;
	}

	/**
	 * Splits on every slash and accepts only exactly two parts. For example "a.b/.Main" gives
	 * package "a.b" and component ".Main", while "a/b/c" or text with no slash returns null.
	 * Parsed references are always marked enabled.
	 */
	public static ComponentRef parseComponent(String command)
	{
		logDebug("Command result: " + command);

		String[] args = command.split("/");
		if (args.length != 2) return null;

		return new ComponentRef(args[0], args[1], true);
	}


	@Override
	public CharSequence getPackageName()
	{
		return packageName;
	}

	/**
	 * enabled is final, so toggling has no effect on this type.
	 */
	@Override
	public void setEnabled(boolean on)
	{
	}

	@Override
	public CharSequence getLabel()
	{
		return componentName;
	}

	@Override
	public CharSequence getName()
	{
		return componentName;
	}

	@Override
	public boolean isItemEnabled()
	{
		return enabled;
	}

	/**
	 * A null info or an icon id of 0 falls back to the platform's default app icon resource URI.
	 */
	public void loadIcon(ApplicationInfo info)
	{
		iconUri = Uri.parse(
				info != null && info.icon != 0 ? ("android.resource://" + packageName + "/" + info.icon) :
				"android.resource://android/" + android.R.drawable.sym_def_app_icon);
	}

	/**
	 * Compares only package and component names, so refs that differ in enabled, description or
	 * icon still count as equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ComponentRef)
		{
			ComponentRef comp = (ComponentRef) obj;
			if (comp.packageName.equals(packageName) && comp.componentName.equals(componentName))
			{
				return true;
			}
		}
		return false;
	}
}
