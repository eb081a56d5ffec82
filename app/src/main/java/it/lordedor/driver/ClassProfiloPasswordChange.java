package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Screen controller for the password change. doInBackground does no work: onPreExecute builds the
 * screen, and doSave, run from the save button, sends the request. The HTTP result comes back
 * through onTaskComplete from ClassAsyncTaskListener. All state is static, so it is shared by
 * every instance.
 */
public class ClassProfiloPasswordChange extends AsyncTask<String, String, String>
	implements ClassAsyncTaskListener {
	// CLASS VARIABLES
	private static String TAG;
	/**
	 * Set true only by the timeout runnable. onTaskComplete checks it so that a response arriving
	 * after the timeout message shows nothing more.
	 */
	private static boolean isTimeout;
	final Activity context;

	// JSON FUNCTION VARS
	private static String JSON;
	private static ClassJsonDecode JSON_MAP;
	private static JSONObject jsonHttpProfiloPasswordChange;

	// DIALOG VARS
	private static ProgressDialog progressdialog;
	private static Handler handlerDialog;
	private static Runnable runnableDialog;

	// UI ELEMENTS
	private static EditText etPASSWORD_OLD;
	private static EditText etPASSWORD_NEW;
	private static EditText etPASSWORD_CONFIRM;
	private static Button btnSAVE;

	// Constructor
	public ClassProfiloPasswordChange(Activity context) {
		this.context = context;
	}// Constructor

	@Override
	protected void onPreExecute() {
		// TAG is set here, and every later log call in this class depends on it being built first.
		TAG = context.getString(R.string.app_name) + " - ClassProfiloPasswordChange";
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START - openDialog", null);
		try{
			// MAIN AREA
			if (ActivityMain.currentView != "viewProfiloPasswordChange") {
				// Se il ViewPagina non e' ancora stato aggiunto al main layout
				if (ActivityMain.mainLayout.indexOfChild(ActivityMain.viewProfiloPasswordChange) == -1) {
					// lo aggiungo.
					ActivityMain.mainLayout.addView(ActivityMain.viewProfiloPasswordChange);
				}//if
				// Imposto la visibilita' dei ViewPagina, in modo che sia visibile solo quello da visualizzare.
				for (int i=0; i < ActivityMain.mainLayout.getChildCount(); i++){
					// Imposto la view passata come visibile
					if(ActivityMain.mainLayout.getChildAt(i) == ActivityMain.viewProfiloPasswordChange) ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
						// Imposto invisibili tutte le altre
						else ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
				}//for end
			}//if
			// Salvo la pagina corrente.
			ActivityMain.currentView = "viewProfiloPasswordChange";
	        //Imposto il layout 
	        ActivityMain.layout = (RelativeLayout)context.findViewById(R.id.layoutProfilePasswordChange);
	        //Rilevo quando si tocca lo schermo
	        ActivityMain.layout.setOnTouchListener((View.OnTouchListener)context);
	        //Crea istanza InputMethodManager per nascondere tastiera
	        ActivityMain.imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

	        //collegamento oggetti interfaccia
			etPASSWORD_OLD = (EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeOld);
			etPASSWORD_NEW = (EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeNew);
			etPASSWORD_CONFIRM = (EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeConfirm);
			//Impostazione campi
			etPASSWORD_OLD.setText("");
			etPASSWORD_NEW.setText("");
			etPASSWORD_CONFIRM.setText("");
			
			//Imposto l'etichetta del pulsante sul footer
			String label_cancel = context.getString(R.string.form_button_cancel);
			// The footer buttons are shared across screens, so each property is reset for this
			// screen.
			ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
			ActivityMain.btnLEFT.setText(label_cancel);
			ActivityMain.btnLEFT.setTextOn(label_cancel);
			ActivityMain.btnLEFT.setTextOff(label_cancel);
			ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_black);
			ActivityMain.btnLEFT.setEnabled(true);
			ActivityMain.btnLEFT.setClickable(true);
			ActivityMain.btnLEFT.setChecked(false);
			//Assegno l'azione al pulsante.
			ActivityMain.btnLEFT.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
			      // Perform action on click
			      ActivityMain.btnLEFT.setChecked(false);
			      //Nascondo la tastiera virtuale
			      ActivityMain.imm.hideSoftInputFromWindow(ActivityMain.layout.getWindowToken(), 0);
			      //Back to Profilo
			      ClassProfilo classProfilo = new ClassProfilo(context);
			      classProfilo.execute("");
				}
			});
			// INVISIBLE, not GONE, keeps the footer layout in place while hiding the right button.
			ActivityMain.btnRIGHT.setVisibility(View.INVISIBLE);
			
			//ATTIVO IL PULSANTE PER IL SALVATAGGIO
			btnSAVE = (Button) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.btnPasswordChangeSave);
			btnSAVE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				 // Salvataggio dati.
				doSave();
				}
			});
			//RECUPERO IL FOCUS SULLA PRIMA CASELLA E MOSTRO LA TASTIERA.
			ActivityMain.imm.showSoftInput(etPASSWORD_OLD, InputMethodManager.SHOW_IMPLICIT);
	        etPASSWORD_OLD.requestFocus();
		}catch(NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - " + e.getClass().getName(), e);
		}catch(Exception e){
			ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Exception: " + e.getClass().getName(), e);
		}
		ActivityMain.runFunction.logDebug(TAG, "onPreExecute - END", null);
		super.onPreExecute();
	}//onPreExecute end

	@Override
	protected void onProgressUpdate(String... progress) {
		//Log Debug
		ActivityMain.runFunction.logDebug(TAG, "onProgressUpdate", null);
		super.onProgressUpdate(progress);
	}//onProgressUpdate end

	@Override
	protected void onCancelled() {
		//SVUOTO LE VARIABILI
		jsonHttpProfiloPasswordChange = null;

		//Log Debug
		ActivityMain.runFunction.logDebug(TAG, "onCancelled - jsonHttpProfiloPasswordChange=null", null);
		// Only the stored response is cleared. The progress dialog is closed by the timeout
		// runnable, not here.
		super.onCancelled();
	}//onCancelled end

	@Override
	protected String doInBackground(String... params) {
		// There is no background work. The null result is ignored by onPostExecute.
		return null;
	}//doInBackground end

	@Override
	protected void onPostExecute(String result) {
		//Log Debug
		ActivityMain.runFunction.logDebug(TAG, "onPostExecute", null);
		// Always passes an empty string, whatever the result.
		super.onPostExecute("");
	}//onPostExecute end
	
	public void doSave(){
		ActivityMain.runFunction.logDebug(TAG, "doSave - START", null);
		try{
			//Open Progress Dialog
			progressdialog = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.profile_screen_saving));
			//Creo un dialog di tipo runnable, per gestire il timeout.
			isTimeout = false;
			// Runs only if neither validation failure nor onTaskComplete removes it first.
			runnableDialog = new Runnable(){
				@Override
				public void run() {
					isTimeout = true;
					//cancel the async task
					ActivityMain.classProfiloPasswordChange.cancel(true);

					//Close Progress Dialog
					ActivityMain.runFunction.closeProgressDialog(TAG, "doSave", progressdialog);
					//Mostra il messaggio di errore di timeout 
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
					ActivityMain.runFunction.logDebug(TAG,"doSave - TIMEOUT - runnableDialog RUN",null);
				}//run end
			};//runnableDialog end
			handlerDialog = new Handler();
			// timerTimeout is in seconds and postDelayed takes milliseconds, so a value of 30
			// gives 30000 ms.
			handlerDialog.postDelayed(runnableDialog,ActivityMain.timerTimeout * 1000);
			ActivityMain.runFunction.logDebug(TAG,"doSave - runnableDialog SCHEDULED",null);
	
			//COLLEGAMENTO OGGETTI INTERFACCIA
			etPASSWORD_OLD = (EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeOld);
			etPASSWORD_NEW = (EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeNew);
			etPASSWORD_CONFIRM = (EditText)ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeConfirm);
			String PASSWORD_OLD = etPASSWORD_OLD.getText().toString();
			String PASSWORD_NEW = etPASSWORD_NEW.getText().toString();
			String PASSWORD_CONFIRM = etPASSWORD_CONFIRM.getText().toString();
			//VALIDAZIONE CAMPI
			Boolean bOK = true;
			// Every field is required. Any empty one sends control to the fields-required dialog
			// instead of the mismatch check.
			if (PASSWORD_OLD.length()==0) bOK = false;
			if (PASSWORD_NEW.length()==0) bOK = false;
			if (PASSWORD_CONFIRM.length()==0) bOK = false;
			if (bOK) {
				// The confirmation must match the new password exactly, case included.
				if(!PASSWORD_CONFIRM.equals(PASSWORD_NEW)) {
					bOK = false;
					//mostra dialogo
					ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), context.getString(R.string.password_error_confirm), "OK", "");
					ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - runnableDialog CANCEL",null);
					// No request is sent in this branch, so cancel the pending timeout now.
					// Otherwise it would later show a server error over the validation dialog.
					if(handlerDialog!=null && runnableDialog!=null) handlerDialog.removeCallbacks(runnableDialog);
					//Close Progress Dialog
					ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
				}
			}
			else{
				//mostra dialogo
				ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), context.getString(R.string.form_error_fields_required), "OK", "");
				ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - runnableDialog CANCEL",null);
				// Same as the mismatch branch: no request goes out, so drop the timeout and close
				// the progress dialog.
				if(handlerDialog!=null && runnableDialog!=null) handlerDialog.removeCallbacks(runnableDialog);
				//Close Progress Dialog
				ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
			}
			// True only when all three fields are filled and the new password matches the
			// confirmation.
			if (bOK) {
				//COSTRUISCE IL JSON DA INVIARE
				JSON = context.getString(R.string.json_driverChangePassword);
				// Placeholders in the template are filled by plain text replacement.
				// String.replace substitutes every occurrence. The passwords are escaped as
				// JSON string text, without the quotes that the template already has.
				JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
				JSON = JSON.replace("@PSW_OLD", ActivityFormRegister.jsonEscape(PASSWORD_OLD));
				JSON = JSON.replace("@PSW_NEW", ActivityFormRegister.jsonEscape(PASSWORD_NEW));
				//INVIA LA RICHIESTA AL SERVER IN BASE A SE SONO IN MODALITA' TEST/REALE
				if (!ActivityMain.FAKE_SERVER) {
					//Invio al SERVER la richiesta
					ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
					httpclient.execute(ActivityMain.URL, JSON, "");
				} 
				else
				{
					//send JSON response to callback function
					ActivityMain.runFunction.logDebug(TAG, "FAKE doSave - JSON OUT", null);
					// The test-mode reply always carries code 1, so the success path runs.
					String dummy = "{\"content\":null,\"header\":{\"type\":\"driverChangePassword\",\"session\":\"@SESSION\",\"code\":1}}";
					dummy = dummy.replace("@SESSION", ActivityMain.SESSION);
					jsonHttpProfiloPasswordChange = new JSONObject(dummy);
					ActivityMain.runFunction.logDebug(TAG, "FAKE doSave - JSON IN = " + jsonHttpProfiloPasswordChange.toString(), null);
					//Eseguo la funzione di callback sull'UI thread
					context.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	onTaskComplete(jsonHttpProfiloPasswordChange);
	                    }//run end
					});//runOnUiThread end
				}//FAKE END
			}//bOK end
		} catch(NullPointerException e) {
		ActivityMain.runFunction.logDebug(TAG, "doSave - NullPointerException - " + e.getClass().getName(), e);
		} catch(Exception e) {
		 ActivityMain.runFunction.logDebug(TAG, "doSave - Exception - " + e.getClass().getName(), e);
		}
		ActivityMain.runFunction.logDebug(TAG, "doSave - END", null);
	}//doSave end
	
	@Override
	public void onTaskComplete(JSONObject json_result) {
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try{
			// The timeout already closed the dialog and showed the error, so a late response is
			// only logged.
			if (isTimeout) {
				ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
			}
			else
			{
				//RECUPERO IL RISULTATO
				jsonHttpProfiloPasswordChange = json_result;
				if (jsonHttpProfiloPasswordChange==null) {
					//Inserisco il log di errore
					ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpProfiloPasswordChange=NULL", null);
					//Mostra il messaggio di errore 
					ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
				}
				else
				{
					// ELABORO IL RISULTATO
					JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "", jsonHttpProfiloPasswordChange);
					// The header code arrives as a String and is parsed here. A non-numeric value
					// throws and is handled by the catch blocks below.
					Integer CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
					if (CODE == 1) {
						ActivityMain.runFunction.logDebug(TAG, "doSave - OK", null);
						//Emetto il messaggio di OK.
						String sTitle = context.getString(R.string.password_screen_title);
						String sMessage = context.getString(R.string.password_label_ok);
						AlertDialog.Builder dlgAlert = ActivityMain.runFunction.getDialog(sTitle, sMessage);
						dlgAlert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Reuses the cancel button's handler, which hides the
										// keyboard and opens the profile screen.
										ActivityMain.btnLEFT.performClick();
									}
								});
						dlgAlert.show();
					}
					else if(CODE == -3){
								//Session scaduta.
						ActivityMain.runFunction.onSessionExpired();
					}
					else if(CODE == -2) {
						//Errore
						ActivityMain.runFunction.logDebug(TAG,"doSAVE - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"),null);
						//mostra dialogo
						ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), context.getString(R.string.password_error_password), "OK", "");
					}
					else if(CODE == -12) {
						//Errore
						ActivityMain.runFunction.logDebug(TAG,"doSAVE - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"),null);
						//mostra dialogo
						ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), context.getString(R.string.password_error_short), "OK", "");
					}
					else {
						//Errore
						ActivityMain.runFunction.logDebug(TAG,"doSAVE - JSON ERROR " + CODE + " - " + JSON_MAP.mapHEADER.get("code_error"),null);
						//mostra dialogo
						ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
					}
				}//jsonHttpProfiloPasswordChange end
			}//isTimeout end
			// Reached on both the timeout and the response paths, so the timeout is always cleared
			// and the progress dialog closed here.
			ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - runnableDialog CANCEL",null);
			if(handlerDialog!=null && runnableDialog!=null) handlerDialog.removeCallbacks(runnableDialog);
			//Close Progress Dialog
			ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
		}catch(NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		} catch(Exception e) {
			ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
		}
		ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}//onTaskComplete end
}//ClassProfiloPasswordChange end
