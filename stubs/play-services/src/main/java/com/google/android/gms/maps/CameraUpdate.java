// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate,
// with only the members this app calls: a camera move, made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {
	}

	/** The camera after this move, from the camera before it and the map's size in pixels. */
	abstract CameraPosition apply(CameraPosition current, GoogleMap map);
}
