/*
 * Loads the driver's ride history and shows it in viewStoricoCorse as a list that can be filtered
 * by day. The history comes from the JSON cached in ActivityMain.PREFS under json_corse, or else
 * from a server request. onPreExecute switches the screen to that view and wires two toggle
 * buttons that set FILTER. When the cache key exists but is empty, it also starts a progress
 * dialog with a timeout. doInBackground parses the cached JSON, or starts ClassHttpClient with
 * this task as its listener, or, under FAKE_SERVER, parses a fixed string. onTaskComplete checks
 * the header code, stores the response, and builds the adapter through drawList. Nearly all state
 * is static and shared with ActivityMain, and each step does nothing while
 * ActivityMain.reloadStoricoCorse is false.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassStoricoCorse extends AsyncTask<String,String,String> implements ClassAsyncTaskListener {
	
	private static String JSON;
	private static JSONObject jsonHttpStoricoCorse;
	private static ClassJsonDecode JSON_MAP;
	private static String TAG;
	/**
	 * The dialog, its timeout runnable and its handler are static, so onTaskComplete can cancel a
	 * timer scheduled in onPreExecute.
	 */
	private static ProgressDialog progressDialogStoricoCorse;
	private static Runnable runnableDialog;
	private static Handler handlerDialog;
	/**
	 * Set by the timeout runnable; once true, onTaskComplete ignores any late response.
	 */
	protected static boolean isTimeout;
	
	final Activity context;
	protected static boolean isAlreadyCreated;
	protected static JSONObject jsonCORSE;
	private static JSONArray jsarCORSE;
    protected static ArrayList<ClassRowItems> listCorse;
	protected static ClassRowItems listRow;
	protected static ClassArrayStoricoCorse adapterStoricoCorse;
	protected static ListView lvCorse;
	protected static TextView txtEMPTY;
	/**
	 * Number of days back that drawList keeps rides for. 9999 is the value used when neither
	 * filter button is checked, and it reaches back about 27 years.
	 */
	protected static Integer FILTER = 9999;
	protected static String CORSA_DATA;
	protected static String CORSA_PARTENZA;
    protected static Integer CORSA_DISTANZA = 0;
	protected static Integer CORSA_DURATA = 0;
	protected static Integer CODE = 0;
	/**
	 * True when the data must come from the server, false when the cached json_corse was parsed.
	 * onPostExecute and onTaskComplete read it to pick their path.
	 */
	protected static boolean doHttpRequest;
	
    public ClassStoricoCorse(Activity c) {
    	this.context = c;
    }
    
    @Override
	protected void onPreExecute(){
		// TAG is static, so the logs of the static drawList use the value set by the last
		// onPreExecute.
		TAG = context.getString(R.string.app_name) + " - ClassStoricoCorse";
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START", null);
		
		try {
			// A non-empty cache only gets a centred loading message. A key that is present but
			// empty gets the blocking dialog plus the timeout. A missing key gets neither,
			// although doInBackground still sends the request.
			if (ActivityMain.reloadStoricoCorse) {
				if (ActivityMain.PREFS.contains("json_corse")) {
					if (ActivityMain.PREFS.getString("json_corse", "").length() > 0) {
						ActivityMain.runFunction.showMessageCenter(context.getString(R.string.storico_corse_loading), true);
					} else {
						progressDialogStoricoCorse = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.storico_corse_loading));
						isTimeout = false;
						
						// On timeout this marks isTimeout, cancels ActivityMain.classStoricoCorse,
						// closes the dialog and shows server_error_1. It leaves reloadStoricoCorse
						// true so that the next run loads again.
						runnableDialog = new Runnable() {
							@Override
							public void run() {
								isTimeout = true;
								ActivityMain.classStoricoCorse.cancel(true);
								ActivityMain.runFunction.closeProgressDialog(TAG, "onPreExecute", progressDialogStoricoCorse);
								ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
								ActivityMain.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN", null);
								ActivityMain.reloadStoricoCorse = true;
							}
						};
						handlerDialog = new Handler();
						// timerTimeout is in seconds; for example, 30 becomes a 30000 ms delay.
						handlerDialog.postDelayed(runnableDialog, ActivityMain.timerTimeout * 1000);
						ActivityMain.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED", null);
					}
				}
			} else {
				ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Nessuna modifica nei dati, salto...", null);
			}
			
			// Adds viewStoricoCorse to mainLayout if it is not already a child. It then makes it
			// the only visible child by setting every other child to GONE.
			if (ActivityMain.currentView != "viewStoricoCorse") {
				ActivityMain.runFunction.logDebug(TAG, "onPreExecute - currentView=" + ActivityMain.currentView + ", change to viewStoricoCorse...", null);
	        	if (ActivityMain.mainLayout.indexOfChild(ActivityMain.viewStoricoCorse) == -1) {
	        		ActivityMain.mainLayout.addView(ActivityMain.viewStoricoCorse);
	        	}
	        	for (int i=0; i < ActivityMain.mainLayout.getChildCount(); i++) {  
	        		if (ActivityMain.mainLayout.getChildAt(i) == ActivityMain.viewStoricoCorse) {
	        			ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE); 
	        	    } else {
	        	    	ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
	        	    }  
	        	}
				ActivityMain.currentView = "viewStoricoCorse";
				ActivityMain.runFunction.drawBottomButtons(2, true, 255);
			}
				
			final String label_1day = context.getString(R.string.storico_corse_button_1day);
			
			ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
			ActivityMain.btnLEFT.setText(label_1day);
			ActivityMain.btnLEFT.setTextOn(label_1day);
			ActivityMain.btnLEFT.setTextOff(label_1day);
			ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_black_green);
			ActivityMain.btnLEFT.setEnabled(true);
			ActivityMain.btnLEFT.setClickable(true);
			ActivityMain.btnLEFT.setChecked(false);
			// Toggles the 1-day filter. Checking it unchecks the 7-day button, and a second click
			// returns FILTER to 9999. The list is rebuilt only if rides were already loaded into
			// jsarCORSE.
			ActivityMain.btnLEFT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FILTER != 1){
						ActivityMain.btnRIGHT.setChecked(false);
						ActivityMain.btnLEFT.setChecked(true);
						FILTER = 1;
					} else {
						ActivityMain.btnLEFT.setChecked(false);
						FILTER = 9999;
					}
					ActivityMain.runFunction.logDebug(TAG, "btnLEFT.CLICK - FILTER=" + FILTER.toString(), null);
					
					if (jsarCORSE != null){
						drawList(context);
					}
					// drawList refills listCorse, and this call refreshes the adapter built over
					// it. If the history was never loaded, there is no adapter and nothing is
					// redrawn.
					if (adapterStoricoCorse != null){
						adapterStoricoCorse.notifyDataSetChanged();
					}
				}
			});
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - btnLEFT OK", null);
			
			final String label_7days = context.getString(R.string.storico_corse_button_7days);
			ActivityMain.btnRIGHT.setVisibility(View.VISIBLE);
			ActivityMain.btnRIGHT.setText(label_7days);
			ActivityMain.btnRIGHT.setTextOn(label_7days);
			ActivityMain.btnRIGHT.setTextOff(label_7days);
			ActivityMain.btnRIGHT.setBackgroundResource(R.drawable.button_black_green);
			ActivityMain.btnRIGHT.setEnabled(true);
			ActivityMain.btnRIGHT.setClickable(true);
			ActivityMain.btnRIGHT.setChecked(false);
			// Mirror of the left button for the 7-day filter, so at most one of the two is
			// checked.
			ActivityMain.btnRIGHT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FILTER != 7){
						ActivityMain.btnLEFT.setChecked(false);
						ActivityMain.btnRIGHT.setChecked(true);
						FILTER = 7;
					} else {
						ActivityMain.btnRIGHT.setChecked(false);
						FILTER = 9999;
					}
					ActivityMain.runFunction.logDebug(TAG, "btnRIGHT.CLICK - FILTER=" + FILTER.toString(), null);
					
					if (jsarCORSE != null){
						drawList(context);
					}
					if (adapterStoricoCorse != null){
						adapterStoricoCorse.notifyDataSetChanged();
					}
				}
			});
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - btnRIGHT OK", null);
			
			// The list view is looked up and its adapter cleared only on reload. An unchanged
			// history keeps the adapter it already shows. The empty view appears while no adapter
			// is set.
			if (ActivityMain.reloadStoricoCorse) {
				lvCorse = (ListView) ActivityMain.viewStoricoCorse.findViewById(android.R.id.list);
				lvCorse.setEmptyView(ActivityMain.viewStoricoCorse.findViewById(android.R.id.empty));
				lvCorse.setAdapter(null);
			}
			
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Exception - " + e.getClass().getName(), e);
		}
		
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - END", null);
		
		super.onPreExecute();
	}

    @Override
	protected void onProgressUpdate(String... progress) {
		ActivityMain.runFunction.logDebug(TAG, "onProgressUpdate", null);
		super.onProgressUpdate(progress);
	}
    
    @Override
	protected void onCancelled(){
    	// Clears the shared response so that a cancelled run leaves no stale result behind.
    	jsonHttpStoricoCorse = null;
		ActivityMain.runFunction.logDebug(TAG, "onCancelled - jsonHttpStoricoCorse=null", null);
		super.onCancelled();
	}
    
    @Override
	protected String doInBackground(String... params) {
    	ActivityMain.runFunction.logDebug(TAG, "doInBackground - START", null);
		
    	// Cancellation is checked before the cache read, before the request, and at the end. Each
    	// check clears the shared response and returns null.
    	try {
    		/* Interrompi ora? */
	    	if (isCancelled()) {
	    		jsonHttpStoricoCorse = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
	    		return null;
			}
	    	
    		// With a non-empty cache, the header and content map are decoded here on the worker
    		// thread. onTaskComplete then reuses JSON_MAP without decoding again. If the cached
    		// text is not valid JSON, the exception is only logged and doHttpRequest is left
    		// unassigned.
    		if (ActivityMain.reloadStoricoCorse) {
    			if (ActivityMain.PREFS.contains("json_corse")) {
        			String sJsonPrefs = ActivityMain.PREFS.getString("json_corse", "");
        			if (sJsonPrefs.length() > 0) {
        				try {
        					ActivityMain.runFunction.logDebug(TAG, "doInBackground - GET json_corse from PREFS - value=" + sJsonPrefs, null);
        					jsonHttpStoricoCorse = new JSONObject(sJsonPrefs);
        					JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "doInBackground", jsonHttpStoricoCorse);
        					doHttpRequest = false;
        				} catch (JSONException e) {
        					ActivityMain.runFunction.logDebug(TAG, "doInBackground json_corse - JSONException: " + e.getClass().getName(), e); 
        				}
        			} else {
        				doHttpRequest = true;
        			}
        		} else {
        			doHttpRequest = true;
        		}
	    		
	    		/* Interrompi ora? */
	    		if (isCancelled()) {
	    			jsonHttpStoricoCorse = null;
					ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (2)", null);
		    		return null;
    			}
	    		
	    		if (doHttpRequest) {
	    			/* Estraggo il JSON */
	    			JSON = context.getString(R.string.json_driverGetRides);
	    			// The request template carries an @SESSION placeholder that must hold the live
	    			// session before sending.
	    			JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
	    			
	    			if (!ActivityMain.FAKE_SERVER) {
	    				/* Avvia la connessione web */
	    				jsonHttpStoricoCorse = null;
	    				ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
	    				httpclient.execute(ActivityMain.URL, JSON, "");
	    			} else {
	    				ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON OUT = " + JSON, null);
	    				
	    				// Fixed response with the same header and content layout that
	    				// onTaskComplete expects, with a header code of 1.
	    				final String dummy = "{\"content\":{\"list\":[{\"tempo_corsa\":\"186\",\"stato\":\"4\",\"rif_user\":\"126\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"taxi_rating\":\"5\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":\"169\",\"data_close\":\"2013-04-03 16:59:53\",\"partenza_lng\":\"9.142041\",\"costo\":\"2.48\",\"cognome\":\"\",\"id\":\"746\",\"partenza_indirizzo\":\"Via Salvatore Rosa, Milano, MI, Italia\",\"id_corsa\":\"766\",\"lunghezza\":\"5260\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"data_insert\":\"2013-04-03 16:56:47\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"1174\",\"stato\":\"5\",\"rif_user\":\"126\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"taxi_rating\":\"5\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":\"169\",\"data_close\":\"2013-04-03 16:56:47\",\"partenza_lng\":\"9.142041\",\"costo\":\"1.8\",\"cognome\":\"\",\"id\":\"745\",\"partenza_indirizzo\":\"Via dai Piedi, Milano, MI, Italia\",\"id_corsa\":\"765\",\"lunghezza\":\"0\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"data_insert\":\"2013-04-03 16:37:13\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"330\",\"stato\":\"4\",\"rif_user\":\"126\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"taxi_rating\":\"3\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":\"169\",\"data_close\":\"2013-04-13 16:28:00\",\"partenza_lng\":\"9.142041\",\"costo\":\"5.59\",\"cognome\":\"\",\"id\":\"744\",\"partenza_indirizzo\":\"Via Vai, Milano, MI, Italia\",\"id_corsa\":\"764\",\"lunghezza\":\"2917\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"data_insert\":\"2013-04-13 16:27:27\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"449\",\"stato\":\"5\",\"rif_user\":\"126\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"taxi_rating\":\"5\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":\"169\",\"data_close\":\"2013-04-15 16:27:26\",\"partenza_lng\":\"9.142041\",\"costo\":\"5.59\",\"cognome\":\"\",\"id\":\"743\",\"partenza_indirizzo\":\"Via di Qua, Milano, MI, Italia\",\"id_corsa\":\"763\",\"lunghezza\":\"2917\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"data_insert\":\"2013-15-03 16:19:57\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"69\",\"stato\":\"5\",\"rif_user\":\"126\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"taxi_rating\":\"5\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":\"169\",\"data_close\":\"2013-04-03 16:19:57\",\"partenza_lng\":\"9.142041\",\"costo\":\"5.59\",\"cognome\":\"\",\"id\":\"742\",\"partenza_indirizzo\":\"Via Salvatore Rosa, Milano, MI, Italia\",\"id_corsa\":\"762\",\"lunghezza\":\"2917\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"data_insert\":\"2013-04-03 16:18:48\",\"arrivo_indirizzo\":\"\"}]},\"header\":{\"type\":\"driverGetRides\",\"session\":\"@SESSION\",\"code\":1}}";
	    				jsonHttpStoricoCorse = new JSONObject(dummy.replace("@SESSION", ActivityMain.SESSION));
	    				ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON IN = " + jsonHttpStoricoCorse.toString(), null);
	    				
	    				// onTaskComplete touches views, so under FAKE_SERVER the parsed response
	    				// is posted to the UI thread rather than handled on the worker thread.
	    				context.runOnUiThread(new Runnable() {
	    					@Override
	    			        public void run () {
	    						onTaskComplete(jsonHttpStoricoCorse);
	    			        }
	    			    });
	    			}    			
	    		}
			} else {
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - Nessuna modifica nei dati, salto...", null);
			}
    		
    		/* Interrompi ora? */
			if (isCancelled()) {
				jsonHttpStoricoCorse = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (3)", null);
				return null;
			}

		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - Exception - " + e.getClass().getName(), e);
		}
		
    	ActivityMain.runFunction.logDebug(TAG, "doInBackground - END", null);
    	return null;
	}

    @Override
	protected void onPostExecute(String result){
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - START", null);
		
		// isAlreadyCreated is set only on runs that reload. The cached path is finished here by
		// calling onTaskComplete directly. The HTTP path reaches onTaskComplete through the
		// request's listener instead, so it is not called a second time.
		if (ActivityMain.reloadStoricoCorse){
			isAlreadyCreated = true;
			
			ActivityMain.runFunction.logDebug(TAG, "onPostExecute - END", null);
			super.onPostExecute("");
			
			if (!doHttpRequest){
				ActivityMain.runFunction.logDebug(TAG, "onPostExecute - doHttpRequest=false - Calling onTaskComplete...", null);
				onTaskComplete(jsonHttpStoricoCorse);
			}
		} else {
			ActivityMain.runFunction.logDebug(TAG, "onPostExecute - Nessuna modifica nei dati, salto...", null);
		}
	}
      
	@Override
	public void onTaskComplete(JSONObject json_result){
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try {
			// A response arriving after the timeout fired is dropped. The runnable has already
			// shown the error and re-armed the reload.
			if (isTimeout) {
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
			} else if (ActivityMain.reloadStoricoCorse) {
				jsonHttpStoricoCorse = json_result;
				
				// A null response means the request failed, was cancelled, or the cache read
				// failed. The timer and dialog are torn down, the error is shown, and
				// reloadStoricoCorse stays true so that the next run retries.
				if (jsonHttpStoricoCorse == null) {
					ActivityMain.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL", null);
					if (handlerDialog != null && runnableDialog != null) {
						handlerDialog.removeCallbacks(runnableDialog);
					}
					ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogStoricoCorse);
					ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpElencoRichieste=NULL", null);
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
					ActivityMain.reloadStoricoCorse = true;	
				} else {
					// Only a fresh server response needs decoding here; on the cached path
					// JSON_MAP was filled in doInBackground.
					if (doHttpRequest) {
						ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON IN = " + jsonHttpStoricoCorse.toString(), null);
						JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpStoricoCorse);
					}
					
					// A missing or non-numeric code makes parseInt throw. The exception lands in
					// the generic catch, and the timer and dialog cleanup below is skipped.
					CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code")); 
					
					// Code 1 is success, -3 means the session expired, and any other code is shown
					// with the header's code_error text.
					if (CODE == 1){
						// An empty content map stores nothing and draws nothing, but
						// reloadStoricoCorse is still cleared below.
						if (JSON_MAP.mapCONTENT.size() > 0){
							// Caching the raw response means the next run can take the cached path
							// without a request.
							ActivityMain.PREFS.edit().putString("json_corse", jsonHttpStoricoCorse.toString()).commit();
							ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - store json_corse - value=" + jsonHttpStoricoCorse.toString(), null);
							
							// A fresh list is created before drawList, which clears and fills
							// listCorse and fails on null.
							listCorse = new ArrayList<ClassRowItems>();
							
							String listJson = JSON_MAP.mapCONTENT.get("list");
							// jsarCORSE is static and not reset here. When list is absent, an
							// array from an earlier run, if any, is drawn.
							if (listJson != null){
								jsarCORSE = new JSONArray(listJson);
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON_MAP.mapCONTENT.get(list)=NULL!", null);
							}
							
							if (jsarCORSE != null){
								drawList(context);
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onPostExecute - jsarCORSE=NULL!", null);
							}
							
							if (listCorse != null){
								adapterStoricoCorse = new ClassArrayStoricoCorse(context, R.layout.activity_main_corse, listCorse);
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onPostExecute - listCorse=NULL!", null);
							}
							
							if (adapterStoricoCorse != null){
								if (lvCorse != null){
									lvCorse.setAdapter(adapterStoricoCorse);
								} else {
									ActivityMain.runFunction.logDebug(TAG, "onPostExecute - lvCorse=NULL!", null);
								}
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onPostExecute - adapterStoricoCorse=NULL!", null);
							}
						}
					} else if (CODE == -3){
						ActivityMain.runFunction.onSessionExpired();
					} else {
						ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
						ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
					}
					
					// Cleared after any non-null response, error codes included. Later runs skip
					// loading until something sets the flag again.
					ActivityMain.reloadStoricoCorse = false;
					
					ActivityMain.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL", null);
					if (handlerDialog != null && runnableDialog != null) {
						handlerDialog.removeCallbacks(runnableDialog);
					}
					ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogStoricoCorse);
				}		
			} else {
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Nessuna modifica nei dati, salto...", null);
			}
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
		}
		
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}
	
	/**
	 * Refills listCorse from jsarCORSE, keeping rides whose data_insert is no older than FILTER
	 * days. It is called on load and from both filter buttons.
	 */
	protected static void drawList(Context context){
		ActivityMain.runFunction.logDebug(TAG, "drawList - START", null);
		
		try {
			Integer numGiorni = FILTER;
			// Cutoff = now minus FILTER days in milliseconds. For example, FILTER 7 gives 7 *
			// 86,400,000 = 604,800,000 ms. The last factor is a long, so the product is computed
			// as long from that step.
			Long fromDate = System.currentTimeMillis() - (numGiorni * 24 * 60 * 60 * 1000L);
			listCorse.clear();
			
			ActivityMain.runFunction.logDebug(TAG, "drawList - jsarCORSE.length=" + String.valueOf(jsarCORSE.length()), null);
			// The catch blocks sit outside the loop. A ride missing a key gives a
			// NullPointerException, and non-numeric lunghezza or tempo_corsa gives a
			// NumberFormatException. Either one stops the whole loop, keeping only the rows added
			// before it.
			for (int i=0; i < jsarCORSE.length(); i++){
				jsonCORSE = jsarCORSE.getJSONObject(i);
				Map<String, Object> jsonMAP = ClassJsonHelper.toMap(jsonCORSE);
				
				/* Estraggo corsa_data */
				CORSA_DATA = jsonMAP.get("data_insert").toString();
				
				/* Estraggo corsa_partenza */
				CORSA_PARTENZA = jsonMAP.get("partenza_indirizzo").toString();
				
				/* Estraggo distanza */
				CORSA_DISTANZA = Integer.parseInt(jsonMAP.get("lunghezza").toString());
				
				/* Estraggo durata */
				CORSA_DURATA = Integer.parseInt(jsonMAP.get("tempo_corsa").toString());
				
				// Turns the server timestamp, pattern yyyy-MM-dd HH:mm:ss, into a day/month/year
				// label without the time.
				SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd/MM/yyyy");
				// If parsing fails, the date stays at the current time and CORSA_DATA keeps the
				// raw string. Such a ride therefore always passes the filter.
				Date dCORSA_DATA = new Date();
				
				try{
					dCORSA_DATA = dateFormatFrom.parse(CORSA_DATA);
					CORSA_DATA = dateFormatTo.format(dCORSA_DATA);
				} catch (ParseException e) {
					ActivityMain.runFunction.logDebug(TAG, "getStoricoCorse - ParseException: " + e.getClass().getName(), e);
				}

				// Rides at or after the cutoff become rows. The raw date, meters and seconds are
				// stored beside the formatted strings.
				if (dCORSA_DATA.getTime() >= fromDate){
					listRow = new ClassRowItems();
					listRow.txtCorsaData = CORSA_DATA;
					listRow.txtCorsaDataRaw = dCORSA_DATA;
					listRow.txtCorsaPartenza = CORSA_PARTENZA;
					listRow.txtCorsaDistanzaRaw = CORSA_DISTANZA;
					listRow.txtCorsaDistanza = ActivityMain.runFunction.getKmFromMeters(CORSA_DISTANZA);
					listRow.txtCorsaDurataRaw = CORSA_DURATA;
					listRow.txtCorsaDurata = ActivityMain.runFunction.getHoursFromSeconds(CORSA_DURATA);
					listCorse.add(listRow);
				}
			}
		} catch (JSONException e) {
			ActivityMain.runFunction.logDebug(TAG, "drawList - JSONException: " + e.getClass().getName(), e);
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "drawList - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "drawList - Exception - " + e.getClass().getName(), e);
		}
		
		// This logs the count after an error too. It relies on listCorse being non-null, since
		// this line sits outside the try.
		ActivityMain.runFunction.logDebug(TAG, "drawList - FILTER=" + FILTER + ", ITEMS=" + String.valueOf(listCorse.size()), null);
		ActivityMain.runFunction.logDebug(TAG, "drawList - END", null);
	}

}
