/*
 * Returns AlertDialog builders themed by platform version.
 */
package com.prilevel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.prilevel.aroundme.R;

public class AlertDialogUtils {

	public static AlertDialog.Builder builder(Context context) {
		int style = AlertDialog.THEME_HOLO_LIGHT;
        // Lollipop and later get the app's dialog style; older releases keep Holo light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			style = R.style.alertDialogStyle;
		}
        return new AlertDialog.Builder(context, style);
	}

}
