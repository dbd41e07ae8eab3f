/*
 * Wraps a package-manager activity record, or a receiver record stored the same way, as a list
 * row. The constructor copies the platform info, uses the class name as the first label and caches
 * whether PackageCommands reports the component enabled. loadLabel then swaps in the resolved
 * label, and setEnabled only overwrites the cached flag.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;

public class ActivityItem extends ActivityInfo implements ListItem
{
        public CharSequence label;
        public boolean      itemEnabled;

        /**
         * Seeding the label with the class name means getLabel never returns null, even if
         * loadLabel is never called.
         */
        ActivityItem(PackageManager pm, ActivityInfo activityInfo)
        {
                super(activityInfo);
                this.label = activityInfo.name;
                this.itemEnabled = PackageCommands.isComponentEnabled(pm, activityInfo);
        }

        @Override
        public CharSequence getPackageName()
        {
                return packageName;
        }

        @Override
        public void setEnabled(boolean on)
        {
                itemEnabled = on;
        }

        @Override
        public CharSequence getLabel()
        {
                return label;
        }

        @Override
        public CharSequence getName()
        {
                return name;
        }

        @Override
        public boolean isItemEnabled()
        {
                return itemEnabled;
        }

        /**
         * Stores the resolved label in the field, so later getLabel calls return it instead of the
         * class name.
         */
        @Override
        public CharSequence loadLabel(PackageManager pm)
        {
                label = super.loadLabel(pm);
                return label;
        }
}
