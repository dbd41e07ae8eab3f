/*
 * Wraps a content provider record as a list row. The constructor copies the platform info, uses
 * the class name as the first label and caches whether PackageCommands reports the provider
 * enabled. loadLabel replaces that label with the resolved one, and setEnabled only changes the
 * cached flag.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;

public class ProviderItem extends ComponentInfo implements ListItem
{
        public CharSequence label;
        public boolean      itemEnabled;

        /**
         * Starting from the class name keeps getLabel non-null before loadLabel runs.
         */
        ProviderItem(PackageManager pm, ProviderInfo providerInfo)
        {
                super(providerInfo);
                this.label = providerInfo.name;
                this.itemEnabled = PackageCommands.isComponentEnabled(pm, providerInfo);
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
         * Caches the resolved label, so later getLabel calls return it instead of the class name.
         */
        @Override
        public CharSequence loadLabel(PackageManager pm)
        {
                label = super.loadLabel(pm);
                return label;
        }
}
