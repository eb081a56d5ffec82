/*
 * Polls the server for either the open call requests or the state of the current ride, and updates
 * the shared state in ActivityMain and the screen from the reply. run picks the request template
 * from ActivityMain.ID_CORSA, fills in the session, and either sends it through ClassHttpClient
 * or, when FAKE_SERVER is set, builds a fixed reply locally and posts it to the UI thread. Both
 * paths end in onTaskComplete. With header code 1 and TAXI_STATUS AVAILABLE, it stores the list,
 * fills the request rows if that view is showing, and raises a notification for a new highest
 * rif_corsa. With code 1 and any other status, it follows the ride state and the payment status.
 * Codes -3 and -16 end the session or the ride. All fields except context are static, so every
 * instance shares them.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends TimerTask so run can be scheduled repeatedly. Implements the listener so ClassHttpClient
 * can hand its reply back to onTaskComplete.
 */
public class ClassPullRichieste extends TimerTask implements ClassAsyncTaskListener{

	/**
	 * Holds the last reply. It is static so the anonymous Runnable in run can read it.
	 * onTaskComplete reassigns it from its argument on every call.
	 */
	private static JSONObject jsonHttpPullRichieste=null;
	private static ClassJsonDecode JSON_MAP;
	private static JSONArray jsarRICHIESTE;
	private static ArrayList<ClassRowItems> listRichieste;
	private static ClassArrayElencoRichieste adapterElencoRichieste;
	private static String TAG;
	private static int CODE;
	private static String JSON;
	/**
	 * Scratch values for one request row. They are overwritten on each pass of the row loop and
	 * copied into a fresh ClassRowItems before the next pass.
	 */
	private static String CORSA_ID;
	private static String CORSA_PASSEGGERI;
	private static String CORSA_INDIRIZZO;
	private static String CORSA_TEMPO;
	private static String CORSA_DISTANZA;
	private static ClassRowItems listRow;
	/**
	 * Must also implement AdapterView.OnItemClickListener, because onTaskComplete casts it to that
	 * type. Otherwise the cast throws and the generic catch only logs it.
	 */
	final Activity context;

	public ClassPullRichieste(Activity context) {
		this.context = context;
	}
	
	public void run() {
		TAG = context.getString(R.string.app_name) + " - ClassPullRichieste";
		ActivityMain.runFunction.logDebug(TAG,"run - START",null);
		try {
			// A zero ride id means no ride is in progress, so the request asks for the pending
			// calls. Otherwise it asks for ride ID_CORSA; for example, 42 replaces "@ID_CORSA"
			// with "42".
			if (ActivityMain.ID_CORSA == 0) {
		        JSON = context.getString(R.string.json_driverGetCalls);
			} else {
		        JSON = context.getString(R.string.json_driverGetCurrentRide);
		        JSON = JSON.replace("@ID_CORSA", Integer.toString(ActivityMain.ID_CORSA));
			}
	        // Replaced after the branch so that whichever template was chosen gets the current
	        // session.
	        JSON=JSON.replace("@SESSION", ActivityMain.SESSION);
	        if (!ActivityMain.FAKE_SERVER) {
	    
	        	// Cleared before the asynchronous call. The reply arrives later through
	        	// onTaskComplete, not here.
	        	jsonHttpPullRichieste=null;	
	        	
	    		ClassHttpClient httpclient = new ClassHttpClient(context,this,false);
	    		// Returns without waiting. Passing this as the listener is what routes the result
	    		// to onTaskComplete.
	    		httpclient.execute(ActivityMain.URL,JSON,"");
	    		
	    	} else {
	    		ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON OUT = " + JSON, null);
		        //FAKE JSON
		        String json_result="{\"content\":{\"list\":[{\"tempo_corsa\":\"0\",\"stato\":\"1\",\"rif_user\":\"888\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"visualizzata\":\"1\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":null,\"telefono\":\"393481234567\",\"data_close\":\"0000-00-00 00:00:00\",\"partenza_lng\":\"9.142041\",\"costo\":\"0\",\"date\":\"2013-04-14 22:26:39\",\"cognome\":\"\",\"id\":\"999\",\"partenza_indirizzo\":\"Via Esempio, Milano, MI, Italia\",\"lunghezza\":\"0\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"rif_corsa\":\"999\",\"data_insert\":\"2013-04-13 22:26:39\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"0\",\"stato\":\"1\",\"rif_user\":\"666\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"visualizzata\":\"1\",\"partenza_lat\":\"45.400000\",\"rif_taxi\":null,\"telefono\":\"393480000000\",\"data_close\":\"0000-00-00 00:00:00\",\"partenza_lng\":\"9.100000\",\"costo\":\"0\",\"date\":\"2013-04-14 22:26:39\",\"cognome\":\"\",\"id\":\"998\",\"partenza_indirizzo\":\"Via dai Piedi, Milano, MI, Italia\",\"lunghezza\":\"0\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":2},\"rif_corsa\":\"998\",\"data_insert\":\"2013-04-13 22:26:39\",\"arrivo_indirizzo\":\"\"}]},\"header\":{\"type\":\"driverGetCalls\",\"session\":\"@SESSION\",\"code\":1}}";
		        json_result=json_result.replace("@SESSION",ActivityMain.SESSION);
		        jsonHttpPullRichieste = new JSONObject(json_result);
			
				ActivityMain.runFunction.logDebug(TAG,"FAKE doInBackground - JSON IN = " + jsonHttpPullRichieste.toString(), null);
				//Simulo onPostExecute
	            context.runOnUiThread(new Runnable() {
	                public void run() {
	                	onTaskComplete(jsonHttpPullRichieste);
	                }
	            });
			}
			
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG,"run - NullPointerException = " + e.getClass().getName(), e);
		} catch (Exception e1) {
			ActivityMain.runFunction.logDebug(TAG,"run - Exception: " + e1.getClass().getName(), e1);
		}
		ActivityMain.runFunction.logDebug(TAG,"run - END",null);
	}

	/**
	 * A null reply means the request failed; server_error_1 is shown and nothing else changes. Any
	 * exception partway through is caught at the end, so updates already made stay in place.
	 */
	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - START",null);
		try {
			jsonHttpPullRichieste=json_result;
			if (jsonHttpPullRichieste==null) {
				// Connessione al server non riuscita
				ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - ERROR: jsonHttpPullRichieste=NULL",null);
				ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
			} else {
				JSON_MAP=ActivityMain.runFunction.getServerResponse(TAG,"onTaskComplete", jsonHttpPullRichieste);
				// A missing or non-numeric "code" throws, lands in the generic catch, and skips
				// all handling for this reply.
				CODE=Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
				if(CODE==1) {
					// STATUS=AVAILABLE
					if (ActivityMain.TAXI_STATUS.equalsIgnoreCase("AVAILABLE")) {
						// The branch depends on TAXI_STATUS, not on which request run sent.
						// The rows' accept buttons read ActivityMain.jsarRICHIESTE by position.
						jsarRICHIESTE = ActivityMain.jsarRICHIESTE = new JSONArray(JSON_MAP.mapCONTENT.get("list"));
						ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - jsarRICHIESTE=" + String.valueOf(jsarRICHIESTE.length()),null);
						// SE currentView == viewElencoRichieste allora riempio lvRichieste
						if (ActivityMain.currentView == "viewElencoRichieste") {
							// Rows are rebuilt from scratch on each poll, and a new adapter
							// replaces the old one rather than updating it.
							listRichieste=new ArrayList<ClassRowItems>();
							for (int i = 0; i < jsarRICHIESTE.length(); i++) {
								// Map.get returns null for an absent key, so a row without id,
								// partenza_indirizzo or preferenze throws on toString. That ends
								// the whole update, including the notification below.
								Map<String, Object> jsonMAP = ClassJsonHelper.toMap(jsarRICHIESTE.getJSONObject(i));
								CORSA_ID=jsonMAP.get("id").toString();
								CORSA_INDIRIZZO=jsonMAP.get("partenza_indirizzo").toString();
								// preferenze is parsed again from its string form to read
								// numero_posti; for example, {"numero_posti":2} gives "2".
								JSONObject jsonPASSEGGERI=new JSONObject(jsonMAP.get("preferenze").toString());
								CORSA_PASSEGGERI=jsonPASSEGGERI.get("numero_posti").toString();
								// Reset for each row so that an unparsable data_insert leaves the
								// time blank instead of reusing the previous row's value.
								CORSA_TEMPO="";
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
								try {
									String data_insert = jsonMAP.get("data_insert").toString();
									// For example, "2013-04-13 22:26:39" parses and is then
									// formatted as "22:26".
									Date date = sdf.parse(data_insert);
									SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm",Locale.getDefault());
									try {
										CORSA_TEMPO = sdf1.format(date);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								CORSA_DISTANZA=jsonMAP.get("partenza_indirizzo").toString();
								listRow=new ClassRowItems();
								listRow.txtCorsaID=CORSA_ID;
								listRow.txtCorsaPasseggeri=CORSA_PASSEGGERI;
								listRow.txtCorsaIndirizzo=CORSA_INDIRIZZO;
								listRow.txtCorsaTempo=CORSA_TEMPO;
								listRow.txtCorsaDistanza=CORSA_DISTANZA;
								listRichieste.add(listRow);
							}
							if (listRichieste != null) {
								adapterElencoRichieste = new ClassArrayElencoRichieste(context, R.layout.activity_main_richieste, listRichieste);
								ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - adapterElencoRichieste - listRichieste=" + String.valueOf(listRichieste.size()),null);
							} else {
								ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - listRichieste=NULL!",null);
							}
							if (adapterElencoRichieste != null) {
								if (ActivityMain.lvRichieste != null) {
									ActivityMain.lvRichieste.setAdapter(adapterElencoRichieste);
									ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - adapterElencoRichieste REFRESH",null);
								} else {
									ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - lvRichieste=NULL!",null);
								}
							} else {
								ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - adapterElencoRichieste=NULL!",null);
							}
							if (ActivityMain.lvRichieste != null) {
								// Clicks on a row go to the hosting activity. The listener is set
								// again on every poll.
								ActivityMain.lvRichieste.setOnItemClickListener((AdapterView.OnItemClickListener) context);
							}
						}
						// Se ci sono richieste genero la notifica
						if (jsarRICHIESTE.length() > 0) {
							String msg_alert = "Nuova corsa in arrivo!";
							String msg_type = "richiesta";
							int msg_rif_corsa = 0;
							//Cerco il rif_corsa massimo
							for (int i = 0; i < jsarRICHIESTE.length(); i++) {
								Map<String, Object> jsonMAP = ClassJsonHelper.toMap(jsarRICHIESTE.getJSONObject(i));
								int dummy = Integer.parseInt(jsonMAP.get("rif_corsa").toString());
								if (dummy > msg_rif_corsa) {
									msg_rif_corsa = dummy;
								}
							}
							//Costruisco il msg da inviare al params della receiver
							Intent intent = new Intent(GCMCommonUtilities.DISPLAY_MESSAGE_ACTION);
							intent.putExtra(GCMCommonUtilities.EXTRA_MESSAGE, msg_alert);
							intent.putExtra("type", msg_type);
							intent.putExtra("rif_corsa", String.valueOf(msg_rif_corsa));
							intent.putExtra("badge", "1");
							//Visualizzo la msg solo se il tassista non è occupato ed è localizzato
							if (!ActivityMain.TAXI_HIDDEN && ActivityMain.location != null) {
								//E' una richiesta nuova?
								if (msg_rif_corsa > ActivityMain.ID_CORSA_RICHIESTE) {
									ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - Nuova corsa n. " + String.valueOf(msg_rif_corsa) + " - Genero la NOTIFICA!",null);
									ActivityMain.ID_CORSA_RICHIESTE=msg_rif_corsa;
									GCMCommonUtilities.displayMessage(context, msg_alert, intent);
									// msg_type is fixed to "richiesta" above, so every new request
									// also switches to the request view through btnRICHIESTE.
									if (msg_type.equalsIgnoreCase("richiesta")) {
										ActivityMain.btnRICHIESTE.performClick();
									}
								} else {
									ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - Ultima corsa notificata n. " + String.valueOf(ActivityMain.ID_CORSA_RICHIESTE) + " - NON genero la NOTIFICA!",null);
								} 
							} else {
								if (ActivityMain.TAXI_HIDDEN) ActivityMain.runFunction.logDebug(TAG,"onMessage - Notifica nuova corsa non visualizzata - Tassista OCCUPATO",null);
								if (ActivityMain.location == null) ActivityMain.runFunction.logDebug(TAG,"onMessage - Notifica nuova corsa non visualizzata - Tassista NON LOCALIZZATO",null);
							}
						}
					} else {
						ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - " + JSON_MAP.toString(),null);
						// Without idCorsa in the content, the reply is only logged and no ride or
						// payment handling runs.
						String dummy=JSON_MAP.mapCONTENT.get("idCorsa");
						if(dummy!=null){
							int idCorsa = Integer.parseInt(dummy);
							ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - ID_CORSA="+ActivityMain.ID_CORSA+", driverGetCurrentRide="+String.valueOf(idCorsa),null);
							
							//CONTROLLO STATO CORSA
							if(Integer.parseInt(JSON_MAP.mapCONTENT.get("stato"))==5){
		                        ActivityMain.rideCanceled(context);
							} else {

								/* 
								* CONTROLLO CORSA CORRENTE --> 2 CASI POSSIBILI:
								*	. stato 9 --> TAXI_STATUS=ONBOARD
								*	. stato 3 --> TAXI_STATUS=DELIVERING
								*/
								
								//Controllo stato corsa
			                	Log.i(TAG, "Controllo stato.");
			                	String currentState = JSON_MAP.mapCONTENT.get("stato");
			                	
			                	Log.i(TAG, "currentState = '" + currentState + "'");
			                	// Each transition acts only when TAXI_STATUS differs. The message,
			                	// the map closing and the saved preference therefore happen once
			                	// per change, not on every poll.
			                	if (currentState.equals("9")) {
			                		if (!ActivityMain.TAXI_STATUS.equalsIgnoreCase("ONBOARD")) {
					       				Log.i(TAG, "Lo stato è userOnBoard");
			                			ActivityMain.TAXI_STATUS = "ONBOARD";
			                			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
										ActivityMain.runFunction.showMessageCenter(context.getString(R.string.message_userOnBoard),true);
					       				ActivityMain.handlerCloseMappa();
					       				Log.i(TAG, "Modificato stato taxi in ONBOARD");
			                		}
			                	}
			                	else if (currentState.equalsIgnoreCase("3")) 
			                	{
			                		if (!ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING")) {
			                			ActivityMain.TAXI_STATUS = "DELIVERING";
			                			ActivityMain.runFunction.drawTaxiButton();
			                			
			                			ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
										ActivityMain.runFunction.showMessageCenter(context.getString(R.string.mappa_corsa_delivering),true);
										ActivityMain.handlerCloseMappa();
										ClassMappa.zoomAll();
			                		}
			                	}
						        //Controllo pagamento digitale
			                	JSONObject payment = new JSONObject(JSON_MAP.mapCONTENT.get("payment"));
			                	if (payment != null) {
			                		int status = payment.getInt("status");
			                		// Statuses 3 and 5 close the ride: a dialog is shown, the ride
			                		// text is cleared and the saved ride data is reset.
			                		if (status == 3 || status == 5) { //success or cancelled
			                    		ActivityMain.btnTAXI.setEnabled(true);
			                    		
			                    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			                    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        						public void onClick(DialogInterface arg0, int arg1) {
			        							
			        						}
			        					});
			        		        	if (status == 3) {
			                    			builder.setMessage(R.string.payment_success);
			        		        	}
			        		        	else if (status == 5) {
			        		        		// On cancellation, an open payment activity is told
			        		        		// about the timeout before the dialog appears.
			        		        		if (ActivityMain.activityDigitalPayment != null) {
			        		        			ActivityMain.activityDigitalPayment.fireTimeoutPayment();
			        		        		}
			                    			builder.setMessage(R.string.payment_cancelled);
			        		        	}
			                    		AlertDialog dialog = builder.create();
			                    		dialog.show();
					        		
								        ActivityMain.txtDatiCorsa.setText("");
								        ActivityMain.txtDatiCorsa.setVisibility(View.INVISIBLE);
			                    		
								        // Setting ID_CORSA to 0 and TAXI_STATUS to AVAILABLE
								        // switches the next run back to driverGetCalls and the
								        // request-list branch.
								        ActivityMain.TAXI_STATUS="AVAILABLE";
								        ActivityMain.ID_CORSA = 0;
										// Each key is written with its own commit, so the
										// preferences are saved one at a time.
										ActivityMain.PREFS.edit().putInt("id_corsa",ActivityMain.ID_CORSA).commit();
										ActivityMain.PREFS.edit().putString("taxi_status",ActivityMain.TAXI_STATUS).commit();
										ActivityMain.PREFS.edit().putString("json_corsa","").commit();
										ActivityMain.PREFS.edit().putString("json_corse","").commit();
										ActivityMain.PREFS.edit().putFloat("cliente_lat",0).commit();
										ActivityMain.PREFS.edit().putFloat("cliente_lng",0).commit();
										ActivityMain.reloadStoricoCorse=true;
										ActivityMain.runFunction.drawMapInterface();
										ActivityMain.btnCORSE.performClick();
								        						
			                        } else if (status == 1) {
			                        	// Opens the payment activity only when none is registered,
			                        	// so repeated status-1 polls do not stack activities. Its
			                        	// result comes back to context through
			                        	// startActivityForResult.
			                        	if (ActivityMain.activityDigitalPayment == null) {
			                        		Intent intent = new Intent(context, ActivityDigitalPayment.class);
			                        		intent.putExtra("session", ActivityMain.SESSION);
			                        		intent.putExtra("id_corsa", Integer.toString(ActivityMain.ID_CORSA));
			                        		context.startActivityForResult(intent, 22222);
			                        	}
			                        } else if (status == 2) {
							        	// Status 2 only shows the waiting text. It stays until a
							        	// later poll reports status 3 or 5.
							        	ActivityMain.txtDatiCorsa.setText(context.getString(R.string.waiting_user_payment));
										ActivityMain.txtDatiCorsa.setVisibility(View.VISIBLE);
			                        }
			                	}
							}

						}					
					}
				} else {
					// Code -3 means the session expired and -16 means the ride was cancelled. Any
					// other code is logged together with the header's code_error.
					if(CODE==-3){
						//Sessione scaduta!
						ActivityMain.runFunction.onSessionExpired();
					} else if(CODE==-16){
							//Corsa annullata
							ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - CORSA ANNULLATA! ID_CORSA="+ActivityMain.ID_CORSA+", CODE==-16",null);
	                        ActivityMain.rideCanceled(context);
					} else {
						ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - JSON ERROR " + String.valueOf(CODE) + " - " + JSON_MAP.mapHEADER.get("code_error"),null);
					}
				}
			}
		
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - Exception - " + e.getClass().getName(), e);
		}
		ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - END",null);
	}
}
