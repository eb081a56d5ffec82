/*
 * Shows and sets up the driver's map screen, keeping all its state in static fields of
 * ActivityMain: the layout, map, location manager, ride and client data, markers, zoom and status.
 * getMappa makes the map view the only visible child and wires the call and cancel-ride buttons.
 * It then leaves map setup to the map view's next global layout, where it applies UI settings,
 * registers location providers and, for a busy ride, places the client's pickup marker. Each
 * camera change clamps the zoom and restarts a repeating timer that runs ClassNearbyTaxis through
 * a Handler. The static helpers zoomAll and removeAllMarkers frame the taxi and client points and
 * redraw their markers.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che gestisce la Mappa.
 * 
 */
public class ClassMappa implements ClassAsyncTaskListener {
	
	/**
	 * TAG usato nel log.
	 */
	private static String TAG;

	/**
	 * Both views are looked up from viewMappa only in the layout callback, and only when there is
	 * no taxi position yet; there they are made visible. Being static, they stay set across
	 * instances.
	 */
	protected static TextView txtGEOLOCATION;
	protected static ImageView ivGEOLOCATION;
	protected Activity context;

	/**
	 * Set false at the start and end of getMappa; the layout callback runs its setup only while it
	 * is false.
	 */
	private static boolean isAlreadyCreated;
	
	/**
	 * Costruttore.
	 * @param context
	 */
	public ClassMappa(Activity context) {
		this.context = context;
	}
	
	/**
	 * Gestisce la Mappa.
	 */
	public void getMappa() {
		// TAG is static and assigned only here, so getMappa has to run before the static helpers
		// log with this tag.
		TAG = "LordeDor - ClassMappa";
		ActivityMain.runFunction.logDebug(TAG, "getMappa - START", null);
		isAlreadyCreated = false;

		try {
			// When the map is already the current view, the layout is left as it is and only the
			// buttons and map listener are set up again below.
			if (ActivityMain.currentView == "viewMappa") {
				ActivityMain.runFunction.logDebug(TAG, "getMappa - currentView=viewMappa", null);
			} else {
				ActivityMain.runFunction.logDebug(TAG, "getMappa - Adding viewMappa...", null);
				// indexOfChild keeps a repeat call from adding the view twice; a view can have
				// only one parent, and addView throws if it already has one.
				if (ActivityMain.mainLayout.indexOfChild(ActivityMain.viewMappa) == -1) ActivityMain.mainLayout.addView(ActivityMain.viewMappa);
				// Every other child is set GONE rather than INVISIBLE, so the map gets the whole
				// layout space.
				for (int i = 0; i < ActivityMain.mainLayout.getChildCount(); i++) {
					if (ActivityMain.mainLayout.getChildAt(i) == ActivityMain.viewMappa) {
						ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
					} else {
						ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
					}
				}
				ActivityMain.currentView = "viewMappa";
				ActivityMain.runFunction.drawBottomButtons(1, true, 255);
			}
			
			// Without telephony the client's number is only shown in a dialog. With telephony the
			// left button dials it instead. With no ride, or no client data loaded for it, there is
			// no number.
			if (!ActivityMain.hasTelephony) {
				// optString returns "" for a missing key, so the length check below then skips the
				// dialog.
				String telCliente = (ActivityMain.ID_CORSA != 0 && ActivityMain.jsonCLIENTE != null) ? ActivityMain.jsonCLIENTE.optString("telefono") : "";
				if (telCliente.length()>0) {
					String message = String.format(context.getString(R.string.mappa_telefono_cliente), telCliente);
					ActivityMain.runFunction.showDialog(null, message, "OK", null);
				}
			} else { // ActivityMain.hasTelephony
				ActivityMain.btnLEFT.setOnClickListener(new View.OnClickListener() {
					String TAG = "LordeDor - ClassMappa - getMappa";
					@Override
					public void onClick(View v) {
						ActivityMain.btnLEFT.setChecked(true);
						try {
							// This path reads with getString, so a missing "telefono" is logged as
							// a JSONException rather than treated as empty.
							String telCliente = ActivityMain.jsonCLIENTE.getString("telefono");
							if (telCliente.length()>0) {
								try {
									// ACTION_CALL places the call straight away rather than
									// opening the dialer.
									Intent callIntent = new Intent(Intent.ACTION_CALL);
									// A "+" is put before the stored number, so "telefono" is read
									// without one: for example "12345" becomes "tel:+12345".
									callIntent.setData(Uri.parse("tel:+" + telCliente));
									context.startActivity(callIntent);
									// overridePendingTransition applies only to the transition
									// just started, so it has to follow startActivity.
									context.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								} catch (ActivityNotFoundException e) {
									ActivityMain.runFunction.logDebug(TAG, "btnLEFT.onClick (CALL FAILED) - Exception: " + e.getClass().getName(), e);
								}
							}
						} catch (JSONException e) {
							ActivityMain.runFunction.logDebug(TAG, "btnLEFT.onClick (CALL) - JsonException: "+ e.getClass().getName(), e);
						}
					}
				});
			}
			// The right button cancels the current ride, but only after the driver confirms in a
			// dialog.
			ActivityMain.btnRIGHT.setOnClickListener(new View.OnClickListener() {
				String TAG = "LordeDor - ClassMappa - getMappa";
				@Override
				public void onClick(View v) {
					// Unlike the left button, this one is set back to unchecked on each press.
					ActivityMain.btnRIGHT.setChecked(false);
					AlertDialog.Builder dlgAlert = ActivityMain.runFunction.getDialog(
						context.getResources().getString(R.string.mappa_corsa_cancel_title), 
						context.getResources().getString(R.string.mappa_corsa_cancel_message));
					// The "no, wait" button has an empty handler; the dialog just closes and
					// nothing changes.
					dlgAlert.setNegativeButton(context.getResources().getString(R.string.app_label_no_wait),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
					});
					dlgAlert.setPositiveButton(context.getResources().getString(R.string.app_label_yes), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancelling sends "0" to ClassAcceptCall and sets the status
								// AVAILABLE. The request is built from ID_CORSA on the task's
								// thread, so ClassAcceptCall resets the ride id once it has the
								// server's reply.
								ActivityMain.classAcceptCall = new ClassAcceptCall(context);
								ActivityMain.classAcceptCall.execute(new String[]{"0"});
								ActivityMain.TAXI_STATUS = "AVAILABLE";
								// commit writes the status synchronously under "taxi_status", so
								// it is restored when the app starts again.
								ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
								ActivityMain.runFunction.logDebug(TAG, "btnRIGHT.onClick (ANNULLA CORSA) - TAXI STATUS = " + ActivityMain.TAXI_STATUS, null);
								// Clears the accept-call flag and enables the request list again,
								// so the driver can take a new request.
								if (ActivityMain.isAcceptCall) ActivityMain.isAcceptCall = false;
								if (ActivityMain.lvRichieste != null) ActivityMain.lvRichieste.setEnabled(true);
							}
					});
					dlgAlert.show();
				}
			});
			// Map setup waits for a layout pass of the map view, because newLatLngBounds in
			// zoomAll needs a map that has a size.
			if (ActivityMain.mapView.getViewTreeObserver().isAlive()) {
				ActivityMain.mapView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ActivityMain.runFunction.logDebug(TAG, "getMappa - onGlobalLayout - START", null);
						// The listener removes itself first, so the setup runs once per getMappa
						// call and not on every later layout pass.
						ActivityMain.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if (!isAlreadyCreated) {
							ActivityMain.runFunction.logDebug(TAG, "getMappa - onGlobalLayout - isAlreadyCreated=FALSE", null);
							ActivityMain.btnCENTRA.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Centering does nothing until the map exists and a taxi
									// position is known.
									if (ActivityMain.googleMapView!=null && ActivityMain.pointTaxi!=null) {
										ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.newLatLng(ActivityMain.pointTaxi));
											ActivityMain.runFunction.logDebug(TAG, "getMappa - btnCENTRA.onClick", null);
									}
								}
							});
							// The map stays north-up and flat: compass, rotate and tilt are turned
							// off.
							ActivityMain.googleMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							ActivityMain.googleMapView.getUiSettings().setCompassEnabled(false);
							ActivityMain.googleMapView.getUiSettings().setRotateGesturesEnabled(false);
							ActivityMain.googleMapView.getUiSettings().setTiltGesturesEnabled(false);
							ActivityMain.googleMapView.setOnCameraChangeListener(getCameraChangeListener());
							// With no taxi position yet, the geolocation hint views are shown and
							// the position is seeded from the last known fix.
							if (ActivityMain.pointTaxi == null) {
								txtGEOLOCATION = (TextView) ActivityMain.viewMappa.findViewById(R.id.txtGeolocation);
								txtGEOLOCATION.setVisibility(View.VISIBLE);
								ivGEOLOCATION = (ImageView) ActivityMain.viewMappa.findViewById(R.id.btnMapLocate);
								ivGEOLOCATION.setVisibility(View.VISIBLE);
								ActivityMain.runFunction.logDebug(TAG, "getMappa - getLastKnownLocation", null);
								getLastKnownLocation();
							}
							// A test provider named "mock", if one is registered, is removed
							// before real providers are registered.
							if (ActivityMain.locationManager.getProvider("mock") != null) {
								ActivityMain.locationManager.removeTestProvider("mock");
							}
							// Network updates are registered only in DEBUG, every timerRides
							// seconds with no minimum distance: timerRides = 30 gives a 30000 ms
							// interval.
							if (ActivityMain.DEBUG) {
								if (ActivityMain.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									ActivityMain.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ActivityMain.timerRides * 1000, 0, ActivityMain.locationListener, context.getMainLooper());
									ActivityMain.runFunction.logDebug(TAG, "getMappa - Registered Provider: network", null);
								}
							}
							// GPS updates have no minimum time and fire after app_gps_meters
							// metres of movement; callbacks run on the main looper, so the
							// listener may touch views.
							if (ActivityMain.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								ActivityMain.PROVIDER = LocationManager.GPS_PROVIDER;
								int gpsMeters = context.getResources().getInteger(R.integer.app_gps_meters);
								ActivityMain.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, gpsMeters, ActivityMain.locationListener, context.getMainLooper());
								ActivityMain.runFunction.logDebug(TAG, "getMappa - Registered Provider: gps", null);
							}
							// For a busy ride, the ride JSON is restored from preferences when the
							// field is empty, then parsed as the client data.
							if (ActivityMain.ID_CORSA != 0 && ActivityMain.TAXI_STATUS.equalsIgnoreCase("BUSY")) {
								if (ActivityMain.JSON_CORSA==null || ActivityMain.JSON_CORSA.length()==0) {
									if (ActivityMain.PREFS.contains("json_corsa")) {
										ActivityMain.JSON_CORSA = ActivityMain.PREFS.getString("json_corsa", "");
									}
								}
								try {
									// If parsing fails, jsonCLIENTE keeps whatever value it had
									// before.
									ActivityMain.jsonCLIENTE = new JSONObject(ActivityMain.JSON_CORSA);
								} catch (JSONException e) {
									ActivityMain.runFunction.logDebug(TAG, "getMappa - JsonException: " + e.getClass().getName(), e);
								}
								// A field that is missing or not numeric leaves its value at 0.0:
								// a valid "partenza_lat" with a bad "partenza_lng" gives (lat,
								// 0.0).
								Double geoLat =0.0, geoLng = 0.0;
								try {
									geoLat  = Double.parseDouble(ActivityMain.jsonCLIENTE.getString("partenza_lat"));
									geoLng  = Double.parseDouble(ActivityMain.jsonCLIENTE.getString("partenza_lng"));
								} catch (NumberFormatException e) {
									ActivityMain.runFunction.logDebug(TAG, "getMappa - NumberFormatException - " + e.getClass().getName(), e);
								} catch (JSONException e) {
									ActivityMain.runFunction.logDebug(TAG, "getMappa - JSONException - " + e.getClass().getName(), e);
								}
								ActivityMain.pointCliente = new LatLng(geoLat, geoLng);
								// The old client marker is removed first, so only one client
								// marker is on the map.
								if(ActivityMain.markerCliente != null) ActivityMain.markerCliente.remove();
								ActivityMain.markerCliente = ActivityMain.googleMapView.addMarker(new MarkerOptions()
										.position(ActivityMain.pointCliente).icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_cliente)));
								// Stored as floats, so the saved pickup point keeps about seven
								// significant digits.
								ActivityMain.PREFS.edit().putFloat("cliente_lat", geoLat.floatValue()).commit();
								ActivityMain.PREFS.edit().putFloat("cliente_lng", geoLng.floatValue()).commit();
								// Frames the taxi and the pickup point together, once both are
								// known.
								zoomAll();
							}
							ActivityMain.runFunction.drawMapInterface();
							ActivityMain.runFunction.logDebug(TAG, "getMappa - onGlobalLayout - END", null);
						}
					}
				});
				
			} else {
				ActivityMain.runFunction.logDebug(TAG, "getMappa - onGlobalLayout - getViewTreeObserver().isAlive()=FALSE", null);
			}
	
			
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "getMappa - NullPointerException - " + e.getClass().getName(), e);	
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "getMappa - Exception - " + e.getClass().getName(), e);	
		}
		// Reset again, so the next getMappa call also starts with a layout setup pending.
		isAlreadyCreated = false;
		ActivityMain.runFunction.logDebug(TAG, "getMappa - END", null);
	}
	
	/**
	 * Takes the newer of the GPS and network fixes by getTime; on a tie the network fix wins. If
	 * neither exists, it only logs and pointTaxi stays as it was.
	 */
	protected void getLastKnownLocation() {
		Location location = null;
		Location loc_network = ActivityMain.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location loc_gps = ActivityMain.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc_gps != null && loc_network == null) {
			location = loc_gps;
			ActivityMain.PROVIDER = LocationManager.GPS_PROVIDER;
		} else if (loc_gps == null && loc_network != null) {
			location = loc_network;
			ActivityMain.PROVIDER = LocationManager.NETWORK_PROVIDER;
		} else if (loc_gps != null && loc_network != null) {
			if (loc_gps.getTime() > loc_network.getTime()) {
				location = loc_gps;
				ActivityMain.PROVIDER = LocationManager.GPS_PROVIDER;
			} else {
				location = loc_network;
				ActivityMain.PROVIDER = LocationManager.NETWORK_PROVIDER;
			}
		}
		if (location == null) {
			ActivityMain.runFunction.logDebug(TAG, "getMappa - getLastKnownLocation=NULL", null);
		} else {
			// isFound set here stops zoomAll's first-fix jump from running again later.
			ActivityMain.isFound = true;
			ActivityMain.pointTaxi = new LatLng(location.getLatitude(), location.getLongitude());
			if(ActivityMain.markerTaxi != null) ActivityMain.markerTaxi.remove();
			ActivityMain.markerTaxi = ActivityMain.googleMapView.addMarker(new MarkerOptions()
					.position(ActivityMain.pointTaxi).icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_taxi)));
			// Animates to the taxi at the default zoom, replacing any old taxi marker.
			ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(ActivityMain.pointTaxi, ActivityMain.ZOOM_DEFAULT));
			ActivityMain.runFunction.logDebug(TAG, "getMappa - getLastKnownLocation - PROVIDER=" + ActivityMain.PROVIDER + ", COORDS=" +
					 String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()) + ", ZOOM=" + String.valueOf(ActivityMain.ZOOM), null);
		}
	}
	
	/**
	 * Clamps zoom to the range 10 to 16.9: a pinch to 18 sets ZOOM to 16.9 and animates back, and
	 * the camera change from that animation is in range, so it is kept. A ZOOM of 0 means no zoom
	 * yet and is replaced by ZOOM_DEFAULT.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (ActivityMain.ZOOM==0) {
					ActivityMain.ZOOM = ActivityMain.ZOOM_DEFAULT;
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.zoomTo(ActivityMain.ZOOM));
				} else if (position.zoom>16.9) {
					ActivityMain.ZOOM = 16.9f;
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.zoomTo(ActivityMain.ZOOM));
				} else if (position.zoom<10) {
					ActivityMain.ZOOM = 10f;
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.zoomTo(ActivityMain.ZOOM));
				} else {  
					ActivityMain.ZOOM = position.zoom;
				}
				// Cancelling and nulling the timer is needed because getNearbyTaxis schedules only
				// when it is null; each camera move thus pushes the next nearby-taxi refresh 2
				// seconds out.
				if (ActivityMain.timer_colleghi != null) {
					ActivityMain.timer_colleghi.cancel();
					ActivityMain.timer_colleghi = null;
				}
				getNearbyTaxis();
				ActivityMain.runFunction.logDebug(TAG, "getCameraChangeListener - position.zoom=" + String.valueOf(position.zoom) + ", ZOOM=" + String.valueOf(ActivityMain.ZOOM), null);
			}
		};
	}
	
	/**
	 * Timer tasks run on a background thread, so each tick posts ClassNearbyTaxis to a Handler
	 * bound to the looper of the thread that called this. The first run is after 2000 ms, then
	 * every timerNearby seconds (timerNearby = 10 gives 10000 ms); scheduleAtFixedRate rejects a
	 * period that is not positive.
	 */
	protected void getNearbyTaxis() {
		if (ActivityMain.timer_colleghi == null) {
			final Handler handler = new Handler();
			ActivityMain.timer_colleghi = new Timer();
			ActivityMain.timer_colleghi.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							ClassNearbyTaxis t = new ClassNearbyTaxis(context);
							t.run();
						}
					});
				}
		    }, 2000, ActivityMain.timerNearby*1000);
		}
	}
	
	/**
	 * Zoom di visualizzazione.
	 */
	protected static void zoomAll() {
		// Picks the camera move from the points that are known and the taxi status; in each case
		// the camera only moves.
		ActivityMain.runFunction.logDebug(TAG, "zoomAll - START", null);
		try {
			// Before pickup, with both points known, the camera fits both with 80 px padding; this
			// throws IllegalStateException if the map has not been laid out yet.
			if(ActivityMain.pointTaxi != null && ActivityMain.pointCliente != null && !ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING") && !ActivityMain.TAXI_STATUS.equalsIgnoreCase("ONBOARD")) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(ActivityMain.pointTaxi);
				builder.include(ActivityMain.pointCliente);
				LatLngBounds bounds = builder.build();
				ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));
				ActivityMain.runFunction.logDebug(TAG, "zoomAll - AFTER: from " + 
					String.valueOf(ActivityMain.pointTaxi.latitude) + ", " + String.valueOf(ActivityMain.pointTaxi.longitude) + " to " +
					String.valueOf(ActivityMain.pointCliente.latitude) + ", " + String.valueOf(ActivityMain.pointCliente.longitude) + ", " , null);
				// Framing the ride also clears the accept-call flag and enables the request list
				// again.
				if (ActivityMain.isAcceptCall) ActivityMain.isAcceptCall = false;
				if (ActivityMain.lvRichieste != null) ActivityMain.lvRichieste.setEnabled(true);
			} else if (ActivityMain.pointCliente != null && ActivityMain.pointTaxi != null && 
					(ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING") || ActivityMain.TAXI_STATUS.equalsIgnoreCase("ONBOARD") ) ) {
				// With the client on board or being delivered, the camera follows the taxi and
				// keeps the current zoom.
				ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.newLatLng(ActivityMain.pointTaxi));
				ActivityMain.runFunction.logDebug(TAG, "zoomAll - ZOOM = " + String.valueOf(ActivityMain.ZOOM) + 
						", pointTaxi = " + String.valueOf(ActivityMain.pointTaxi.latitude) + ", " + String.valueOf(ActivityMain.pointTaxi.longitude), null);
			} else if ((ActivityMain.pointCliente == null && ActivityMain.pointTaxi != null) || 
					(ActivityMain.ID_CORSA == 0 && ActivityMain.TAXI_STATUS.equalsIgnoreCase("AVAILABLE"))) {
				// The first fix jumps to the taxi at the default zoom. An isZoomReset request is
				// used once to restore the default zoom. Otherwise the camera just pans to the
				// taxi.
				if (ActivityMain.isFound==false) {
					ActivityMain.isFound = true;
					ActivityMain.googleMapView.moveCamera(CameraUpdateFactory.newLatLng(ActivityMain.pointTaxi));
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.zoomTo(ActivityMain.ZOOM_DEFAULT));
					ActivityMain.runFunction.logDebug(TAG, "zoomAll - isFound=false - ZOOM = " + String.valueOf(ActivityMain.ZOOM_DEFAULT) + ", pointTaxi = " + String.valueOf(ActivityMain.pointTaxi.latitude) + ", " + String.valueOf(ActivityMain.pointTaxi.longitude), null);
				} else if (ActivityMain.isZoomReset) {
					ActivityMain.isZoomReset = false;
					ActivityMain.ZOOM = ActivityMain.ZOOM_DEFAULT;
					ActivityMain.googleMapView.moveCamera(CameraUpdateFactory.newLatLng(ActivityMain.pointTaxi));
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.zoomTo(ActivityMain.ZOOM));
					ActivityMain.runFunction.logDebug(TAG, "zoomAll - ZoomReset - ZOOM = " + String.valueOf(ActivityMain.ZOOM) + ", pointTaxi = " + String.valueOf(ActivityMain.pointTaxi.latitude) + ", " + String.valueOf(ActivityMain.pointTaxi.longitude), null);
				} else {
					ActivityMain.googleMapView.animateCamera(CameraUpdateFactory.newLatLng(ActivityMain.pointTaxi));
					ActivityMain.runFunction.logDebug(TAG, "zoomAll - ZOOM = " + String.valueOf(ActivityMain.ZOOM) + ", pointTaxi = " + String.valueOf(ActivityMain.pointTaxi.latitude) + ", " + String.valueOf(ActivityMain.pointTaxi.longitude), null);
				}
			}
	    } catch(IllegalStateException e) {
			// Camera errors are logged and not rethrown, so a failed zoom leaves the screen as it
			// was.
			ActivityMain.runFunction.logDebug(TAG, "zoomAll - IllegalStateException - " + e.getClass().getName(), e);	
	    } catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "zoomAll - NullPointerException - " + e.getClass().getName(), e);	
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "zoomAll - Exception - " + e.getClass().getName(), e);	
		}
		ActivityMain.runFunction.logDebug(TAG, "zoomAll - END", null);
	}

	protected static void removeAllMarkers() {
		// clear removes every marker, shape and overlay from the map; only the taxi and client
		// markers are then added back, each where its point is known.
		ActivityMain.googleMapView.clear();
        if(ActivityMain.pointTaxi != null) {
        	if(ActivityMain.markerTaxi != null) ActivityMain.markerTaxi.remove();
        	ActivityMain.markerTaxi = ActivityMain.googleMapView.addMarker(new MarkerOptions()
    				.position(ActivityMain.pointTaxi).icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_taxi)));
        }
        if(ActivityMain.pointCliente != null) {
        	if(ActivityMain.markerCliente != null) ActivityMain.markerCliente.remove();
        	ActivityMain.markerCliente = ActivityMain.googleMapView.addMarker(new MarkerOptions()
    				.position(ActivityMain.pointCliente).icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_cliente)));
        }
	}

	/**
	 * Results of async tasks that report here are ignored.
	 */
	@Override
	public void onTaskComplete(JSONObject json) {}
  
}
