// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor,
// with only the members this app calls: it carries the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds the Bitmap itself in this stub, while the Play services class holds only a handle from the
 * maps library.
 */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
