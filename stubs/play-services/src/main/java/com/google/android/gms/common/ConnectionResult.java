// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
// with only the members this app calls.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
