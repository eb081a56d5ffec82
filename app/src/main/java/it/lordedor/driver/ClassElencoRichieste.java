/*
 * Fetches the driver's list of open ride requests from the server and shows it in ActivityMain's
 * request list view. On the UI thread, onPreExecute switches the screen to that view, shows a
 * progress dialog and schedules a timeout. doInBackground builds the request JSON and hands it to
 * ClassHttpClient with this object as its listener. In fake-server mode it instead parses a
 * built-in reply and posts onTaskComplete to the UI thread. onTaskComplete reads the header code
 * and fills the list, shows an empty list, ends the session or shows an error dialog, then cancels
 * the timeout and closes the dialog. All working state is static, so it is shared by every
 * instance.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassElencoRichieste extends AsyncTask<String, String, String> implements ClassAsyncTaskListener {
	final Activity context;
	/**
	 * Header code of the most recent reply; read only inside onTaskComplete.
	 */
	private static Integer CODE=0;
	private static String TAG;
	private static ClassJsonDecode JSON_MAP;
	private static String JSON;
	private static String CORSA_ID;
	private static String CORSA_INDIRIZZO;
	private static String CORSA_DISTANZA;
	private static String CORSA_PASSEGGERI;
	private static String CORSA_TEMPO;
	/**
	 * Set by the timeout runnable. While true, onTaskComplete discards any reply that arrives
	 * late.
	 */
	private static boolean isTimeout;
	private static ProgressDialog progressDialogElencoRichieste;
	private static Handler handlerDialog;
	private static Runnable runnableDialog;
	/**
	 * Most recent server reply. It is nulled whenever the task is cancelled, so a cancelled run
	 * leaves no stale reply behind.
	 */
	private static JSONObject jsonHttpElencoRichieste;
	/**
	 * Rows rebuilt from each successful reply and handed to adapterElencoRichieste.
	 */
	private static ArrayList<ClassRowItems> listRichieste;
	private static ClassRowItems listRow;
	private static ClassArrayElencoRichieste adapterElencoRichieste;

	public ClassElencoRichieste(Activity ctx) {
        this.context = ctx;
    }
	
    @Override
    protected void onPreExecute() {
    	TAG = context.getString(R.string.app_name) + " - ClassElencoRichieste";
    	ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START", null);
    	try{
			// The progress dialog and timeout are set up only when the list view is not already
			// current. isTimeout is reset on every run, so a timeout of an earlier run does not
			// drop this run's reply.
    		isTimeout = false;
			if(ActivityMain.currentView!="viewElencoRichieste"){
				progressDialogElencoRichieste=ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.elenco_richieste_loading)); // ProgressDialog
				// Fires only if no reply has cleared it first. It marks the run as timed out,
				// cancels the task held in ActivityMain.classElencoRichieste, closes the dialog
				// and shows a server error.
				runnableDialog = new Runnable() {
					@Override
					public void run() {
						isTimeout = true;
						ActivityMain.classElencoRichieste.cancel(true);
						ActivityMain.runFunction.closeProgressDialog(TAG, "onPreExecute", progressDialogElencoRichieste);
						ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
						ActivityMain.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN", null);
					}
				};
				// A Handler created here runs its callbacks on the UI thread, because onPreExecute
				// runs there.
				handlerDialog = new Handler();
				// timerTimeout is in seconds, so a value of 20 schedules the timeout after 20000
				// ms.
				handlerDialog.postDelayed(runnableDialog, ActivityMain.timerTimeout * 1000);
				ActivityMain.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED", null);
				// The list view is added to the layout only once; later runs just make it visible
				// again.
				if(ActivityMain.mainLayout.indexOfChild(ActivityMain.viewElencoRichieste)==-1){
					ActivityMain.mainLayout.addView(ActivityMain.viewElencoRichieste);
				}
				// Shows only the request list and hides every other child of mainLayout.
				for (int i=0;i<ActivityMain.mainLayout.getChildCount();i++) {
					if(ActivityMain.mainLayout.getChildAt(i)==ActivityMain.viewElencoRichieste){
						ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
					} else {
						ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
					}
				}
				ActivityMain.currentView="viewElencoRichieste";
				ActivityMain.runFunction.drawBottomButtons(0, true, 255);
			}
			ActivityMain.btnLEFT.setVisibility(View.INVISIBLE);
			ActivityMain.btnRIGHT.setVisibility(View.INVISIBLE);
			ActivityMain.lvRichieste = (ListView)ActivityMain.viewElencoRichieste.findViewById(android.R.id.list);
			ActivityMain.lvRichieste.setEmptyView(ActivityMain.viewElencoRichieste.findViewById(android.R.id.empty));
			// Dropping the old adapter hides the previous rows, so the empty view shows until the
			// new reply fills the list.
			ActivityMain.lvRichieste.setAdapter(null);
			ActivityMain.lvRichieste.setEnabled(true);
		}catch(NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - " + e.getClass().getName(), e);
		}catch(Exception e){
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
    protected void onCancelled() {
    	jsonHttpElencoRichieste = null;
    	ActivityMain.runFunction.logDebug(TAG, "onCancelled - jsonHttpElencoRichieste=null", null);
    	super.onCancelled();
    }

    @Override
	protected String doInBackground(String... params) {
		ActivityMain.runFunction.logDebug(TAG, "doInBackground - START", null);
		try {
			// The task can be cancelled by the timeout before or during this method; each
			// isCancelled check clears the stored reply and stops.
			if(isCancelled()){
				jsonHttpElencoRichieste = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
				return null;
			}
			// The request template comes from a string resource, and its @SESSION placeholder is
			// replaced with the current session.
			JSON = context.getString(R.string.json_driverGetCalls);
			JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
			if(!ActivityMain.FAKE_SERVER){
				jsonHttpElencoRichieste = null;
				// Passing this as the listener routes the server reply to onTaskComplete; no rows
				// are built in this method.
				ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
				httpclient.execute(ActivityMain.URL, JSON, "");
			} else {
				ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON OUT = " + JSON, null);
				// Canned reply with header code 1 and a two-item list, used so the screen can be
				// exercised without a server.
				String JSON_in = "{\"content\":{\"list\":[{\"tempo_corsa\":\"0\",\"stato\":\"1\",\"rif_user\":\"888\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"visualizzata\":\"1\",\"partenza_lat\":\"45.496135\",\"rif_taxi\":null,\"telefono\":\"393481234567\",\"data_close\":\"0000-00-00 00:00:00\",\"partenza_lng\":\"9.142041\",\"costo\":\"0\",\"date\":\"2013-04-14 22:26:39\",\"cognome\":\"\",\"id\":\"999\",\"partenza_indirizzo\":\"Via Salvatore Rosa, Milano, MI, Italia\",\"lunghezza\":\"0\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":1},\"rif_corsa\":\"999\",\"data_insert\":\"2013-04-13 22:26:39\",\"arrivo_indirizzo\":\"\"},{\"tempo_corsa\":\"0\",\"stato\":\"1\",\"rif_user\":\"666\",\"arrivo_lng\":null,\"arrivo_lat\":null,\"visualizzata\":\"1\",\"partenza_lat\":\"45.400000\",\"rif_taxi\":null,\"telefono\":\"393480000000\",\"data_close\":\"0000-00-00 00:00:00\",\"partenza_lng\":\"9.100000\",\"costo\":\"0\",\"date\":\"2013-04-14 22:26:39\",\"cognome\":\"\",\"id\":\"998\",\"partenza_indirizzo\":\"Via dai Piedi, Milano, MI, Italia\",\"lunghezza\":\"0\",\"e_mail\":\"\",\"nome\":\"\",\"preferenze\":{\"numero_posti\":2},\"rif_corsa\":\"998\",\"data_insert\":\"2013-04-13 22:26:39\",\"arrivo_indirizzo\":\"\"}]},\"header\":{\"type\":\"driverGetCalls\",\"session\":\"@SESSION\",\"code\":1}}";
				JSON_in = JSON_in.replace("@SESSION", ActivityMain.SESSION);
				jsonHttpElencoRichieste = new JSONObject(JSON_in);
				ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON IN = " + jsonHttpElencoRichieste.toString(), null);
				// onTaskComplete changes views, so it must not run on this worker thread.
				this.context.runOnUiThread(new Runnable(){
		            @Override
		            public void run(){
		            	onTaskComplete(jsonHttpElencoRichieste);
		            }
				});
			}
			if(isCancelled()){
				jsonHttpElencoRichieste = null;
				ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (2)", null);
				return null;
			}
		} catch (NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - NullPointerException - " + e.getClass().getName(), e);
		}catch(Exception e){
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - Exception - " + e.getClass().getName(), e);
		}
		if(isCancelled()){
			jsonHttpElencoRichieste = null;
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (3)", null);
		} else {
			ActivityMain.runFunction.logDebug(TAG, "doInBackground - END", null);
		}
		// The result is always null, and onPostExecute does nothing with it.
		return null;
	}

    @Override
	protected void onPostExecute(String result) {
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - START", null);
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute - END", null);
		super.onPostExecute("");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try {
			// A reply arriving after the timeout is ignored, but the timeout removal and dialog
			// close below still run.
			if (isTimeout == true) {
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
			} else {
				jsonHttpElencoRichieste = json_result;
				if (jsonHttpElencoRichieste==null){
					ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpElencoRichieste=NULL", null);
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
				} else {
					// Splits the reply into a header map (code, code_error) and a content map.
					JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpElencoRichieste);
					Map<String, Object> jsonMAP  = null;
					// A missing or non-numeric code throws here; the outer catch logs it and every
					// later step in this method is skipped.
					CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
					if(CODE==1){
						listRichieste = new ArrayList<ClassRowItems>();
						// With empty content, the list keeps the null adapter set in onPreExecute
						// and so shows its empty view.
						if(JSON_MAP.mapCONTENT.size()>0) {
							ActivityMain.jsarRICHIESTE = new JSONArray(JSON_MAP.mapCONTENT.get("list"));
							ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - jsarRICHIESTE=" + String.valueOf(ActivityMain.jsarRICHIESTE.length()), null);
							for (int i = 0; i < ActivityMain.jsarRICHIESTE.length(); i++) {
								JSONObject jsonRichieste = ActivityMain.jsarRICHIESTE.getJSONObject(i);
								jsonMAP = ClassJsonHelper.toMap(jsonRichieste);
								CORSA_ID = jsonMAP.get("id").toString();
								CORSA_INDIRIZZO = jsonMAP.get("partenza_indirizzo").toString();
								// preferenze is a nested object, so it is parsed again to read
								// numero_posti; for example, {"numero_posti":2} yields "2".
								CORSA_PASSEGGERI = new JSONObject(jsonMAP.get("preferenze").toString()).get("numero_posti").toString();
								CORSA_TEMPO = "";
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
								// data_insert is reformatted to hours and minutes, so a value
								// ending 08:05:30 shows as 08:05. If parsing fails, CORSA_TEMPO
								// stays an empty string.
								try {
									String data_insert = jsonMAP.get("data_insert").toString();
									Date date = sdf.parse(data_insert);
									sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
									CORSA_TEMPO = sdf.format(date);
								} catch (Exception e) {
									e.printStackTrace();
								}
								CORSA_DISTANZA = jsonMAP.get("partenza_indirizzo").toString();
								listRow = new ClassRowItems();
								listRow.txtCorsaID = CORSA_ID;
								listRow.txtCorsaPasseggeri = CORSA_PASSEGGERI;
								listRow.txtCorsaIndirizzo = CORSA_INDIRIZZO;
								listRow.txtCorsaTempo = CORSA_TEMPO;
								listRow.txtCorsaDistanza = CORSA_DISTANZA;
								listRichieste.add(listRow);
							}
							if (listRichieste!=null){
								adapterElencoRichieste = new ClassArrayElencoRichieste(context, R.layout.activity_main_richieste, listRichieste);
								ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - adapterElencoRichieste - listRichieste=" + String.valueOf(listRichieste.size()), null);
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - listRichieste=NULL!", null);
							}
							if (adapterElencoRichieste!=null){
								if (ActivityMain.lvRichieste!=null){
									ActivityMain.lvRichieste.setAdapter(adapterElencoRichieste);
									ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - adapterElencoRichieste REFRESH", null);
								} else {
									ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - lvRichieste=NULL!", null);
								}
							} else {
								ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - adapterElencoRichieste=NULL!", null);
							}
							if (ActivityMain.lvRichieste!=null){
								// The activity passed to the constructor must implement
								// OnItemClickListener; otherwise the cast throws and the outer
								// catch logs it.
								ActivityMain.lvRichieste.setOnItemClickListener((AdapterView.OnItemClickListener) context);
							}
						}
					}else if(CODE==-3){
						// Code -3 hands control to the shared session-expiry handling.
						ActivityMain.runFunction.onSessionExpired();
					}else if(CODE==-11){
						ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
						// Code -11 gets an empty adapter, so the list shows its empty view and no
						// error dialog appears.
						listRichieste = new ArrayList<ClassRowItems>();
						adapterElencoRichieste = new ClassArrayElencoRichieste(context, R.layout.activity_main_richieste, listRichieste);
						if (ActivityMain.lvRichieste!=null){
							ActivityMain.lvRichieste.setAdapter(adapterElencoRichieste);
							ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - adapterElencoRichieste REFRESH", null);
						}
					} else {
						ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
						// Any other code is shown to the user as the code followed by the header's
						// code_error text.
						ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
					}
				}
			}
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog CANCEL", null);
			// The handler and runnable exist only if some run created them in onPreExecute, so
			// both are checked for null before the timeout is removed.
			if(handlerDialog!=null && runnableDialog!=null){
				handlerDialog.removeCallbacks(runnableDialog);
			}
			ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogElencoRichieste);
		} catch (NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		}catch(Exception e){
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
		}
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}

}
