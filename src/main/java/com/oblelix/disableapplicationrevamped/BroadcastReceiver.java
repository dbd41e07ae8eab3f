package com.oblelix.disableapplicationrevamped;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the widget's click and starts the screen that toggles the widget's app group.
 */
public class BroadcastReceiver extends android.content.BroadcastReceiver {

    public static final String ACTION_TOGGLE_APP_GROUP = "disableapplicationrevamped.intent.action.ACTION_TOGGLE_APP_GROUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_TOGGLE_APP_GROUP.equals(intent.getAction())) return;
        ActivityTransparent.launch(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
