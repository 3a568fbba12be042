/*
 * Offers dialog shortcuts for screens. The first two delegate to PermissionUtils, so their dialog
 * becomes the one PermissionUtils.dismissPermissionDialog closes. The confirm dialog is built here
 * and stored nowhere.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lorsaria.maxbatteryoptimizer.R;

public class PopUtils {

    public static void showPermissionDialog(Context context, String title, String message, boolean cancelable,
                                            View.OnClickListener allowListener, View.OnClickListener denyListener) {
        PermissionUtils.showPermissionDialog(context, title, message, cancelable, allowListener, denyListener);
    }

    public static void showAllowDenyDialog(Context context, String message,
                                           View.OnClickListener allowListener, View.OnClickListener denyListener) {
        // No title and not cancelable, so back or an outside tap cannot close it; the user must
        // press Allow or Deny.
        PermissionUtils.showPermissionDialog(context, null, message, false, allowListener, denyListener);
    }

    public static void showConfirmDialog(Context context, String title, String message, String positiveText,
                                         String negativeText, boolean cancelable,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        // Button texts come from the caller, and the listeners receive the DialogInterface and
        // button constant rather than a view. Since this dialog is not stored, only its buttons
        // or, when cancelable, the user can close it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
