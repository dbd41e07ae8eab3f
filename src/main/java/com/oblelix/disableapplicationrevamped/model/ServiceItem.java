/*
 * Wraps a service record as a list row. The constructor copies the platform info, uses the class
 * name as the first label and caches whether PackageCommands reports the service enabled.
 * loadLabel later swaps in the resolved label, and setEnabled only overwrites the cached flag.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.oblelix.disableapplicationrevamped.control.PackageCommands;

public class ServiceItem extends ServiceInfo implements ListItem
{
        public CharSequence label;
        public boolean      itemEnabled;

        /**
         * The class-name label gives getLabel a value before loadLabel is called.
         */
        ServiceItem(PackageManager pm, ServiceInfo serviceInfo)
        {
                super(serviceInfo);
                this.label = serviceInfo.name;
                this.itemEnabled = PackageCommands.isComponentEnabled(pm, serviceInfo);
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
         * Stores the resolved label in the field, so getLabel returns it from then on.
         */
        @Override
        public CharSequence loadLabel(PackageManager pm)
        {
                label = super.loadLabel(pm);
                return label;
        }
}
