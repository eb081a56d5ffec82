// Stand-in for the Google Play services class com.google.android.gms.maps.MapView,
// with only the members this app calls: a plain view (no map is drawn) that hands out its one
// GoogleMap; the lifecycle calls have nothing to do here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
	}

	/**
	 * Never null in this stub, while Play services' getMap can return null when the map is not
	 * ready.
	 */
	public final GoogleMap getMap() {
		return map;
	}

	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onLowMemory() {
	}
}
