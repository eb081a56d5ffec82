// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptorFactory,
// with only the members this app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * In this stub this works before any map exists, while the Play services factory throws until
	 * the maps library is initialized.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
