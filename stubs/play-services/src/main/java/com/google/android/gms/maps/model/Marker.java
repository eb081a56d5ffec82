// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker,
// with only the members this app calls (and getPosition, by which a test sees where it stands).
// A marker belongs to the list of its map until remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;
	private final BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker, which puts it in its own list. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		if (options.getPosition() == null) throw new IllegalArgumentException("no position in MarkerOptions");
		this.owner = owner;
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		synchronized (owner) {
			owner.remove(this);
		}
	}
}
