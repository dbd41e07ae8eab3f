/*
 * App widgets that each show up to three app icons from a stored package group plus an on/off
 * indicator, where a tap sends a toggle broadcast for that group. Package names for each widget
 * live in a private preferences file keyed by the widget id as a string; the configuration screen
 * writes them through savePackages and onDeleted removes them. Every redraw goes through
 * updateWidget, which starts a WidgetUpdateTask: its constructor reads the stored packages on the
 * calling thread, doInBackground checks whether any package is enabled and composes a 300x300 icon
 * bitmap, and onPostExecute pushes RemoteViews to AppWidgetManager.
 */
package com.oblelix.disableapplicationrevamped;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Looks up every widget id bound to this provider and starts one update task per id; with no
     * widgets placed the loop does nothing.
     */
    public static void updateAllWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        final int[] providerIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(componentName);
        for (int providerId : providerIds) updateWidget(context, providerId);
    }

    public static void updateWidget(Context context, int appWidgetId) {
        WidgetUpdateTask updateTask = new WidgetUpdateTask(context, appWidgetId);
        updateTask.execute();
    }

    public static void savePackages(Context context, int appWidgetId, String[] packages) {
        WidgetStorage.savePackages(context, appWidgetId, packages);
    }

    public static String[] loadPackages(Context context, int appWidgetId) {
        return WidgetStorage.loadPackages(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetStorage.removePackages(context, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }

    /**
     * All keys are Integer.toString of the widget id, for example widget 42 is stored under "42".
     */
    private static class WidgetStorage {

        private static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences("app_widgets", Context.MODE_PRIVATE);
        }

        @SuppressLint("ApplySharedPref")
        static void savePackages(Context context, int appWidgetId, String[] packages) {
            Set<String> packageSet = new HashSet<>(Arrays.asList(packages));
            getPrefs(context).edit().putStringSet(Integer.toString(appWidgetId), packageSet).commit();
        }

        static String[] loadPackages(Context context, int appWidgetId) {
            try {
                // A missing key yields the empty default, so no saved entry and a saved empty
                // selection both come back as null, never as an empty array.
                Set<String> packages = getPrefs(context)
                        .getStringSet(Integer.toString(appWidgetId), new HashSet<String>());
                // Check for a clean new set.
                if (packages.size() == 0) return null;
                return packages.toArray(new String[packages.size()]);
            } catch (ClassCastException legacy) {
                // If some how the packages could not be get as a set then treat as regular string.
                String legacyPackage = getPrefs(context).getString(Integer.toString(appWidgetId), null);
                if (legacyPackage != null) {
                    return new String[] { legacyPackage };
                } else {
                    return null;
                }
            }
        }

        @SuppressLint("ApplySharedPref")
        static void removePackages(Context context, int appWidgetId) {
            // String.valueOf gives the same key as Integer.toString used when saving.
            getPrefs(context).edit().remove(String.valueOf(appWidgetId)).commit();
        }
    }

    /**
     * Reads its package list when constructed, does PackageManager lookups and bitmap drawing off
     * the main thread, then applies the result in onPostExecute on the main thread.
     */
    private static class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a pending task does not keep the context alive; if it has been collected
         * by onPostExecute, the widget is left as it was.
         */
        private final WeakReference<Context> contextRef;
        private final int widgetId;
        private final String[] packageNames;
        private final PackageManager packageManager;
        private Bitmap iconBitmap;
        /**
         * True as soon as one stored package reports enabled; packages that are no longer
         * installed are skipped and do not count.
         */
        private boolean anyEnabled;

        WidgetUpdateTask(Context context, int appWidgetId) {
            contextRef = new WeakReference<>(context);
            widgetId = appWidgetId;
            packageNames = WidgetStorage.loadPackages(context, widgetId);
            packageManager = context.getPackageManager();
        }

        private static void drawScaledIcon(Canvas canvas, Bitmap icon, float left, float top) {
            // Every icon is scaled to 200x200 whatever its source size, so the layout arithmetic
            // in doInBackground can assume that size.
            int iconSize = 200;
            canvas.drawBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, false), left, top, null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no stored packages iconBitmap stays null, and onPostExecute then returns
            // without touching the widget.
            if (packageNames == null) return null;
            // Kept as a float so the divisions below are floating point; only the first three
            // packages are drawn even if more are stored.
            final float packagesToShow = Math.min(packageNames.length, 3);
            for (String packageName : packageNames) {
                try {
                    PackageDetails pkgDetails = new PackageDetails(packageManager, packageName);
                    if (pkgDetails.enabled) {
                        anyEnabled = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            final int size = 300;
            iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(iconBitmap);
            int iconSize = 200;
            if (packagesToShow > 1) {
                // Icons step diagonally from top right to bottom left, each later one drawn over
                // the previous. For three packages steps is 1.5 and space is 300 - 150 = 150,
                // giving offsets (100,0), (50,50) and (0,100); for two, steps is 2 and space is
                // 100, giving (100,0) and (0,100).
                float steps = (packagesToShow / (packagesToShow - 1));
                float space = (steps * iconSize) - (size / (packagesToShow - 1));
                for (int i = 0; i < packagesToShow; i++) {
                    try {
                        Drawable icon = packageManager.getApplicationIcon(packageNames[i]);
                        // Icons that are not BitmapDrawable are not drawn at all, leaving their
                        // slot empty.
                        if (icon instanceof BitmapDrawable) {
                            drawScaledIcon(c, ((BitmapDrawable) icon).getBitmap(),
                                    size - (iconSize * (i + 1)) + (space * i),
                                    (iconSize - space) * i);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // Exactly one package reaches here, because loadPackages returns null instead
                    // of an empty array; the icon is centred at (50,50).
                    Drawable icon = packageManager.getApplicationIcon(packageNames[0]);

                    if (icon instanceof BitmapDrawable) {
                        drawScaledIcon(c, ((BitmapDrawable) icon).getBitmap(),
                                ((size - iconSize) / 2), (size - iconSize) / 2);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (iconBitmap == null) {
                return; // No packages are saved for this widget
            }
            Context context = contextRef.get();
            if (context == null) return;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setImageViewBitmap(R.id.widget_main_package_icon, iconBitmap);
            // One enabled package is enough to show the on indicator across all three segments.
            if (anyEnabled) {
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_left,
                        R.drawable.appwidget_settings_ind_on_l_holo);
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_center,
                        R.drawable.appwidget_settings_ind_on_c_holo);
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_right,
                        R.drawable.appwidget_settings_ind_on_r_holo);
            } else {
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_left,
                        R.drawable.appwidget_settings_ind_off_l_holo);
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_center,
                        R.drawable.appwidget_settings_ind_off_c_holo);
                remoteViews.setImageViewResource(R.id.widget_main_indicator_view_right,
                        R.drawable.appwidget_settings_ind_off_r_holo);
            }
            // BroadcastReceiver here is not android.content.BroadcastReceiver, which is not
            // imported, but a class in this package that declares ACTION_TOGGLE_APP_GROUP.
            Intent intent = new Intent(context, BroadcastReceiver.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.setAction(BroadcastReceiver.ACTION_TOGGLE_APP_GROUP);
            // Using the widget id as request code keeps each widget's PendingIntent separate;
            // intents that differ only in extras would otherwise resolve to one shared
            // PendingIntent carrying a single widget id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_main_item, pendingIntent);

            AppWidgetManager.getInstance(context)
                    .updateAppWidget(widgetId, remoteViews);
        }
    }
}
