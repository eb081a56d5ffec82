/*
 * Runs one HTTP request off the UI thread as an AsyncTask and hands the parsed JSON reply to a
 * ClassAsyncTaskListener. onPreExecute checks the network and either cancels the task with a toast
 * or, if asked, shows a progress dialog. doInBackground uses its string parameters to choose
 * between a multipart image request through ClassHttpPostBinary and a form post of JSON through
 * ClassHttpPost. onPostExecute closes the dialog and calls the listener, and all three steps read
 * the same network flag.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ClassHttpClient extends AsyncTask<String, Void, JSONObject>{
	/**
	 * Static, so every instance shares it; each onPreExecute rebuilds it before logging anything.
	 */
	private static String TAG;
	final Activity context;
	protected ClassAsyncTaskListener callback;
	/**
	 * Static helper shared by all tasks and replaced in each onPreExecute, so later steps use
	 * whichever instance was created last.
	 */
	private static ClassFunctions runFunction;
	/**
	 * When true, onPreExecute opens progressDialogHttp and onPostExecute dismisses it, but only on
	 * the path where the network was present.
	 */
	protected boolean showProgress = false;
	/**
	 * Per task, so doInBackground and onPostExecute read the network check made by this task's
	 * onPreExecute, and each task closes its own dialog.
	 */
	private boolean blnNETWORK;
	private ProgressDialog progressDialogHttp;
	/**
	 * Static so that a new no-network toast cancels one left by an earlier task instead of
	 * stacking on it.
	 */
	private static Toast toastMessage;
	
	public ClassHttpClient(Activity activity,ClassAsyncTaskListener callback,boolean showProgress){
		this.context = activity;
		this.callback = callback;
		this.showProgress = showProgress;
	}
	
	@Override
	protected void onPreExecute() {
		TAG = context.getString(R.string.app_name) + " - ClassHttpClient";	
		runFunction = new ClassFunctions(context);
		runFunction.logDebug(TAG, "onPreExecute - START", null);
		String message;
		try{
			runFunction = new ClassFunctions(context);
			blnNETWORK = runFunction.haveNetworkConnection(false);
			if (!blnNETWORK){				
				message = context.getString(R.string.app_error_internet);
				runFunction.logDebug(TAG, "onPreExecute - " + message, null);
				// The main dialog is closed and the toast shown only while the main activity is in
				// the foreground; the task is cancelled either way.
				if (!ActivityMain.isAppInBackground) {
					if (ActivityMain.progressdialog!=null && ActivityMain.progressdialog.isShowing() ){
						ActivityMain.progressdialog.dismiss();
						runFunction.logDebug(TAG, "onPreExecute - closeDialog", null);	
					}
					context.runOnUiThread(new Runnable() {
						public void run() {
							String message = context.getString(R.string.app_error_internet);
							if (toastMessage!=null)
								toastMessage.cancel();
							toastMessage = runFunction.showMessageCenter(message,true);
						}
					});
				}
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
				// listener is not called for this task.
				cancel(true);
				return;
			}else{
				if (showProgress){
					runFunction.logDebug(TAG, "onPreExecute - showDialog", null);
					progressDialogHttp = runFunction.showProgressDialog("", context.getString(R.string.app_label_progress));
				}
			}
		}catch (NullPointerException e) {
			runFunction.logDebug(TAG, "onPreExecute - NullPointerException = " + e.getClass().getName(), e);
		}catch (Exception e) {
			runFunction.logDebug(TAG, "onPreExecute - Exception = " + e.getClass().getName(), e);
		}
		runFunction.logDebug(TAG, "onPreExecute - END", null);
		super.onPreExecute();
	}

	/**
	 * The parameters are URL, JSON text and image path, in that order. A non-empty path selects
	 * the multipart request, and "DELETE" in any letter case becomes an empty path, which
	 * ClassHttpPostBinary sends as a removal. An empty path parses the JSON text and posts it,
	 * e.g. (url, {"id":5}, "") takes that branch. Any failure is logged and leaves the result
	 * null.
	 */
	@Override
	protected JSONObject doInBackground(String... params) {
		runFunction.logDebug(TAG, "doInBackground - START", null);
		JSONObject jsonObjRecv = null;
		if (!blnNETWORK){
			runFunction.logDebug(TAG, "doInBackground - Connessione di rete assente - salto...", null);
		}else{
			try {
				String URL = params[0];				
				String JSON = params[1];				
				String imagePath = params[2];
				if(params.length>2){	
					if (imagePath.length()>0){
						try{
							ClassHttpPostBinary sendhttppost = new ClassHttpPostBinary(context);
							if (imagePath.equalsIgnoreCase("DELETE")){
								jsonObjRecv = sendhttppost.SendHttpPostBinary(URL,"");	
							}else{
								jsonObjRecv =  sendhttppost.SendHttpPostBinary(URL, imagePath);
							}
						}catch (Exception e) {
							runFunction.logDebug(TAG, "doInBackground - Exception = " + e.getClass().getName(), e);
						}						
					}else{
						JSONObject jsonObjSend;
						try {					
							jsonObjSend = new JSONObject(JSON);
							ClassHttpPost sendhttppost = new ClassHttpPost(context);	
							jsonObjRecv= sendhttppost.SendHttpPost(URL,jsonObjSend);							
						} catch (JSONException e) {
							runFunction.logDebug(TAG, "doInBackground - JSONException = " + e.getClass().getName(), e);
						}	
					}
				}				
			}catch (NullPointerException e) {
				runFunction.logDebug(TAG, "doInBackground - NullPointerException = " + e.getClass().getName(), e);
			}catch (RuntimeException e) {
				runFunction.logDebug(TAG, "doInBackground - RuntimeException = " + e.getClass().getName(), e);
			}catch (Exception e) {
				runFunction.logDebug(TAG, "doInBackground - Exception = " + e.getClass().getName(), e);
			}
		}	
		if (jsonObjRecv==null){
			runFunction.logDebug(TAG, "doInBackground - jsonObjRecv=NULL!", null);
		}
		runFunction.logDebug(TAG, "doInBackground - END", null);
		return jsonObjRecv;
	}
	
	/**
	 * Runs on the UI thread with a result that is null after any failure, so listeners must accept
	 * null; exceptions thrown by the listener are logged here, not rethrown.
	 */
	@Override
	protected void onPostExecute(JSONObject jsonObj) {
		runFunction.logDebug(TAG, "onPostExecute - START", null);
		if (!blnNETWORK){
			runFunction.logDebug(TAG, "onPostExecute - Connessione di rete assente - salto...", null);
		}else{
		    try{
				if (showProgress){					
					if (progressDialogHttp!=null && progressDialogHttp.isShowing() ){
						progressDialogHttp.dismiss();
						runFunction.logDebug(TAG, "onPostExecute - closeDialog", null);					
					}
				}
				if (callback != null) {
					callback.onTaskComplete(jsonObj);
				}
		    }catch (NullPointerException e) {
				runFunction.logDebug(TAG, "onPostExecute - NullPointerException = " + e.getClass().getName(), e);
			}catch (Exception e) {
				runFunction.logDebug(TAG, "onPostExecute - Exception = " + e.getClass().getName(), e);
			}
		}
		runFunction.logDebug(TAG, "onPostExecute - END", null);
		super.onPostExecute(jsonObj);
	}
	
	
}
