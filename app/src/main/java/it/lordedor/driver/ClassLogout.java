/*
 * Logs the driver out as an AsyncTask that is also the listener for its own HTTP call. The caller
 * must set logoutReason before execute. "expired" skips the request and goes straight to
 * onTaskComplete with CODE forced to 1; any other reason sends the logout JSON carrying
 * ActivityMain.SESSION, through ClassHttpClient or a fixed reply. When CODE is 1 and the reason is
 * not "quit", onTaskComplete stops ActivityMain's background work, clears the session preferences
 * and opens ActivityFormLogin; any other code shows the server's error.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

public class ClassLogout extends AsyncTask<String,String,String> implements ClassAsyncTaskListener {

	final Activity context;
	private static JSONObject jsonHttpLogout;
	private static String TAG,JSON;
	/**
	 * JSON_MAP and CODE are static, so they persist across logout tasks; the expired path sets
	 * CODE itself and leaves JSON_MAP unchanged.
	 */
	private static ClassJsonDecode JSON_MAP = null;
	private static int CODE = 0;

	
	/**
	 * Compared case-insensitively against "expired" and "quit", and passed to ActivityFormLogin as
	 * the "status" extra.
	 */
	protected String logoutReason;
	
    public ClassLogout(Activity mainContext) {
    	this.context = mainContext;
    }

    @Override
    protected void onPreExecute() {
		TAG = context.getString(R.string.app_name)+" - ClassLogout";
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START",null);
    	try {
    		// The dialog is kept in ActivityMain.progressdialog so onTaskComplete can dismiss it.
    		ActivityMain.progressdialog = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.logout_progress_message));
    	}
    	catch (NullPointerException e) { ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Exception - "+e.getClass().getName(),e); }
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - END", null);
		super.onPreExecute();
    }

	@Override
	protected String doInBackground(String... params) {
		ActivityMain.runFunction.logDebug(TAG, "doInBackground - START",null);
		try {
			if (logoutReason.equalsIgnoreCase("expired")) { 
				// the session is already gone: no request, the completion runs on the UI thread
				CODE = 1;
				context.runOnUiThread(new Runnable() {
		             public void run() { onTaskComplete(null); } });
				return null;
			}
			//--------------------------------------------------------------------------------------------
			JSON = context.getString(R.string.json_driverLogout);
			// Only the session is substituted into the template.
			JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
			if (!ActivityMain.FAKE_SERVER) {
				// JSON - SEND REQUEST
				ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
	        	// The reply returns through onTaskComplete; this method returns without waiting
	        	// for it.
	        	httpclient.execute( new String[] { ActivityMain.URL, JSON, "" } );
			} else {
				// With FAKE_SERVER set, a fixed reply with code 1 is delivered through
				// runOnUiThread, matching the thread of a real reply.
				ActivityMain.runFunction.logDebug(TAG, "FAKE doLogout - JSON OUT = "+JSON,null);
				String dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverLogout\"},\"content\":null}";
				jsonHttpLogout = new JSONObject(dummy);
				ActivityMain.runFunction.logDebug(TAG, "FAKE doLogout - JSON IN = "+jsonHttpLogout.toString(),null);
				context.runOnUiThread(new Runnable() {
		             public void run() { onTaskComplete(jsonHttpLogout); } });
			}			
    	}
    	catch (NullPointerException e) { ActivityMain.runFunction.logDebug(TAG, "doInBackground - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityMain.runFunction.logDebug(TAG, "doInBackground - Exception - "+e.getClass().getName(),e); }
		ActivityMain.runFunction.logDebug(TAG, "doInBackground - END", null);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - START",null);
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - END", null);
		super.onPostExecute("");		
	}

	@SuppressWarnings("static-access")
	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START",null);
    	try {
			//--------------------------------------------------------------------------------------------
    		if (!logoutReason.equalsIgnoreCase("expired")) {
				jsonHttpLogout = json_result;
				// READ JSON DATA
				JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpLogout);
				// For any reason other than "expired", the reply's header code replaces CODE.
				CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
    		}
	    	//--------------------------------------------------------------------------------------------
			if (CODE == 1) {
				// With reason "quit", a successful logout does nothing further in this method.
				if(!logoutReason.equalsIgnoreCase("quit")) { 
					// Stops ActivityMain's location updates, both timers and the map Runnable,
					// each only when it is set.
					ActivityMain.runFunction.logDebug(TAG, "GCM - unregistering...",null);
					// STOP GPS UPDATE
					if (ActivityMain.locationManager != null) { ActivityMain.locationManager.removeUpdates(ActivityMain.locationListener); }
					// STOP GET DATA (COLLEGHI)
					if (ActivityMain.timer_colleghi != null) { ActivityMain.timer_colleghi.cancel(); }
					// STOP GET DATA (RICHIESTE)
					if (ActivityMain.timer_richieste != null) { ActivityMain.timer_richieste.cancel(); }
					// STOP MAP UPDATE
					if ((ActivityMain.handlerMappa != null) && (ActivityMain.runnableMappa != null)) { 
						ActivityMain.handlerMappa.removeCallbacks(ActivityMain.runnableMappa);
					}						
					// CLEAN CURRENT VIEW
					if (ActivityMain.mainLayout.getChildCount() > 0) { ActivityMain.mainLayout.removeAllViews(); }
					// Clearing the layout and currentView leaves ActivityMain showing no view
					// before it finishes.
					ActivityMain.currentView = "";
					// START LOGIN ACTIVITY
		            Intent i = new Intent(context,ActivityFormLogin.class);
		            // The reason travels to ActivityFormLogin as "status", and the session and ids
		            // are passed empty.
		            i.putExtra("status", logoutReason);
		            i.putExtra("session", "");
		            i.putExtra("id",0);
		            i.putExtra("id_corsa",0);
	            	// SAVE PREFS
		        	ActivityMain.PREFS.edit().putString("session", "").commit();
		        	ActivityMain.PREFS.edit().putInt("id", 0).commit();
		        	ActivityMain.PREFS.edit().putInt("id_corsa", 0).commit();
		        	ActivityMain.PREFS.edit().putString("json_profilo", "").commit();
		        	ActivityMain.PREFS.edit().putString("json_corse", "").commit();
					// The dialog is dismissed before the activity switch so it does not outlive
					// the finishing activity.
					if ((ActivityMain.progressdialog != null) && ActivityMain.progressdialog.isShowing()) {
						ActivityMain.progressdialog.dismiss();
					}
					ActivityMain.runFunction.logDebug(TAG, "onTaskComplete", null);
		            context.startActivity(i);
			        context.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		            context.finish();
				}
			} else {
				// Any other code closes the dialog, stays on ActivityMain and shows the code with
				// the server's code_error.
				if ((ActivityMain.progressdialog != null) && ActivityMain.progressdialog.isShowing()) {
					ActivityMain.progressdialog.dismiss();
				}
				ActivityMain.runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR "+String.valueOf(CODE)+" - "+JSON_MAP.mapHEADER.get("code_error"), null);
    			ActivityMain.runFunction.showDialog(context.getResources().getString(R.string.form_error_text),String.valueOf(CODE)+" - "+JSON_MAP.mapHEADER.get("code_error"),"OK","");
			}				
    	}
    	catch (NullPointerException e) { ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - "+e.getClass().getName(),e); }
    	catch (Exception e) { ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - "+e.getClass().getName(),e); }
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}

}
