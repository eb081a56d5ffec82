/*
 * Sends the driver's decision on a ride to the server, either accepting it or abandoning it, and
 * applies the server's reply to the shared state in ActivityMain and to stored preferences.
 * onPreExecute shows a progress dialog and arms a timeout on the UI thread. doInBackground builds
 * the request from a string resource template and hands it to ClassHttpClient, or, when
 * FAKE_SERVER is set, builds a canned reply and posts it to onTaskComplete on the UI thread.
 * onTaskComplete ignores replies that arrive after the timeout; otherwise it branches on the
 * header code, then disarms the timeout and closes the dialog. All working fields are static, so
 * they are shared by every instance.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Acts both as the background task and as the listener that receives the server reply, so the
 * reply handling lives in onTaskComplete rather than in onPostExecute.
 */
public class ClassAcceptCall extends AsyncTask<String, String, String> implements ClassAsyncTaskListener {

	/**
	 * Last reply received; cleared on cancellation.
	 */
	private static JSONObject jsonHttpAcceptCall = null;
	private static ClassJsonDecode JSON_MAP = null;
	/**
	 * Header code of the last reply: 1 is success, and -3, -1 and -11 each get their own handling
	 * in onTaskComplete.
	 */
	private static Integer CODE = 0;
	/**
	 * Request body built from a resource template with its placeholders filled in.
	 */
	private static String JSON = null;
	private static ProgressDialog progressDialogAcceptCall = null;
	private static Runnable runnableDialog = null;
	private static Handler handlerDialog = null;
	/**
	 * Set by the timeout runnable so that onTaskComplete drops a reply that arrives after the
	 * error was already shown; being static, it is shared by all instances.
	 */
	private static boolean isTimeout = false;
	private static String TAG = null;
	/**
	 * True when the first execute parameter is "1" (accept), false for any other value (abandon
	 * ride).
	 */
	private static boolean isCallAccepted;
	final Activity context;
	
	public ClassAcceptCall(Activity _context) {
		super();
        this.context = _context;
    }

	@Override
	protected void onPreExecute() {
		TAG = context.getString(R.string.app_name)+" - ClassAcceptCall";
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START", null);
		try {
			// The timeout below closes this same dialog, so it must be assigned before the
			// runnable is scheduled.
			progressDialogAcceptCall = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.app_label_progress));
			isTimeout = false;
			runnableDialog = new Runnable() {
				@Override
				public void run() {
					isTimeout = true;
					if (ActivityMain.classStoricoCorse != null) ActivityMain.classStoricoCorse.cancel(true);
					ActivityMain.runFunction.closeProgressDialog(TAG, "onPreExecute", progressDialogAcceptCall);
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
					ActivityMain.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN", null);
					ActivityMain.reloadStoricoCorse = true;
				}
			};
			// The Handler is created in onPreExecute, which runs on the UI thread, so the timeout
			// runnable also runs there and can touch the dialog and views.
			handlerDialog = new Handler();
			// The delay is in milliseconds: if timerTimeout were 30, the runnable would fire after
			// 30000 ms unless onTaskComplete removes it first.
			handlerDialog.postDelayed(runnableDialog, ActivityMain.timerTimeout * 1000);
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED", null);
		} catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - "+e.getClass().getName(), e);
        } catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Exception - "+e.getClass().getName(), e);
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
	protected void onCancelled() {
		jsonHttpAcceptCall = null;
		ActivityMain.runFunction.logDebug(TAG, "onCancelled - jsonHttpAcceptCall=null", null);
		super.onCancelled();
	}

	@Override
	protected String doInBackground(String... params) {
		ActivityMain.runFunction.logDebug(TAG, "doInBackground - START", null);
		// This runs before the try block, so callers must pass at least one non-null parameter;
		// for example, execute("1") accepts and execute("0") abandons.
		isCallAccepted = params[0].equalsIgnoreCase("1");
		try {
			// Cancel current task
			if (isCancelled()) {
				ActivityMain.ID_CORSA = 0;
				ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
				jsonHttpAcceptCall = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
				ActivityMain.isAcceptCall = false;
				if (ActivityMain.lvRichieste != null) ActivityMain.lvRichieste.setEnabled(true);
				return null;
			}
			
			// Get JSON String
			if (isCallAccepted == true) {
				JSON = context.getString(R.string.json_driverAcceptCall);
				ActivityMain.runFunction.logDebug(TAG, "doAcceptCall(true) - CORSA ACCETTATA", null);
			} else {
				JSON = context.getString(R.string.json_driverCancelRide);
				ActivityMain.runFunction.logDebug(TAG, "doAcceptCall(false) - CORSA ABBANDONATA", null);
			}
			// The template holds the placeholders @SESSION and @ID_CORSA; ID_CORSA must already be
			// set, as the list click handler does before starting this task.
			JSON = JSON.replace("@SESSION",ActivityMain.SESSION);
			JSON = JSON.replace("@ID_CORSA", ActivityMain.ID_CORSA.toString());

			// Create HTTP Client
			if (ActivityMain.FAKE_SERVER == false) {
				// The task itself is handed to the client together with the URL and the request
				// JSON; the reply is handled in onTaskComplete.
				ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
				httpclient.execute(new String[] { ActivityMain.URL,  JSON, "" } );			
			} else {
				ActivityMain.runFunction.logDebug(TAG, "FAKE doAcceptCall - onTaskComplete - JSON OUT = "+JSON, null);
				String dummy = "";
				// The canned reply always carries code 1, so fake mode always takes the success
				// branch of onTaskComplete.
				if (isCallAccepted == true) dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverAcceptCall\"},\"content\":null}";
				else dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverCancelRide\"},\"content\":null}";
				final JSONObject jsonHttpFake = new JSONObject(dummy.replace("@SESSION", ActivityMain.SESSION));
				ActivityMain.runFunction.logDebug(TAG, "FAKE doAcceptCall - onTaskComplete - JSON IN = "+jsonHttpFake.toString(), null);
				// onTaskComplete changes dialogs, views and map markers, so it is posted to the UI
				// thread instead of being called from this worker thread.
				context.runOnUiThread(new Runnable() {
		        	public void run() {
		        		 onTaskComplete(jsonHttpFake);
		        	}
		        });
			}
			
			// Cancel current task
			if (isCancelled()) {
				ActivityMain.ID_CORSA = 0;
				ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
				jsonHttpAcceptCall = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (2)", null);
				ActivityMain.isAcceptCall = false;
				if (ActivityMain.lvRichieste != null) ActivityMain.lvRichieste.setEnabled(true);
				return null;
			}
        } catch (NullPointerException e) {
        	// Any failure while building or sending the request leaves no ride selected, both in
        	// memory and in preferences.
        	ActivityMain.ID_CORSA = 0;
			ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - NullPointerException - "+e.getClass().getName(), e);
        } catch (Exception e) {
        	ActivityMain.ID_CORSA = 0;
			ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - Exception - "+e.getClass().getName(), e);
        }
		ActivityMain.runFunction.logDebug(TAG, "doInBackground - END", null);
		// The result is always null; onPostExecute does nothing with it.
		return null;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - START", null);
		super.onPostExecute(result);
	}

	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try {
			// By this point the timeout has already shown the server error and closed the dialog,
			// so a late reply is only logged.
			if (isTimeout) {
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);		
			} else {
				// Get JSON Response
				jsonHttpAcceptCall = json_result;
				// A null reply shows the same server error as the timeout, but still falls through
				// to disarm the timeout and close the dialog.
				if (jsonHttpAcceptCall == null) {
					ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpAcceptCall=NULL", null);
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
				} else {
					ActivityMain.runFunction.logDebug(TAG, "doAcceptCall - onTaskComplete - JSON IN = "+jsonHttpAcceptCall.toString(), null);
					JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "doAcceptCall - onTaskComplete", jsonHttpAcceptCall);
					// A missing or non-numeric "code" throws here and lands in the catch blocks
					// below, which zero the ride id.
					CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
					if (CODE == 1) {
						if (isCallAccepted == true) {
							// Accept succeeded: the ride id and the status set by the list click
							// are persisted, the map view is opened and the pickup address is
							// shown.
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.btnMAPPA.performClick();
							String message = String.format(context.getString(R.string.elenco_richeste_indirizzo_cliente), ActivityMain.INDIRIZZO_CORSA);
							ActivityMain.runFunction.showDialog(null, message, "OK", null);
						} else {
							// CORSA ABBANDONATA
							ActivityMain.TAXI_STATUS = "AVAILABLE";
							ActivityMain.ID_CORSA = 0;
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.PREFS.edit().putString("json_corsa", "").commit();
							ActivityMain.closeMappa();
							ActivityMain.runFunction.showMessageCenter(context.getString(R.string.mappa_corsa_canceled), true);
							if (ActivityMain.markerCliente != null) ActivityMain.markerCliente.remove();
							ActivityMain.markerCliente = null;
							ActivityMain.pointCliente = null;
							ClassMappa.zoomAll();
							ActivityMain.runFunction.drawMapInterface();
						}			
					} else {
						if (CODE == -3) {
							// Code -3: besides the ride, the stored ride list json_corse is
							// cleared before the session-expired handling runs.
							ActivityMain.TAXI_STATUS = "AVAILABLE";
							ActivityMain.ID_CORSA = 0;
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.PREFS.edit().putString("json_corsa", "").commit();
							ActivityMain.PREFS.edit().putString("json_corse", "").commit();
							ActivityMain.runFunction.onSessionExpired();
						} else if (CODE == -1) {
							// Code -1: the same reset as for -3, then the ride is treated as
							// cancelled, and the request list is refreshed if it is the current
							// view.
							ActivityMain.TAXI_STATUS = "AVAILABLE";
							ActivityMain.ID_CORSA = 0;
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.PREFS.edit().putString("json_corsa", "").commit();
							ActivityMain.PREFS.edit().putString("json_corse", "").commit();
							ActivityMain.rideCanceled(context);
							if(ActivityMain.currentView == "viewElencoRichieste") {
								ActivityMain.btnRICHIESTE.performClick();
							}
						} else if (CODE == -11) {
							// Code -11: unlike the other error branches, TAXI_STATUS is not reset
							// to AVAILABLE; its current value is stored as is and a busy message
							// is shown.
							ActivityMain.ID_CORSA = 0;
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.PREFS.edit().putString("json_corsa", "").commit();
							ActivityMain.PREFS.edit().putString("json_corse", "").commit();
							ActivityMain.runFunction.logDebug(TAG, "doAcceptCall - onTaskComplete - JSON ERROR "+CODE+" - "+JSON_MAP.mapHEADER.get("code_error"), null);
							ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text),
									context.getString(R.string.elenco_richieste_taxy_busy), 
									"OK",
									"");
						} else {
							// Any other non-success code resets the driver to available and shows
							// the raw code with the server's code_error text.
							ActivityMain.TAXI_STATUS = "AVAILABLE";
							ActivityMain.ID_CORSA = 0;
							ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
							ActivityMain.PREFS.edit().putString("taxi_status", ActivityMain.TAXI_STATUS).commit();
							ActivityMain.PREFS.edit().putString("json_corsa", "").commit();
							ActivityMain.PREFS.edit().putString("json_corse", "").commit();
							ActivityMain.runFunction.logDebug(TAG, "doAcceptCall - onTaskComplete - JSON ERROR "+CODE+" - "+JSON_MAP.mapHEADER.get("code_error"), null);
							ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), 
									CODE+" - "+JSON_MAP.mapHEADER.get("code_error"), 
									"OK",
									"");
						}
					}
				}
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog CANCEL", null);
				// Reached for both null and parsed replies, so the timeout cannot fire after a
				// reply has been handled.
				if (handlerDialog != null && runnableDialog != null) {
					handlerDialog.removeCallbacks(runnableDialog);
				}
				ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogAcceptCall);
			}
        } catch (NullPointerException e) {
        	// Failures while handling the reply leave no ride selected, both in memory and in
        	// preferences.
        	ActivityMain.ID_CORSA = 0;
			ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - "+e.getClass().getName(), e);
        } catch (Exception e) {
        	ActivityMain.ID_CORSA = 0;
			ActivityMain.PREFS.edit().putInt("id_corsa", ActivityMain.ID_CORSA).commit();
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - "+e.getClass().getName(), e);
        }
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}

}
