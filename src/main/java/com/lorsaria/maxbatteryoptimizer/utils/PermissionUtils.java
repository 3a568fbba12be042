/*
 * Wraps runtime-permission checks and requests, plus a two-button permission dialog.
 * hasPermissions and shouldShowRationale scan the array and stop at the first permission that
 * decides the answer. requestPermissions hands the array to the system, and the answer comes back
 * through the activity's result callback under the same request code. The most recent dialog is
 * kept in one static field so that dismissPermissionDialog can close it later from any caller.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lorsaria.maxbatteryoptimizer.R;

public class PermissionUtils {

    /**
     * Holds only the most recent dialog. A second showPermissionDialog overwrites it without
     * dismissing the first, so dismissPermissionDialog reaches only the latest one. It is null
     * before any dialog is shown and after a dismissal.
     */
    private static AlertDialog permissionDialog;

    /**
     * Every permission must be granted: returns false at the first one that is not, and an empty
     * array yields true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Nothing is returned here; the result arrives later in the activity's
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when the system would still show its own prompt for one of the permissions.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Returns true at the first permission for which ActivityCompat reports a rationale; an
        // empty array yields false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a dialog with Allow and Deny; each button dismisses it and calls its listener with the
     * button's view.
     */
    public static void showPermissionDialog(Context context, String title, String message, boolean cancelable,
                                            View.OnClickListener allowListener, View.OnClickListener denyListener) {
        // show() both displays the dialog and returns it, which is what gets stored. A click looks
        // up the button view by its which constant and passes it on, so a View.OnClickListener can
        // serve as a dialog button callback.
        permissionDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.allow, (dialog, which) ->
                        allowListener.onClick(((AlertDialog) dialog).getButton(which)))
                .setNegativeButton(R.string.deny, (dialog, which) ->
                        denyListener.onClick(((AlertDialog) dialog).getButton(which)))
                .show();
    }

    public static void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the field stops referring to it and
        // a repeat call does nothing.
        permissionDialog = null;
    }
}
