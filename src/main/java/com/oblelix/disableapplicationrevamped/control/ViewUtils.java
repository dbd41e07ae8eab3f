/*
 * Build-version flags computed once, plus stateless static helpers the screens share: a debug log
 * under one tag, short toasts, long and short snackbars, drawable tinting and the root-access
 * dialog. Each helper builds its widget and shows it in the same call.
 */
package com.oblelix.disableapplicationrevamped.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.iamaner.oneclickfreeze.R;

/**
 * Version checks and the small view helpers the screens share.
 */
public class ViewUtils {

    /**
     * Each flag is true on its API level or newer: KitKat 19, Lollipop 21, M 23. The running SDK
     * cannot change, so the values are read once when the class loads.
     */
    public static final boolean hasKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean hasRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    private static final String TAG = "DisableApplication";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showShortSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A null drawable, such as a view without a compound drawable, is left alone.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        // mutate gives this drawable its own state, so the filter does not tint other views that
        // share the resource; SRC_IN keeps the shape's alpha and paints it all in color.
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tells that root access is needed; the listener runs however the dialog is closed.
     */
    public static void showPermissionDialog(Activity activity, DialogInterface.OnDismissListener listener) {
        // The OK button passes a null click listener, so it only closes the dialog, as back and an
        // outside touch do; every way out ends in dismiss, so the listener runs on each of them.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_no_root)
                .setMessage(R.string.dialog_message_no_root)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }
}
