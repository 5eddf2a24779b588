/*
 * Inflates a layout holding a progress bar and a text view into a non-cancellable AlertDialog, and
 * lets the caller show it, push progress values and dismiss it.
 */
package com.evvodex.wkz.weex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvodex.wkz.R;

/**
 * Download progress (0..100) of the upgrade APK, shown as a bar and "xx%". It cannot be cancelled.
 */
public class DownProgressDialog {

    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;

    public DownProgressDialog(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_down_progress, null);
        // Both views are looked up once here and reused for every later setProgress call.
        progressBar = view.findViewById(R.id.down_progress);
        progressText = view.findViewById(R.id.down_progress_text);
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();
    }

    public void setProgress(int progress) {
        // The same value goes to the bar and to the text, e.g. 42 shows a 42 bar and "42%".
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Dismissing keeps the dialog object, so show() can display it again.
        dialog.dismiss();
    }
}
