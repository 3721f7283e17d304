/*
 * Preconfigures a ProgressDialog as a spinner with a fixed processing-please-wait message that the
 * user can cancel.
 */
package com.garsatro.kusan.shankupersonal.frame.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 公共的ProgressDialog
 */
public class CommonProgressDialog extends ProgressDialog {

	public CommonProgressDialog(Context context) {
		super(context);
		this.setProgressStyle(STYLE_SPINNER);
		this.setMessage("正在处理,请稍后...");
		this.setIndeterminate(false);
		this.setCancelable(true);
	}
}
