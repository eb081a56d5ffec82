// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
// with only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, GoogleMap map) {
				return new CameraPosition(latLng, current.zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, GoogleMap map) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, GoogleMap map) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	/**
	 * Centres the bounds and takes the largest zoom at which they fit in the map less padding px
	 * on each side. Like the real map, it needs the map to have a size already.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, GoogleMap map) {
				int width = map.getWidth();
				int height = map.getHeight();
				if (width == 0 || height == 0) {
					throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
				}
				double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
				double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				double zoom = GoogleMap.MAX_ZOOM;
				if (lngSpan > 0) {
					zoom = Math.min(zoom, map.zoomForSpan(lngSpan, Math.max(1, width - 2 * padding)));
				}
				if (latSpan > 0) {
					// Latitude is scaled linearly here, like longitude. The real map uses the
					// Mercator projection, so fitting a span far from the equator needs a lower
					// zoom there.
					zoom = Math.min(zoom, map.zoomForSpan(latSpan, Math.max(1, height - 2 * padding)));
				}
				LatLng centre = new LatLng(bounds.southwest.latitude + latSpan / 2, bounds.southwest.longitude + lngSpan / 2);
				return new CameraPosition(centre, (float) zoom);
			}
		};
	}
}
