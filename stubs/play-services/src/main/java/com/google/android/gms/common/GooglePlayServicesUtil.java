// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil,
// with only the members this app calls. The stand-ins are part of the app, so they are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS in this stub, whatever the device; Play services reports missing or
		// outdated services here.
		return ConnectionResult.SUCCESS;
	}

	/** Missing (1), out of date (2) or disabled (3) services the user can put right. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services: error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
