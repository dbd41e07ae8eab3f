/*
 * Summarises one installed package from PackageManager data: its identity, version text, system
 * flag, icon URI and an enabled flag derived from the enabled setting. Activity, receiver,
 * service, provider, permission and feature lists are not filled at construction. loadComponents
 * fetches one kind per call and caches it, and getComponents and the text getters read those
 * caches, giving empty results until something is stored. Only the summary fields go through a
 * Parcel, so a copy rebuilt from a Parcel starts with no loaded lists.
 */
package com.oblelix.disableapplicationrevamped.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import static com.oblelix.disableapplicationrevamped.control.ViewUtils.logDebug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PackageDetails implements Parcelable
{
	public final ApplicationInfo applicationInfo;
	public final String packageName;
	public final String appLabel;
	public final String versionName;
	public final boolean systemApp;
	/**
	 * Raw value from getApplicationEnabledSetting; the enabled field is derived from it in both
	 * constructors.
	 */
	public int enabledState;
	public boolean enabled;
	private ServiceItem[] services;
	private ActivityItem[] receivers;
	private ProviderItem[] providers;
	/**
	 * Milliseconds since the epoch, taken from firstInstallTime and formatted by getInstallDate.
	 */
	private final long installTime;
	public Uri iconUri;
	private PermissionItem[] permissions;
	private FeatureInfo[] features;
	private ActivityItem[] activities;

	public PackageDetails(PackageManager pm, PackageInfo pi, String label)
	{
		applicationInfo = pi.applicationInfo;
		packageName = pi.packageName;
		appLabel = label;
		// For example, versionName "1.2" with versionCode 34 gives "1.2 (34)"; a null versionName
		// gives "null (34)".
		versionName = pi.versionName + " (" + pi.versionCode + ")";
		// isSystemApp reads applicationInfo, so it must stay below that assignment.
		systemApp = isSystemApp();
		enabledState = pm.getApplicationEnabledSetting(packageName);
		this.installTime = pi.firstInstallTime;

		// An icon id of 0 means no app icon, so the platform default app icon URI is used instead.
		this.iconUri = Uri.parse(
				applicationInfo.icon != 0 ? ("android.resource://" + packageName + "/" + applicationInfo.icon) :
				"android.resource://android/" + android.R.drawable.sym_def_app_icon);

		// The default state defers to the manifest's enabled attribute, an explicit enable gives
		// true, and all three disabled variants give false. Any other value aborts construction.
		switch (enabledState)
		{
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				enabled = pi.applicationInfo.enabled;
				break;

			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				enabled = true;
				break;

			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				enabled = false;
				break;

			default:
				throw new IllegalArgumentException("Unknown app state");
		}
	}

	/**
	 * The package name doubles as the label, and flags 0 means the info carries no component
	 * arrays. NameNotFoundException propagates when the package is not installed.
	 */
	public PackageDetails(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException
	{
		this(packageManager, packageManager.getPackageInfo(packageName, 0), packageName);
	}

	private static boolean isEmpty(Object[] list)
	{
		return list == null || list.length == 0;
	}

	/**
	 * Tests only the FLAG_SYSTEM bit of the application flags.
	 */
	private boolean isSystemApp()
	{
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
	}

	/**
	 * listOption must be one of the single GET_* constants handled below. It is OR'd with
	 * GET_DISABLED_COMPONENTS so disabled components are listed too. Each case returns early once
	 * its cache is non-empty. A null platform array leaves the cache null, so the next call
	 * queries again. Any exception is logged with the case's message and swallowed.
	 */
	public void loadComponents(int listOption, PackageManager packageManager)
	{
		final int sdkInt = Build.VERSION.SDK_INT;
		// Each case appends its own suffix, so the catch block logs which list failed for which
		// package.
		String error = "Failed loading ";
		final int flags = listOption | PackageManager.GET_DISABLED_COMPONENTS;

		try
		{
			switch (listOption)
			{
				case PackageManager.GET_ACTIVITIES:
					error += "activity list for :";
					if (hasActivities())
					{
						logDebug("Activities for " + packageName + " are already loaded");
						return;
					}
					PackageInfo pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.activities == null)
					{
						return;
					}
					int length = pi.activities.length;
					ActivityItem[] acts = new ActivityItem[length];
					for (int i = 0; i < length; i++)
					{
						acts[i] = new ActivityItem(packageManager, pi.activities[i]);
						// Resolves the display label now, replacing the class-name default set by
						// the constructor.
						acts[i].loadLabel(packageManager);
					}
					activities = acts;
					return;

				case PackageManager.GET_RECEIVERS:
					error += "receiver list for :";
					if (hasReceivers())
					{
						logDebug("Receivers for " + packageName + " are already loaded");
						return;
					}
					pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.receivers == null)
					{
						return;
					}
					length = pi.receivers.length;
					acts = new ActivityItem[length];
					for (int i = 0; i < length; i++)
					{
						acts[i] = new ActivityItem(packageManager, pi.receivers[i]);
						acts[i].loadLabel(packageManager);
					}
					receivers = acts;
					return;

				case PackageManager.GET_PERMISSIONS:
					error+="permission list for :";
					if (hasPermissions())
					{
						logDebug("Permissions for " + packageName + " are already loaded");
						return;
					}
					pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.requestedPermissions == null)
					{
						return;
					}
					length = pi.requestedPermissions.length;
					PermissionItem[] permissions = new PermissionItem[length];
					for (int i = 0; i < length; i++)
					{
						// requestedPermissionsFlags is indexed in step with requestedPermissions,
						// and each entry's GRANTED bit sets that item's granted state.
						permissions[i] = new PermissionItem(pi.requestedPermissions[i],
						                                    pi.requestedPermissionsFlags[i]);
					}
					this.permissions = permissions;
					return;

				case PackageManager.GET_PROVIDERS:
					error+="provider list for :";
					if (hasProviders())
					{
						logDebug("Providers for " + packageName + " are already loaded");
						return;
					}
					pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.providers == null)
					{
						return;
					}
					length = pi.providers.length;
					ProviderItem[] providers = new ProviderItem[length];
					for (int i = 0; i < length; i++)
					{
						providers[i] = new ProviderItem(packageManager, pi.providers[i]);
						providers[i].loadLabel(packageManager);
					}
					this.providers = providers;
					return;

				case PackageManager.GET_SERVICES:
					error+="service list for :";
					if (hasServices())
					{
						logDebug("Services for " + packageName + " are already loaded");
						return;
					}
					pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.services == null)
					{
						return;
					}
					length = pi.services.length;
					ServiceItem[] services = new ServiceItem[length];
					for (int i = 0; i < length; i++)
					{
						services[i] = new ServiceItem(packageManager, pi.services[i]);
						services[i].loadLabel(packageManager);
					}
					this.services = services;
					return;

				case PackageManager.GET_CONFIGURATIONS:
					error+="feature list for :";
					// Checks for null rather than emptiness, so an empty reqFeatures array, once
					// stored, counts as loaded.
					if (features!=null)
					{
						logDebug("Features for " + packageName + " are already loaded");
						return;
					}
					pi = packageManager.getPackageInfo(packageName, flags);
					if (pi.reqFeatures==null) return;
					features = pi.reqFeatures;
					return;
			}
		}
		catch (Exception e)
		{
			logDebug(error + packageName);
			e.printStackTrace();
			return;
		}
		// Reached only when listOption matched no case, because every case returns from inside the
		// try.
		throw new IllegalArgumentException("Unknown component ID: "+listOption);
	}

	public boolean hasActivities()
	{
		return !isEmpty(activities);
	}

	/**
	 * Returns the cached array itself, or a new empty array when nothing is loaded. Features have
	 * no ListItem form, so GET_CONFIGURATIONS throws here.
	 */
	public ListItem[] getComponents(int type)
	{
		switch (type)
		{
			case PackageManager.GET_ACTIVITIES:
				return hasActivities() ? activities : new ActivityItem[0];
			case PackageManager.GET_RECEIVERS:
				return hasReceivers() ? receivers : new ActivityItem[0];
			case PackageManager.GET_PERMISSIONS:
				return hasPermissions() ? permissions : new PermissionItem[0];
			case PackageManager.GET_PROVIDERS:
				return hasProviders() ? providers : new ProviderItem[0];
			case PackageManager.GET_SERVICES:
				return hasServices() ? services : new ServiceItem[0];
			default:
				throw new IllegalArgumentException("Unknown component ID");
		}
	}

	public boolean hasServices()
	{
		return !isEmpty(services);
	}

	public boolean hasReceivers()
	{
		return !isEmpty(receivers);
	}

	public boolean hasProviders()
	{
		return !isEmpty(providers);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public boolean hasPermissions()
	{
		return !isEmpty(permissions);
	}

	@Override
	public boolean equals(Object o)
	{
		// Identity is the package name alone, ignoring label, version and state.
		return o!=null && o instanceof PackageDetails && packageName.equals(((PackageDetails) o).packageName);
	}

	/**
	 * Formats as day.month.year and 24-hour time with seconds, in the default locale.
	 */
	public String getInstallDate()
	{
		Date d = new Date(installTime);
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(d);
	}

	/**
	 * Joins feature names with the system line separator, with none after the last. Returns an
	 * empty string until features are loaded.
	 */
	public String getFeaturesText()
	{
		if (features==null) return "";
		StringBuilder feat = new StringBuilder();
		for (int i = 0; i < features.length ; i++)
		{
			feat.append(features[i].name);
			if (i != features.length - 1)
			{
				feat.append(System.getProperty("line.separator"));
			}
		}
		return feat.toString();
	}

	/**
	 * Same joining as getFeaturesText, using full permission names.
	 */
	public String getPermissionsText()
	{
		if (permissions==null) return "";
		StringBuilder perms = new StringBuilder();
		for (int i=0;i<permissions.length ; i++)
		{
			perms.append(permissions[i].permissionName);
			if (i != permissions.length - 1)
			{
				perms.append(System.getProperty("line.separator"));
			}
		}
		return perms.toString();
	}

	/**
	 * The write order must match the Parcel constructor's read order exactly. Booleans go as 1 or
	 * 0 ints, iconUri must be non-null, and the component, permission and feature caches are not
	 * written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(applicationInfo, flags);
		dest.writeString(packageName);
		dest.writeString(appLabel);
		dest.writeString(versionName);
		dest.writeInt(systemApp ? 1 : 0);
		dest.writeInt(enabledState);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeLong(installTime);
		dest.writeString(iconUri.toString());
	}


	public static final Parcelable.Creator<PackageDetails> CREATOR = new Creator<PackageDetails>()
	{
		@Override
		public PackageDetails createFromParcel(android.os.Parcel source)
		{
			return new PackageDetails(source);
		}

		public PackageDetails[] newArray(int size)
		{
			return new PackageDetails[size];
		}
	};

	/**
	 * Reads the fields in the order writeToParcel wrote them.
	 */
	private PackageDetails(Parcel src)
	{
		applicationInfo = src.readParcelable(ApplicationInfo.class.getClassLoader());
		packageName = src.readString();
		appLabel = src.readString();
		versionName = src.readString();
		systemApp = src.readInt() == 1;
		enabledState = src.readInt();
		enabled = src.readInt() == 1;
		installTime = src.readLong();
		this.iconUri = Uri.parse(src.readString());

		// Recomputes enabled from the state. Only the default state keeps the parceled flag, and
		// an unknown state throws.
		switch (enabledState)
		{
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				break;

			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				enabled = true;
				break;

			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				enabled = false;
				break;

			default:
				throw new IllegalArgumentException("Unknown app state");
		}
	}
}
