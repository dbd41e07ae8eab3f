/*
 * Represents one permission requested by a package: its full name plus whether the request flags
 * had the GRANTED bit. getLabel shortens the dotted name for display, getName keeps it whole, and
 * setEnabled only overwrites the cached granted flag.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;

import static com.oblelix.disableapplicationrevamped.control.ViewUtils.logDebug;

public class PermissionItem extends PackageItemInfo implements ListItem
{
        public boolean granted;
        public final String permissionName;

        PermissionItem(String name, int flags)
        {
                this.permissionName = name;
                // Only the REQUESTED_PERMISSION_GRANTED bit counts; for example, flags holding
                // just other bits give granted false.
                this.granted = (flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
        }

        @Override
        public CharSequence getPackageName()
        {
                return packageName;
        }

        @Override
        public void setEnabled(boolean on)
        {
                this.granted = on;
        }

        /**
         * For example, "android.permission.CAMERA" gives "CAMERA", and a name with no dots comes
         * back whole. A name made only of dots splits to an empty array, so the length check
         * returns the full name. A null name makes split throw, which is logged before falling
         * through.
         */
        @Override
        public CharSequence getLabel()
        {
                try
                {
                        String[] labelArray = permissionName.split("\\.");
                        if (labelArray.length > 0)
                        {
                                return labelArray[labelArray.length - 1];
                        }
                }
                catch (Exception e)
                {
                        logDebug("Problem splitting permission name: " + e.getMessage());
                        e.printStackTrace();
                }
                return permissionName;
        }

        @Override
        public CharSequence getName()
        {
                return permissionName;
        }

        @Override
        public boolean isItemEnabled()
        {
                return granted;
        }
}
