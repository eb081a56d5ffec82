// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap,
// with only the members this app calls (and getCameraPosition and getMarkers, by which a test sees
// the camera and the markers). Nothing is drawn: the map keeps its markers and its camera, tells
// the OnCameraChangeListener on the main thread after the camera has moved, and derives the
// visible region from the camera and the size of its MapView.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** Width in dp of the whole world at zoom 0: each zoom step doubles it. */
	private static final double WORLD_DP = 256;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener cameraChangeListener;
	private boolean changePending;
	private int mapType = MAP_TYPE_NORMAL;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		synchronized (markers) {
			markers.add(marker);
		}
		return marker;
	}

	public void clear() {
		synchronized (markers) {
			markers.clear();
		}
	}

	/** The markers on the map now, oldest first. */
	public List<Marker> getMarkers() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(camera, this));
	}

	/** There is nothing to animate: the camera lands at once, as moveCamera does. */
	public void animateCamera(CameraUpdate update) {
		setCamera(update.apply(camera, this));
	}

	public Projection getProjection() {
		double worldPx = worldPx(camera.zoom);
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			width = height = (int) Math.round(WORLD_DP * density());
		}
		// Both spans use one scale of degrees per pixel. The real map's Mercator projection covers
		// fewer degrees of latitude per pixel away from the equator, so its visible region
		// differs.
		double lngSpan = 360.0 * width / worldPx;
		double latSpan = 360.0 * height / worldPx;
		LatLng target = camera.target;
		LatLng farLeft = new LatLng(clampLatitude(target.latitude + latSpan / 2), target.longitude - lngSpan / 2);
		LatLng nearRight = new LatLng(clampLatitude(target.latitude - latSpan / 2), target.longitude + lngSpan / 2);
		return new Projection(new VisibleRegion(farLeft, nearRight));
	}

	int getWidth() {
		return view.getWidth();
	}

	int getHeight() {
		return view.getHeight();
	}

	/** The zoom at which a span of degrees fills the given pixels. */
	double zoomForSpan(double degrees, int pixels) {
		return Math.log(360.0 * pixels / (WORLD_DP * density() * degrees)) / Math.log(2);
	}

	private double worldPx(float zoom) {
		return WORLD_DP * density() * Math.pow(2, zoom);
	}

	private float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	private static double clampLatitude(double latitude) {
		return Math.max(-90, Math.min(90, latitude));
	}

	/**
	 * Keeps the zoom within the map's limits and tells the listener once, on the main thread,
	 * about the camera where it stands when that call runs (several moves in a row make one call).
	 */
	private void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		synchronized (this) {
			camera = new CameraPosition(position.target, zoom);
			if (changePending) return;
			changePending = true;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				CameraPosition now;
				synchronized (GoogleMap.this) {
					changePending = false;
					now = camera;
				}
				if (cameraChangeListener != null) cameraChangeListener.onCameraChange(now);
			}
		});
	}
}
