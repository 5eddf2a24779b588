/*
 * Wraps an AlertDialog with a fixed message and two buttons, routing both clicks through one
 * listener field that can be given at construction or later with setClickListener. The dialog is
 * built once in the constructor; show() only displays it.
 */
package com.evvodex.wkz.weex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with two buttons. The click listener gets which == 1 for the positive button and
 * which == 0 for the negative one.
 */
public class ConfirmDialog {

    private AlertDialog dialog;
    private DialogInterface.OnClickListener clickListener;

    public ConfirmDialog(Context context, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        // Uses the fixed default labels for the two buttons.
        this(context, message, cancelable, "确定", "取消", listener);
    }

    public ConfirmDialog(Context context, String message, boolean cancelable, String positiveText, String negativeText) {
        // No listener yet, so clicks do nothing beyond closing the dialog until setClickListener
        // is called.
        this(context, message, cancelable, positiveText, negativeText, null);
    }

    public ConfirmDialog(Context context, String message, boolean cancelable, String positiveText, String negativeText,
                         DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
        // The platform's own which values for buttons are negative constants; they are replaced
        // here by 1 and 0.
        dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (di, which) -> onClick(di, 1))
                .setNegativeButton(negativeText, (di, which) -> onClick(di, 0))
                .create();
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void show() {
        dialog.show();
    }

    private void onClick(DialogInterface di, int which) {
        // Reads the field at click time, so a listener set after construction still receives
        // clicks.
        if (clickListener != null) {
            clickListener.onClick(di, which);
        }
    }
}
