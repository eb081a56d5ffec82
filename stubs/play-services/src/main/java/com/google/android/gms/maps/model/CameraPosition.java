// Stand-in for the Google Play services class com.google.android.gms.maps.model.CameraPosition,
// with only the members this app calls: where the camera looks and at which zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	/**
	 * In this stub a null target is kept as given, while the Play services class throws on it.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
