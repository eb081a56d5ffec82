// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings,
// with only the members this app calls: it keeps the settings, there are no gestures to govern.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean compassEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}
}
