/*
 * Receives location fixes from the platform and drives the driver's map and position updates from
 * them. Each fix is stored in ActivityMain.location and hides the "no location" panel in
 * ClassMappa. A network fix that arrives while the current provider is GPS is ignored until it is
 * the third one counted. An accepted fix sets ActivityMain.PROVIDER, moves the single taxi marker,
 * zooms the map and calls the getNearbyTaxis hook. It then fills the position-update JSON template
 * and sends it through ClassHttpClient, or, with FAKE_SERVER set, builds a canned success reply on
 * the UI thread. Either way the reply reaches onTaskComplete, which decodes it and handles an
 * expired session or an error code. Most of the state it reads and writes is held in static fields
 * of ActivityMain and ClassMappa.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ClassLocationListener implements ClassAsyncTaskListener, LocationListener {

    /**
     * Static, so every instance shares it; it is assigned only in onLocationChanged, so provider
     * callbacks that run before the first fix log with it still null.
     */
    private static String TAG;
    /**
     * Holds the outgoing request built from the template; it is static and shared, so the latest
     * fix overwrites it.
     */
    private static String JSON;

    /**
     * Static holder for the last reply; the fake-server Runnable reads it because an anonymous
     * class can use only final locals.
     */
    private static JSONObject jsonHttpLocationListener;
    private boolean debug_gps;
    private TextView txtGpsDebug;
    /**
     * Counts network fixes received while the provider is GPS; it is reset only once it passes 2.
     */
    private int GPS_DISCONNECTED = 0;

    private static ClassJsonDecode JSON_MAP;
    /**
     * Decides whether the current fix is applied and sent; it is set to true for each non-null fix
     * before the provider check can clear it.
     */
    private boolean blnGO;

    final Activity context;
    public ClassLocationListener(Activity context) {
        this.context = context;
    }

   @Override
   public void onLocationChanged(Location loc) {
       ActivityMain.location = loc;
       txtGpsDebug = null;

       if (txtGpsDebug != null) {
           txtGpsDebug.setVisibility(View.INVISIBLE);
       }
       debug_gps = false;

       TAG = context.getString(R.string.app_name) + " - ClassLocationListener";
        ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - START - Current Provider=" + ActivityMain.PROVIDER, null);

       try {
           Geocoder geocoder;
           geocoder = new Geocoder(context, Locale.getDefault());

           // The ClassMappa view fields are looked up once from ActivityMain.viewMappa and cached,
           // so later fixes reuse the same views.
           if (ClassMappa.txtGEOLOCATION == null) {
               ClassMappa.txtGEOLOCATION = (TextView) ActivityMain.viewMappa.findViewById(R.id.txtGeolocation);
           }
           if (ClassMappa.ivGEOLOCATION == null) {
               ClassMappa.ivGEOLOCATION = (ImageView) ActivityMain.viewMappa.findViewById(R.id.btnMapLocate);
           }

           // With no location the panel stays visible so the user sees that no position is known;
           // nothing is sent.
           if (ActivityMain.location == null) {
               ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - location=NULL!" + ActivityMain.PROVIDER, null);
               ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - SHOW LOCATION PANEL...", null);
               ClassMappa.txtGEOLOCATION.setVisibility(View.VISIBLE);
               ClassMappa.ivGEOLOCATION.setVisibility(View.VISIBLE);
           } else {
               ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - HIDE LOCATION PANEL...", null);
               ClassMappa.txtGEOLOCATION.setVisibility(View.INVISIBLE);
               ClassMappa.ivGEOLOCATION.setVisibility(View.INVISIBLE);
               blnGO = true;

               //gestione disabilitazione GPS quando si entra in un'area con connessione dati
               if (ActivityMain.PROVIDER != null) {
                   // Worked case: with PROVIDER "gps", the first two network fixes raise the
                   // counter to 1 and 2 and are dropped. The third raises it to 3, is accepted and
                   // resets it to 0. That fix then sets PROVIDER to "network", so later network
                   // fixes pass straight through.
                   if (ActivityMain.location.getProvider().equalsIgnoreCase("network") && ActivityMain.PROVIDER.equalsIgnoreCase("gps")) {
                       GPS_DISCONNECTED = GPS_DISCONNECTED + 1;
                       if (GPS_DISCONNECTED > 2) {
                           blnGO = true;
                           GPS_DISCONNECTED = 0;
                       } else {
                           blnGO = false;
                       }
                   }
               }

               if(blnGO == true) {
                   // Updating PROVIDER here is what the check above compares against on the next
                   // fix.
                   ActivityMain.PROVIDER = ActivityMain.location.getProvider();
                   ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - Current Provider=" + ActivityMain.PROVIDER, null);
                   if (txtGpsDebug != null) {
                       txtGpsDebug.setVisibility(View.VISIBLE);
                       txtGpsDebug.setText(String.valueOf(GPS_DISCONNECTED) + " " + ActivityMain.PROVIDER);
                   }
                   if (debug_gps) {
                       ActivityMain.runFunction.showMessage("PROVIDER=" + ActivityMain.PROVIDER, Gravity.TOP | Gravity.CENTER, 0);
                   }

                   Double geoLat = ActivityMain.location.getLatitude();
                   Double geoLng = ActivityMain.location.getLongitude();

                   // Reverse geocoding runs only in DEBUG, and its result is only logged; an
                   // IOException is logged and the update continues.
                   if (ActivityMain.DEBUG) {
                       try {
                           List<Address> listAddresses = geocoder.getFromLocation(geoLat, geoLng, 1);
                           if (null != listAddresses && listAddresses.size() > 0) {
                               String locationAddress = listAddresses.get(0).getAddressLine(1);
                               ActivityMain.runFunction.logDebug(TAG, "INDIRIZZO: " + locationAddress, null);
                           }
                       } catch (IOException e) {
                           ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - INDIRIZZO - IOException = " + e.getClass().getName(), e);
                       }
                   }

                   // The template's @SESSION, @LAT and @LNG placeholders are replaced by plain
                   // string substitution; for example, latitude 45.5 becomes the text "45.5".
                   JSON = context.getString(R.string.json_driverUpdatePosition);
                   JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
                   JSON = JSON.replace("@LAT", geoLat.toString());
                   JSON = JSON.replace("@LNG", geoLng.toString());

                   ActivityMain.pointTaxi = new LatLng(geoLat, geoLng);
                   // Removing the previous marker before adding the new one keeps exactly one taxi
                   // marker on the map.
                   if (ActivityMain.markerTaxi != null) {
                       ActivityMain.markerTaxi.remove();
                   }
                   ActivityMain.markerTaxi = ActivityMain.googleMapView.addMarker(new MarkerOptions()
                           .position(ActivityMain.pointTaxi)
                           .icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_taxi)));
                   // Called after the marker is moved so the zoom includes the new taxi position.
                   ClassMappa.zoomAll();

                   // ricerca di taxi nelle vicinanze
                   getNearbyTaxis();

                   // Accuracy is in metres, per the platform Location API; here it is only
                   // displayed and logged.
                   float accuracy = ActivityMain.location.getAccuracy();
                   if (txtGpsDebug != null) {
                       txtGpsDebug.setVisibility(View.VISIBLE);
                       txtGpsDebug.setText(String.valueOf(GPS_DISCONNECTED) + " " + ActivityMain.PROVIDER + ": " + String.valueOf(accuracy) + " metri");
                   }
                   if (debug_gps) {
                       ActivityMain.runFunction.showMessage(ActivityMain.PROVIDER + " - onLocationChanged " + geoLat.toString() + ", " + geoLng.toString() +
                               ", Accuracy=" + String.valueOf(accuracy), Gravity.TOP | Gravity.CENTER, 0);
                   }

                   ActivityMain.runFunction.logDebug(TAG, ActivityMain.PROVIDER + " - onLocationChanged " + geoLat.toString() + ", " + geoLng.toString() +
                           ", Accuracy=" + String.valueOf(accuracy), null);
                   if (ActivityMain.FAKE_SERVER == false) {
                       // This listener is passed as the callback, so the server reply arrives in
                       // onTaskComplete below.
                       ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
                       httpclient.execute(ActivityMain.URL, JSON, "");
                   } else {
                       ActivityMain.runFunction.logDebug(TAG, "FAKE onLocationChanged - JSON OUT = " + JSON, null);
                       // Canned reply with code 1 and null content, which onTaskComplete treats as
                       // a successful position update.
                       String dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverUpdatePosition\"},\"content\":null}";
                       jsonHttpLocationListener = new JSONObject(dummy.replace("@SESSION", ActivityMain.SESSION));
                       ActivityMain.runFunction.logDebug(TAG, "FAKE onLocationChanged - JSON IN = " + jsonHttpLocationListener.toString(), null);
                       // Delivers the fake reply by posting onTaskComplete to the UI thread
                       // instead of calling it directly.
                       this.context.runOnUiThread(new Runnable() {
                           public void run() {
                               onTaskComplete(jsonHttpLocationListener);
                           }
                       });
                   }
               }
           }
       } catch (NullPointerException e) {
           ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - NullPointerException = " + e.getClass().getName(), e);
       } catch (Exception e) {
           ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - Exception: " + e.getClass().getName(), e);
       }
       ActivityMain.runFunction.logDebug(TAG, "onLocationChanged - END", null);
   }	//onLocationChanged

   @Override
   public void onTaskComplete(JSONObject json_result) {
	   //aggiornamento della posizione
       ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
       try {
           // Storing the reply in the shared static field replaces the one from any earlier
           // update.
           jsonHttpLocationListener = json_result;
           if (jsonHttpLocationListener == null) {
               ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - jsonHttpLocationListener=NULL", null);
           } else {
               //decodifica della stringa in arrivo dal server
               JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpLocationListener);

               // The header code was stored as a string, so it is parsed back to an int. A missing
               // or non-numeric code throws and is caught below without showing any dialog.
               int CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
               // Code 1 needs no action. Code -3 triggers session-expiry handling. Any other code
               // shows an error dialog with the code and its label, for example "-12 -
               // TAXI_INVALID_PASSWORD".
               switch (CODE) {
                   case 1:
                       //LA POSIZIONE E' STATA AGGIORNATA SUL SERVER
                       break;
                   case -3:
                       //SESSIONE SCADUTA O ERRATA
                       ActivityMain.runFunction.onSessionExpired();
                       break;
                   default:
                       //ERRORE SCONOSCIUTO
                       ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON ERROR " + String.valueOf(CODE) + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
                       ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), String.valueOf(CODE) + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
               }
           }
       } catch (NullPointerException e) {
           ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException = " + e.getClass().getName(), e);
       } catch (Exception e) {
           ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception: " + e.getClass().getName(), e);
       }

       ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);

   }

   // Le classi che estendono questa classe si occupano del recupero dei taxi nelle vicinanze
   protected void getNearbyTaxis() {

   }

   /**
    * Provider on/off events only touch the debug label and optional toast; they do not change
    * PROVIDER or the counter.
    */
   @Override
    public void onProviderDisabled(String provider) {
        ActivityMain.runFunction.logDebug(TAG, "onProviderDisabled " + provider, null);
        if (txtGpsDebug != null) {
            txtGpsDebug.setVisibility(View.INVISIBLE);
        }
        if (debug_gps) {
            ActivityMain.runFunction.showMessage("onProviderDisabled " + provider, Gravity.TOP | Gravity.CENTER, 0);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        ActivityMain.runFunction.logDebug(TAG, "onProviderEnabled " + provider, null);
        if (txtGpsDebug != null) {
            txtGpsDebug.setVisibility(View.VISIBLE);
        }
        if (debug_gps) {
            ActivityMain.runFunction.showMessage("onProviderEnabled " + provider, Gravity.TOP | Gravity.CENTER, 0);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only the three platform status constants are handled; any other status value is ignored
        // without logging.
        switch(status){
            case LocationProvider.OUT_OF_SERVICE:
                ActivityMain.runFunction.logDebug(TAG, "onStatusChanged " + provider + " status: " + status + ", out of service", null);
                if (txtGpsDebug != null) {
                    txtGpsDebug.setVisibility(View.INVISIBLE);
                }
                if (debug_gps) {
                    ActivityMain.runFunction.showMessage("onStatusChanged " + provider + " status: " + status + ", out of service", Gravity.TOP | Gravity.CENTER, 0);
                }

                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                ActivityMain.runFunction.logDebug(TAG, "onStatusChanged " + provider + " status: " + status + ", temporarily unavailable", null);
                if (txtGpsDebug != null) {
                    txtGpsDebug.setVisibility(View.INVISIBLE);
                }
                if (debug_gps) {
                    ActivityMain.runFunction.showMessage("onStatusChanged " + provider + " status: " + status + ", temporarily unavailable", Gravity.TOP | Gravity.CENTER, 0);
                }
                break;

            case LocationProvider.AVAILABLE:
                ActivityMain.runFunction.logDebug(TAG, "onStatusChanged " + provider + " status: " + status + ", available again", null);
                if (txtGpsDebug != null) {
                    txtGpsDebug.setVisibility(View.VISIBLE);
                }
                if (debug_gps) {
                    ActivityMain.runFunction.showMessage("onStatusChanged " + provider + " status: " + status + ", available again", Gravity.TOP | Gravity.CENTER, 0);
                }
                break;
           }
    }
	
}
