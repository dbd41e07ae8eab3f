/*
 * Common row contract for package components and permissions: owning package, display label, full
 * name and an enabled state the caller can overwrite.
 */
package com.oblelix.disableapplicationrevamped.model;

public interface ListItem
{
	public CharSequence getPackageName();

	public void setEnabled(boolean on);

	public CharSequence getLabel();

	public CharSequence getName();

	public boolean isItemEnabled();
}
