/*
 * Every time the timer fires while the map view is showing, this asks the server for the taxis
 * inside the map's visible area and redraws them as markers. run executes on the timer thread. It
 * reads the visible region's corners, fills the request template from resources, and hands it to
 * ClassHttpClient with this object as listener; when ActivityMain.FAKE_SERVER is set it instead
 * builds one of two built-in responses and posts onTaskComplete to the UI thread. onTaskComplete
 * reads the header code: 1 replaces the markers, -3 triggers session expiry, and any other code
 * shows an error dialog. The response and parsing state sit in static fields that all instances
 * share.
 */
package it.lordedor.driver;

import android.app.Activity;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduled as a TimerTask, so each run sends one request; as the async listener it also receives
 * that request's reply.
 */
public class ClassNearbyTaxis extends TimerTask implements ClassAsyncTaskListener
{
	/**
	 * These fields are static, so every instance shares them; jsonHttpNearbyTaxis carries the
	 * built-in response from run to the UI-thread Runnable, and the others hold working state for
	 * onTaskComplete.
	 */
	private static String TAG;
	private static JSONObject jsonHttpNearbyTaxis;	
	private static ClassJsonDecode JSON_MAP;
	private static int CODE;
	private static JSONArray arTAXIS;
	private static JSONObject jsonTAXIS;
	private static Map<String, Object> jsonMAP;	
	/**
	 * Used for string resources, as the HTTP client's context and to post work to the UI thread.
	 */
	final Activity context;
	
	public ClassNearbyTaxis(Activity context)
	{		
		super();
		this.context = context;
	}
	
	public void run() 
	{
		// Set on every run so that the later onTaskComplete logs under the same tag.
		TAG = context.getString(R.string.app_name)+ " - ClassNearbyTaxis";		
		ActivityMain.runFunction.logDebug(TAG, "run - START", null);
		
		try
		{
			// When another view is showing, no request is sent and the existing markers stay as
			// they are.
			if(!ActivityMain.currentView.equalsIgnoreCase("viewMappa"))
			{
				ActivityMain.runFunction.logDebug(TAG, "run - currentView="+ActivityMain.currentView+", salto...", null);
			}
			else
			{
				// farLeft and nearRight are opposite corners of the visible region, but their
				// order is not assumed; the comparisons below sort them.
				double geoLatMin = ActivityMain.googleMapView.getProjection().getVisibleRegion().farLeft.latitude; 
				double geoLngMin = ActivityMain.googleMapView.getProjection().getVisibleRegion().farLeft.longitude;
				double geoLatMax = ActivityMain.googleMapView.getProjection().getVisibleRegion().nearRight.latitude;
				double geoLngMax = ActivityMain.googleMapView.getProjection().getVisibleRegion().nearRight.longitude;
						 
				String JSON = context.getString(R.string.json_driverNearbyTaxis);
				JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
				
				// The template expects min before max. For example, farLeft latitude 45.50 and
				// nearRight latitude 45.48 take the else branch and give LAT_MIN 45.48 and LAT_MAX
				// 45.50.
				if(geoLatMin < geoLatMax)
				{
					JSON = JSON.replace("@LAT_MIN", String.valueOf(geoLatMin));
					JSON = JSON.replace("@LAT_MAX", String.valueOf(geoLatMax));
				}
				else
				{
					JSON = JSON.replace("@LAT_MIN", String.valueOf(geoLatMax));
					JSON = JSON.replace("@LAT_MAX", String.valueOf(geoLatMin));
				}
					
				// The same ordering is applied to longitude; equal values give the same result in
				// either branch.
				if(geoLngMin < geoLngMax)
				{
					JSON = JSON.replace("@LNG_MIN", String.valueOf(geoLngMin));
					JSON = JSON.replace("@LNG_MAX", String.valueOf(geoLngMax));
				}
				else
				{
					JSON = JSON.replace("@LNG_MIN", String.valueOf(geoLngMax));
					JSON = JSON.replace("@LNG_MAX", String.valueOf(geoLngMin));
				}
					
				ActivityMain.runFunction.logDebug(TAG, "runOnUiThread - JSON OUT: "+JSON, null);				
				
				if(!ActivityMain.FAKE_SERVER)
				{				
					// Passing this as the listener means the server's reply comes back through
					// onTaskComplete, not through run.
					ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
					httpclient.execute(ActivityMain.URL, JSON, "");				
				}
				else
				{
					ActivityMain.runFunction.logDebug(TAG, "FAKE runOnUiThread - JSON OUT = "+JSON, null);
					
					// Math.random()*2 lies in [0,2), and the cast truncates it to 0 or 1, so each
					// of the two responses is picked with equal chance.
					int nearbyTaxis = (int) (Math.random()*2);
					String dummy = null;
					
					if(nearbyTaxis == 0)
					{
						dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverNearbyTaxis\"},\"content\":{\"drivers\":[{\"id\":\"998\",\"id_comune\":\"12345\",\"telefono\":\"390000000001\",\"e_mail\":\"driver.one@taxi.example\",\"password\":\"\",\"lat\":\"45.495744\",\"lng\":\"9.16249\",\"nome\":\"Mario\",\"register_date\":\"2012-12-04\",\"date_of_birth\":\"1970-01-01\",\"numero_licenza\":\"-10\",\"cognome\":\"Rossi\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"img_93_1361571749.jpeg\",\"targa\":\"AA123BB\",\"modello\":\"Punto\",\"colore\":\"Grigia\",\"numero_posti\":\"5\",\"station_wagon\":\"0\",\"aria_condizionata\":\"1\",\"wifi\":\"0\",\"trasporto_animali\":\"0\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"Fiat\",\"id_smartphone_platform\":\"1\"},{\"id\":\"999\",\"id_comune\":\"12345\",\"telefono\":\"390000000002\",\"e_mail\":\"driver.two@taxi.example\",\"password\":\"\",\"lat\":\"45.491562\",\"lng\":\"9.161181\",\"nome\":\"Paolo\",\"register_date\":\"2012-12-04\",\"date_of_birth\":\"1970-01-01\",\"numero_licenza\":\"-10\",\"cognome\":\"Bianchi\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"img_93_1361571749.jpeg\",\"targa\":\"AA123BB\",\"modello\":\"Astra\",\"colore\":\"Nera\",\"numero_posti\":\"5\",\"station_wagon\":\"1\",\"aria_condizionata\":\"1\",\"wifi\":\"1\",\"trasporto_animali\":\"1\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"Opel\",\"id_smartphone_platform\":\"2\"}]}}";
					}
					else
					{
						dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverNearbyTaxis\"},\"content\":{\"drivers\":[{\"id\":\"998\",\"id_comune\":\"12345\",\"telefono\":\"390000000001\",\"e_mail\":\"driver.one@taxi.example\",\"password\":\"\",\"lat\":\"45.50000\",\"lng\":\"9.16500\",\"nome\":\"Mario\",\"register_date\":\"2012-12-04\",\"date_of_birth\":\"1970-01-01\",\"numero_licenza\":\"-10\",\"cognome\":\"Rossi\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"img_93_1361571749.jpeg\",\"targa\":\"AA123BB\",\"modello\":\"Punto\",\"colore\":\"Grigia\",\"numero_posti\":\"5\",\"station_wagon\":\"0\",\"aria_condizionata\":\"1\",\"wifi\":\"0\",\"trasporto_animali\":\"0\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"Fiat\",\"id_smartphone_platform\":\"1\"},{\"id\":\"999\",\"id_comune\":\"12345\",\"telefono\":\"390000000002\",\"e_mail\":\"driver.two@taxi.example\",\"password\":\"\",\"lat\":\"45.493000\",\"lng\":\"9.170000\",\"nome\":\"Paolo\",\"register_date\":\"2012-12-04\",\"date_of_birth\":\"1970-01-01\",\"numero_licenza\":\"-10\",\"cognome\":\"Bianchi\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"img_93_1361571749.jpeg\",\"targa\":\"AA123BB\",\"modello\":\"Astra\",\"colore\":\"Nera\",\"numero_posti\":\"5\",\"station_wagon\":\"1\",\"aria_condizionata\":\"1\",\"wifi\":\"1\",\"trasporto_animali\":\"1\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"Opel\",\"id_smartphone_platform\":\"2\"}]}}";
					}
								
					// The session placeholder is replaced so the header carries the current
					// session, as a server reply would.
					jsonHttpNearbyTaxis = new JSONObject(dummy.replace("@SESSION", ActivityMain.SESSION));
					
					ActivityMain.runFunction.logDebug(TAG, "FAKE runOnUiThread - JSON IN = "+jsonHttpNearbyTaxis.toString(), null);			
	
					// Map markers must be changed on the UI thread, so onTaskComplete is posted
					// there; run does not wait for it.
					context.runOnUiThread(new Runnable()
					{					
						public void run()
						{
							onTaskComplete(jsonHttpNearbyTaxis);
						}
					});				
				}				
			}
		}
		catch (NullPointerException e) 
		{
			ActivityMain.runFunction.logDebug(TAG, "run - NullPointerException = "+ e.getClass().getName(), e);
		}
		catch (Exception e)
		{
			ActivityMain.runFunction.logDebug(TAG, "run - Exception: "+ e.getClass().getName(), e);
		}
		
		ActivityMain.runFunction.logDebug(TAG, "run - END", null);
	}
	
	@Override
	public void onTaskComplete(JSONObject json_result)
	{
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
				
		try
		{
			jsonHttpNearbyTaxis = json_result;
			
			if(jsonHttpNearbyTaxis == null)
			{
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - jsonHttpNearbyTaxis=NULL", null);				
			}
			else
			{
				// The response is split into header and content maps; the code arrives as a
				// string, so a non-numeric value ends up in the NumberFormatException handler.
				JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "run", jsonHttpNearbyTaxis);
				CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
				
				if(CODE == 1)
				{
					// An empty content map leaves the current markers untouched.
					if(JSON_MAP.mapCONTENT.size()>0)
					{
						try
						{
							// The drivers entry is read as a string and parsed into an array here.
							arTAXIS = new JSONArray(JSON_MAP.mapCONTENT.get("drivers"));
						}																		
						catch (JSONException e)
						{
							ActivityMain.runFunction.logDebug(TAG, "run - JSONException: "+ e.getClass().getName(), e);			
						}
						
						// All markers are cleared before the new ones are added, so the map shows
						// only this reply's drivers; an empty drivers array leaves the map with no
						// markers.
						ClassMappa.removeAllMarkers();
						
						for(int i=0;i<arTAXIS.length();i++)
						{
							try 
							{
								jsonTAXIS = arTAXIS.getJSONObject(i);
							} 
							catch (JSONException e) 
							{
								ActivityMain.runFunction.logDebug(TAG, "run - JSONException: "+ e.getClass().getName(), e);						
							}
							
							try 
							{
								jsonMAP = ClassJsonHelper.toMap(jsonTAXIS);
							} 
							catch (JSONException e)
							{
								ActivityMain.runFunction.logDebug(TAG, "run - JSONException: "+ e.getClass().getName(), e);							
							}
					
							// lat and lng come as strings and are parsed to doubles; a missing key
							// throws NullPointerException, which is caught by the outer handler
							// and skips the remaining drivers.
							Double geoLat = Double.parseDouble(jsonMAP.get("lat").toString());
							Double geoLng = Double.parseDouble(jsonMAP.get("lng").toString());						
							
							LatLng pointCollega = new LatLng(geoLat, geoLng);
					        
							// Each driver gets a marker at its position, drawn with
							// ActivityMain.icon_colleghi.
							ActivityMain.googleMapView.addMarker(new MarkerOptions().position(pointCollega).icon(BitmapDescriptorFactory.fromBitmap(ActivityMain.icon_colleghi)));						        
							
							ActivityMain.runFunction.logDebug(TAG, "runOnUiThread - Aggiunto collega alle coordinate "+String.valueOf(geoLat.doubleValue() / 1E06)+", "+String.valueOf(geoLng.doubleValue() / 1E06), null);	
						}
					}					
				}
				else if(CODE == -3)
				{
					ActivityMain.runFunction.onSessionExpired();				
				}
				else
				{
					// Any other code is logged and shown to the user together with the header's
					// code_error text.
					ActivityMain.runFunction.logDebug(TAG, "run - JSON ERROR "+String.valueOf(CODE)+" - "+ JSON_MAP.mapHEADER.get("code_error"), null);
					ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), String.valueOf(CODE) +" - "+ JSON_MAP.mapHEADER.get("code_error"), "OK", "");				
				}				
			}
		}
		catch (NumberFormatException e)
		{
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NumberFormatException = "+ e.getClass().getName(), e);						
		}
		catch (NullPointerException e) 
		{
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException = "+ e.getClass().getName(), e);
		}
		catch (Exception e)
		{
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception: "+ e.getClass().getName(), e);			
		}	
		
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);	
	}
}
