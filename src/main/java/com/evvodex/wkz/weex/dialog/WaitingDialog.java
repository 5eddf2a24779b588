/*
 * Shows one indeterminate progress dialog at a time with the Holo Light theme. The default prompt
 * string is used when the message is null or blank.
 */
package com.evvodex.wkz.weex.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.evvodex.wkz.R;

public class WaitingDialog {

	private Dialog dialog;
	private Context context;

	public WaitingDialog(Context context) {
		this.context = context;
	}

	public void show() {
		show(null);
	}

	public void show(String message) {
		// A shown dialog is dismissed first, so repeated calls never stack dialogs.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// A message such as "  " trims to length 0 and so gets the default prompt.
		dialog = ProgressDialog.show(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Light), null, (message == null || message
				.trim().length() == 0) ? context.getResources().getString(
				R.string.string_waiting_prompt) : message, true);
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
