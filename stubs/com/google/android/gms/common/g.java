// Plain stand-in for the Play Services availability check (not served; a push service is a
// host): services count as available.
package com.google.android.gms.common;

import android.app.Activity;

public class g {
	/**
	 * Always gives 0, available, without checking the device as Play Services does.
	 */
	public static int a(Activity activity) {
		return 0;
	}

	public static boolean a(int status) {
		return status != 0;
	}
}
