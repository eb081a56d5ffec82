/*
 * Runs the driver login as an AsyncTask that is also the listener for its own HTTP call.
 * onPreExecute shows a progress dialog and arms a timeout on a Handler. doInBackground reads and
 * checks the two form fields, fills the login JSON template, and either hands it to
 * ClassHttpClient or feeds a fixed reply to onTaskComplete on the UI thread. onTaskComplete
 * disarms the timeout, closes the dialog, and then either stores the session and opens
 * ActivityMain or shows an error chosen by the reply code. State lives in static fields and in
 * ActivityFormLogin's statics, so onPreExecute resets it before every run.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

/**
 * Implementing ClassAsyncTaskListener lets this task pass itself to ClassHttpClient, so the server
 * reply arrives through onTaskComplete rather than through doInBackground's return value, which is
 * always null.
 */
public class ClassLogin extends AsyncTask<String,String,String> implements ClassAsyncTaskListener {

	/**
	 * Activity that supplies string resources and the UI thread for the fixed reply; on success
	 * ActivityMain is started from it and it is finished.
	 */
	final Activity context;
	/**
	 * Last server reply; it is set by onTaskComplete or the fixed-reply path, and nulled at every
	 * cancellation check so a cancelled run leaves no stale reply.
	 */
	private static JSONObject jsonHttpLogin;
	private static String TAG, JSON;
	/**
	 * The Handler and Runnable form the login timeout; every completion branch removes the
	 * Runnable so a late timeout cannot close the dialog or show an error after the result has
	 * been handled.
	 */
	private static Handler handlerDialog;
	private static Runnable runnableDialog;
	/**
	 * isTimeout makes onTaskComplete drop a reply that arrives after the timeout fired; bOK
	 * becomes false when either field is empty, and onPostExecute then reports that case.
	 */
	private static boolean isTimeout, bOK;
	/**
	 * Form values read in doInBackground; sUSER is later saved to preferences and passed to
	 * ActivityMain, while the password only goes into the request.
	 */
	private static String sUSER,sPASSWORD;

    public ClassLogin(Activity mainContext) {
    	this.context = mainContext;
    }

    /**
     * JSONObject.quote escapes the value and wraps it in double quotes; the substring drops just
     * those outer quotes, leaving text that can sit inside a JSON string, e.g. input a"b gives
     * "a\"b" from quote and a\"b from this method.
     */
    private static String jsonText(String value) {
    	String quoted = JSONObject.quote(value);
    	return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPreExecute() {
    	TAG = context.getString(R.string.app_name)+" - ClassLogin";
    	ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - START",null);
    	try {
			// The dialog is kept in ActivityFormLogin so the timeout Runnable and every completion
			// branch can close the same instance.
			ActivityFormLogin.progressDialogLogin = ActivityFormLogin.runFunction.showProgressDialog("", context.getString(R.string.login_progress_signing_in));
			isTimeout = false; 
			//--------------------------------------------------------------------------------------------
			runnableDialog = new Runnable() {
			    public void run() {
			    	// Set first so that onTaskComplete, if a reply still arrives, skips it; the
			    	// Runnable then cancels the task held in ActivityFormLogin.classLogin and
			    	// shows the server error itself.
			    	isTimeout = true; 
			    	ActivityFormLogin.classLogin.cancel(true);
					ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN",null);
					ActivityFormLogin.runFunction.closeProgressDialog(TAG, "onPreExecute",ActivityFormLogin.progressDialogLogin);
					ActivityFormLogin.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
			    }
			};
			//--------------------------------------------------------------------------------------------
	        handlerDialog = new Handler();
	        // timerTimeout is in seconds, so a value of 30 posts the Runnable 30000 ms after the
	        // dialog appears; the Handler is created here on the UI thread, so the Runnable runs
	        // there too.
	        handlerDialog.postDelayed(runnableDialog,ActivityFormLogin.timerTimeout*1000);
			ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED",null);
			//--------------------------------------------------------------------------------------------
			sUSER = "";
			sPASSWORD = "";
			ActivityFormLogin.CODE = 0; 
			bOK = true;
    	}
    	catch (NullPointerException e) { ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - Exception - "+e.getClass().getName(),e); }
		ActivityFormLogin.runFunction.logDebug(TAG, "onPreExecute - END", null);
		super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
    	ActivityFormLogin.runFunction.logDebug(TAG, "onProgressUpdate",null);
    	super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
		jsonHttpLogin = null;
		ActivityFormLogin.runFunction.logDebug(TAG, "onCancelled - jsonHttpLogin=null",null);
    	super.onCancelled();
    }

	@Override
	protected String doInBackground(String... params) {
		ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - START",null);
    	try {
    		//--------------------------------------------------------------------------------------------
    		if (isCancelled()) {
    			jsonHttpLogin = null;
    			// The same check repeats between steps so a timeout-triggered cancel stops the
    			// work at the next step, clearing jsonHttpLogin each time.
    			ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
    			return null;
    		}
    		//--------------------------------------------------------------------------------------------
			// INPUT DATA FOR REQUEST
			sUSER = ActivityFormLogin.etUSER.getText().toString();
			sPASSWORD = ActivityFormLogin.etPASSWORD.getText().toString();
			Log.i("USER",sUSER);
			// FORM DATA VALIDATION
			if (sUSER.length() == 0) { bOK = false; }
			if (sPASSWORD.length() == 0) { bOK = false; }
			if (bOK) {
        		//--------------------------------------------------------------------------------------------
        		if (isCancelled()) {
        			jsonHttpLogin = null;
        			ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - isCancelled (2)", null);
        			return null;
        		}
        		//--------------------------------------------------------------------------------------------
		        // JSON - CREATE REQUEST
	    		JSON = context.getString(R.string.json_driverLogin);
				JSON = JSON.replace("@USER", jsonText(sUSER));
				JSON = JSON.replace("@PASSWORD", jsonText(sPASSWORD));
				if (!ActivityFormLogin.FAKE_SERVER) {
					// JSON - SEND REQUEST
					ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
		        	httpclient.execute( new String[] { ActivityFormLogin.URL, JSON, "" } );
				} else {		
					// With FAKE_SERVER set, a fixed reply with code 1 is parsed and delivered
					// through runOnUiThread, so onTaskComplete runs on the UI thread just as it
					// would after a real request.
					ActivityFormLogin.runFunction.logDebug(TAG, "FAKE doLogin - JSON OUT = "+JSON,null);
					String dummy = "{\"content\":{\"id\":\"999\"},\"header\":{\"type\":\"driverLogin\",\"session\":\"1234567890abcdef1234567890abcdef12345678\",\"code\":1}}";
					jsonHttpLogin = new JSONObject(dummy);
					ActivityFormLogin.runFunction.logDebug(TAG, "FAKE doLogin - JSON IN = "+jsonHttpLogin.toString(),null);
					context.runOnUiThread(new Runnable() {
			             public void run() { onTaskComplete(jsonHttpLogin); } });
				}
			} // end if bOK
    		//--------------------------------------------------------------------------------------------
    		if (isCancelled()) {
    			jsonHttpLogin = null;
    			ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - isCancelled (3)", null);
    			return null;
    		}
    		//--------------------------------------------------------------------------------------------
    	}
    	catch (NullPointerException e) { ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - Exception - "+e.getClass().getName(),e); }
    	//--------------------------------------------------------------------------------------------
		if (isCancelled()) { jsonHttpLogin = null; ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - isCancelled (4)", null); }
	    else { ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - END", null); }
		// Always null: the outcome is reported through onTaskComplete or, for empty fields,
		// through the bOK flag.
		return null;

	} // end doInBackground

	/**
	 * Runs on the UI thread after doInBackground returns, and AsyncTask skips it once the task is
	 * cancelled; it handles only the empty-field case, since a valid login has already handed off
	 * to ClassHttpClient or the fixed reply.
	 */
	@SuppressWarnings("null")
	@Override
	protected void onPostExecute(String result) {
		ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - START",null);
    	try {
    		//--------------------------------------------------------------------------------------------
			if (!bOK) { 
				ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (!bOK)",null);
				if ((handlerDialog != null) && (runnableDialog != null)) {
					handlerDialog.removeCallbacks(runnableDialog); 
				}
				ActivityFormLogin.runFunction.closeProgressDialog(TAG, "onPostExecute",ActivityFormLogin.progressDialogLogin);
				ActivityFormLogin.runFunction.showDialog(context.getString(R.string.login_label_error),context.getString(R.string.form_error_fields_required),"OK","");
			}
    	}
    	catch (NullPointerException e) { ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityFormLogin.runFunction.logDebug(TAG, "doInBackground - Exception - "+e.getClass().getName(),e); }
		ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - END", null);
		super.onPostExecute("");
	} // end onPostExecute

	@SuppressWarnings("static-access")
	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - START",null);
    	try {
			//--------------------------------------------------------------------------------------------
			if (isTimeout) {
				ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT",null);
			} else {
			//--------------------------------------------------------------------------------------------
			jsonHttpLogin = json_result;
			//--------------------------------------------------------------------------------------------
			if (jsonHttpLogin == null) { 
				ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (jsonHttpLogin == null)",null);
				if ((handlerDialog != null) && (runnableDialog != null)) {
					handlerDialog.removeCallbacks(runnableDialog); 
				}
				ActivityFormLogin.runFunction.closeProgressDialog(TAG, "onTaskComplete",ActivityFormLogin.progressDialogLogin);
				ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpLogin=NULL",null);
				ActivityFormLogin.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
			} else {
	        	//--------------------------------------------------------------------------------------------
				ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - JSON IN = "+jsonHttpLogin.toString(), null);
				// READ JSON DATA
				ActivityFormLogin.JSON_MAP = ActivityFormLogin.runFunction.getServerResponse(TAG, "onLocationChanged", jsonHttpLogin);
				ActivityFormLogin.CODE = Integer.parseInt(ActivityFormLogin.JSON_MAP.mapHEADER.get("code"));
		    	//--------------------------------------------------------------------------------------------
				if (ActivityFormLogin.CODE == 1) {
		    		// LOGIN SUCCESFULL
		        	ActivityFormLogin.PREFS.edit().putString("user", sUSER).commit();
		        	// the password is not kept on the device
		        	ActivityFormLogin.PREFS.edit().remove("password").commit();
		        	ActivityFormLogin.ID = Integer.parseInt(ActivityFormLogin.JSON_MAP.mapCONTENT.get("id"));
		        	ActivityFormLogin.SESSION = ActivityFormLogin.JSON_MAP.mapHEADER.get("session");
		        	ActivityFormLogin.PREFS.edit().putString("session", ActivityFormLogin.SESSION).commit();
		        	ActivityFormLogin.PREFS.edit().putInt("id", ActivityFormLogin.ID).commit();
		        	ActivityFormLogin.PREFS.edit().putString("json_corse", "").commit();
		        	ActivityFormLogin.PREFS.edit().putString("json_profilo", "").commit();
		        	ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - Codice Utente="+ActivityFormLogin.ID.toString(),null); 
		            // The extras hand ActivityMain the session, id and user name, with id_corsa 0,
		            // taxi_hidden false and taxi_status AVAILABLE as starting values.
		            Intent i = new Intent(context,ActivityMain.class);
		    		i.putExtra("session", ActivityFormLogin.SESSION);
		    		i.putExtra("id",ActivityFormLogin.ID);
		    		i.putExtra("email",sUSER);
		    		i.putExtra("id_corsa",0);
		    		i.putExtra("taxi_hidden",false);
		    		i.putExtra("taxi_status","AVAILABLE");
					ActivityFormLogin.runFunction.logDebug(TAG, "doLOGIN - END", null);
					ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (CODE == 1)",null);
					// The timeout is removed before the dialog closes and this activity finishes,
					// so it cannot fire against a finished activity.
					if ((handlerDialog != null) && (runnableDialog != null)) {
						handlerDialog.removeCallbacks(runnableDialog); 
					}
					ActivityFormLogin.runFunction.closeProgressDialog(TAG, "onTaskComplete",ActivityFormLogin.progressDialogLogin);
		            context.startActivity(i);
			        context.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		            context.finish();
		        } else {
		        	//--------------------------------------------------------------------------------------------
					ActivityFormLogin.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (CODE < 0)",null);
					// Every failure code disarms the timeout and closes the dialog before a
					// message is chosen.
					if ((handlerDialog != null) && (runnableDialog != null)) {
						handlerDialog.removeCallbacks(runnableDialog); 
					}
					ActivityFormLogin.runFunction.closeProgressDialog(TAG, "onTaskComplete",ActivityFormLogin.progressDialogLogin);
		        	// JSON ERROR
		        	if (ActivityFormLogin.CODE == -2) {
		        		// USER OR PASSWORD NOT CORRECT 
						ActivityFormLogin.runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR "+ActivityFormLogin.CODE.toString()+" - "+ActivityFormLogin.JSON_MAP.mapHEADER.get("code_error"), null);
						ActivityFormLogin.LOGIN_ERROR = context.getResources().getString(R.string.login_error_user_password);
						ActivityFormLogin.runFunction.showDialog(context.getResources().getString(R.string.login_label_error),ActivityFormLogin.LOGIN_ERROR,"OK","");
		        	} else { 
		        			if (ActivityFormLogin.CODE == -11) {
				        		// TAXI DISABLED
								ActivityFormLogin.runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR "+ActivityFormLogin.CODE.toString()+" - "+ActivityFormLogin.JSON_MAP.mapHEADER.get("code_error"), null);
								ActivityFormLogin.LOGIN_ERROR = context.getResources().getString(R.string.login_error_taxi_disabled);
								ActivityFormLogin.runFunction.showDialog(context.getResources().getString(R.string.login_label_error),ActivityFormLogin.LOGIN_ERROR,"OK","");
		        			} else {
							// Codes without their own message show the raw code followed by the
							// server's code_error text.
							ActivityFormLogin.runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR "+ActivityFormLogin.CODE.toString()+" - "+ActivityFormLogin.JSON_MAP.mapHEADER.get("code_error"), null);
		        			ActivityFormLogin.runFunction.showDialog(context.getResources().getString(R.string.login_label_error),ActivityFormLogin.CODE.toString()+" - "+ActivityFormLogin.JSON_MAP.mapHEADER.get("code_error"),"OK","");
		        			}
		        	}
				}	
			}
			}
    	}
    	catch (NullPointerException e) { ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - Exception - "+e.getClass().getName(),e); }
		ActivityFormLogin.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}
}
