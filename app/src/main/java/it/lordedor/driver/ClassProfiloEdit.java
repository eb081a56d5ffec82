/*
 * Loads the driver's profile into the edit screen, lets the user change it, and sends the changes
 * back as one update request. onPreExecute shows the screen, sets up the header buttons, the
 * avatar dialog and the label taps, and schedules a timeout. doInBackground takes the profile JSON
 * from the "json_profilo" preference or from the server and decodes it into JSON_MAP.
 * onPostExecute fills the widgets and keeps the values that doSave later writes back. doSave
 * builds the update from those values, the form and the spinner choices, and onTaskComplete
 * handles the reply. All of this passes state through static fields rather than return values, so
 * the calls must follow that order.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This loads the driver profile into the edit screen and saves changes back. Loading runs as this
 * AsyncTask, while saving runs through doSave, with the reply handled in onTaskComplete. Every
 * field except context and dialog is static, so a new instance takes over the state of the
 * previous one.
 */
public class ClassProfiloEdit extends AsyncTask<String, String, String>
                                 implements ClassAsyncTaskListener, ClassMultiSpinner.MultiSpinnerListener {
    /*                                  
			PROPERTIES
    		========== 
    */
	final Activity context;
	/**
	 * Built in onPreExecute from the app name and used as the log tag by every method, including
	 * doSave and onTaskComplete, which run later on the same shared value.
	 */
	private static String TAG;
	/**
	 * Request body text. doInBackground fills it from the driverGetData template and doSave
	 * refills it from the driverUpdateData template, one placeholder at a time.
	 */
	private static String JSON;
	/**
	 * Cleared each time a timeout is scheduled and set by the timeout runnable. onPostExecute and
	 * onTaskComplete test it to decide whether to act on a reply at all.
	 */
	private static boolean isTimeout;
	/**
	 * Holds whichever progress dialog was opened last, by onPreExecute or by doSave. It is closed
	 * by the timeout runnable, onPostExecute or onTaskComplete, whichever runs first.
	 */
	private static ProgressDialog progressdialog;
	/**
	 * Each schedule replaces both the runnable and the handler, so removeCallbacks can only reach
	 * the most recent timeout.
	 */
	private static Runnable runnableDialog;
	private static Handler handlerDialog;
	/**
	 * The last parsed server reply, or the cached profile. doInBackground, onCancelled, doSave and
	 * onTaskComplete all write it, and a null value is taken as a failed request.
	 */
	private static JSONObject jsonHttpProfiloEdit;
	/**
	 * Decoded form of the reply. Its mapHEADER "code" entry is parsed as an integer to pick the
	 * outcome, and mapCONTENT holds the profile fields read by onPostExecute and doSave.
	 */
	private static ClassJsonDecode JSON_MAP; 
    /**
     * The avatar delete callback declares a local variable with this same name, and that local
     * shadows the field inside the callback.
     */
    private static ClassJsonDecode JSON_MAP_AVATAR; 
    //
	private static String sLAT;
	private static String sLNG;
	private static String sACTIVE;
	private static String sID_COMUNE;
	private static String sTELEFONO;
	private static String sDATE_OF_BIRTH;
	private static String sSESSO;
	private static String sCOLORE;
	//	
	private static String sVALUE;
	/**
	 * Both are built in doInBackground from the same prompt string: sVALUE with the quantity-1
	 * form of the plural resource and sVALUES with the quantity-2 form.
	 */
	private static String sVALUES;
	//
	private static ClassMultiSpinner cmbLANGUAGES; 
	/**
	 * Each label forwards its taps to the spinner beside it. The spinners are looked up in
	 * onPostExecute, while the labels are wired in onPreExecute.
	 */
	private static TextView lblLANGUAGES;
	private static ClassMultiSpinner cmbSEATS; 
	private static TextView lblSEATS;
    private static ClassMultiSpinner cmbMAKE; 
    private static TextView lblMAKE;
    private static ClassMultiSpinner cmbMODEL; 
    private static TextView lblMODEL;
    private static ClassMultiSpinner cmbPAYMENTS; 
    private static TextView lblPAYMENTS;
	/**
	 * Filled from the "targa" field in onPostExecute and given focus there. doSave reads the plate
	 * back through doFormCheck rather than from this field.
	 */
	private static EditText etPLATE;
	/**
	 * When avatarChanged is set, doSave uploads the file at avatarFilePath.
	 */
	protected static boolean avatarChanged;
	/**
	 * avatarFilePath is either empty or the public Downloads directory joined with avatarFileName.
	 * The avatar delete callback clears both names and stores them in preferences.
	 */
	protected static String avatarFilePath, avatarFileName;
	/**
	 * An instance field, unlike the rest, so it belongs to the object whose onItemSelectedPaypal
	 * stored it.
	 */
	private AlertDialog dialog;
	/**
	 * Looked up in doSave and handed to doFormCheck, which fills the field maps that the update
	 * request reads.
	 */
	private static ViewGroup layoutPersonalData;
    private static ViewGroup layoutTaxiData;
	// 
	private static Button btnSAVE;
	/**
	 * btnSELECT, btnTAKE, btnDELETE and btnCANCEL are reassigned each time the avatar dialog is
	 * built, so they always point at the dialog built last.
	 */
	private static Button btnAVATAR;
    private static Button btnTAKE;
    private static Button btnSELECT;
    private static Button btnDELETE;
	private static Button btnCANCEL;
	/**
	 * protected, so code in this package or in subclasses can set the avatar image directly.
	 */
	protected static ImageView ivAVATAR;
	/*                                  
			CONSTRUCTOR
			=========== 
	*/
	public ClassProfiloEdit(Activity context) {
		// The activity is used for resources, system services, starting activities for results and
		// posting to the UI thread.
		this.context = context;
	}
	/*                                  
			PRE-EXECUTE
			=========== 
	*/
	protected void onPreExecute() {
		// TAG
		TAG = context.getString(R.string.app_name) + " - ClassProfiloEdit";
		// DEBUG
		ActivityMain.runFunction.logDebug(TAG,"onPreExecute - START - openDialog", null);
	    // Runs on the UI thread before doInBackground. Any exception stops the setup at the step
	    // where it was thrown and is only logged, but the timeout scheduled at the start stays in
	    // place.
	    try {
			// The dialog is opened before the timeout is scheduled, because the timeout runnable
			// closes whatever progressdialog holds.
			progressdialog = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.profile_screen_loading));
	        //
	    	// TIMEOUT GESTIONE
	    	isTimeout = false;
	    	// On timeout this sets isTimeout, so onPostExecute and onTaskComplete skip their
	    	// result handling. It cancels the task held in ActivityMain.classProfiloEdit, closes
	    	// the progress dialog and shows the server error message.
	    	runnableDialog = new Runnable() {
	    		public void run() {
	    			isTimeout = true;
	    			// cancel(true) acts on the task stored in ActivityMain, which need not be this
	    			// object. When a running AsyncTask is cancelled, onCancelled runs in place of
	    			// onPostExecute.
	    			ActivityMain.classProfiloEdit.cancel(true);
	    			ActivityMain.runFunction.closeProgressDialog(TAG, "onPreExecute", progressdialog);
	    			ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
	    			ActivityMain.runFunction.logDebug(TAG,"onPreExecute - TIMEOUT - runnableDialog RUN", null);
	    		}
	    	};
	        // A Handler built with no Looper is bound to the current thread's looper. onPreExecute
	        // runs on the UI thread, so the timeout runnable runs there too.
	        handlerDialog = new Handler();
	        // timerTimeout is in seconds and postDelayed takes milliseconds, so a timerTimeout of
	        // 30 schedules the timeout 30000 ms later.
	        handlerDialog.postDelayed(runnableDialog, ActivityMain.timerTimeout * 1000);
			ActivityMain.runFunction.logDebug(TAG,"onPreExecute - runnableDialog SCHEDULED", null);
	        //
	        if (ActivityMain.currentView != "viewProfiloEdit"){
	            //
	            if (ActivityMain.mainLayout.indexOfChild(ActivityMain.viewProfiloEdit)==-1){
	                // A view that already has a parent can't be added again, so it is added only
	                // when mainLayout doesn't hold it yet.
	                ActivityMain.mainLayout.addView(ActivityMain.viewProfiloEdit);
	            }
	            // Only the edit view stays visible. For example, with three children and the edit
	            // view at index 2, children 0 and 1 become GONE and child 2 becomes VISIBLE.
	            for (int i = 0; i < ActivityMain.mainLayout.getChildCount(); i++) {
	                if (ActivityMain.mainLayout.getChildAt(i) == ActivityMain.viewProfiloEdit){
	                    ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
	                }
	                else {
	                    ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
	                }
	            }
	        }
	        //
			ActivityMain.currentView = "viewProfiloEdit";
			// The Cancel handler uses this layout's window token to hide the keyboard, and the
			// activity receives touches on it.
			ActivityMain.layout = (RelativeLayout)context.findViewById(R.id.layoutProfileEdit);
	    	// The context activity must implement View.OnTouchListener, otherwise this cast throws
	    	// and the catch below skips the rest of the setup.
	    	ActivityMain.layout.setOnTouchListener((View.OnTouchListener) context);
			// The same input manager is later used to hide the keyboard on Cancel and to show it
			// for the plate field once loading is done.
			ActivityMain.imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);   	
			// MENU - LEFT
	    	String  label_left = context.getString(R.string.form_button_cancel);
	    	ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
	    	ActivityMain.btnLEFT.setText(label_left);
	    	// A ToggleButton shows its on or off text depending on its checked state. Setting all
	    	// three texts to the same string keeps the label fixed whatever the state.
	    	ActivityMain.btnLEFT.setTextOn(label_left);
	    	ActivityMain.btnLEFT.setTextOff(label_left);
	    	ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_black);
	    	ActivityMain.btnLEFT.setEnabled(true);
	    	ActivityMain.btnLEFT.setClickable(true);
	    	ActivityMain.btnLEFT.setChecked(false);
	    	ActivityMain.btnLEFT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A click toggles the button before this listener runs, so the checked state
					// is put back to unchecked here.
					ActivityMain.btnLEFT.setChecked(false);
					ActivityMain.imm.hideSoftInputFromWindow(ActivityMain.layout.getWindowToken(), 0);
    	    		// Cancel clears the stored avatar name and path and reopens the profile
    	    		// screen, discarding unsaved edits.
    	    		ActivityMain.PREFS.edit().putString("avatar", "").commit();
    	    		ActivityMain.PREFS.edit().putString("avatar_path", "").commit();
					// GO
					ClassProfilo classProfilo = new ClassProfilo(context);
	                // An AsyncTask can be executed only once, so a fresh ClassProfilo is created
	                // for every click.
	                classProfilo.execute("");
				}
			});	      
	    	// MENU - RIGHT
	    	String  label_right = context.getString(R.string.form_button_save);
	    	ActivityMain.btnRIGHT.setVisibility(View.VISIBLE);
	    	ActivityMain.btnRIGHT.setText(label_right);
	    	ActivityMain.btnRIGHT.setTextOn(label_right);
	    	ActivityMain.btnRIGHT.setTextOff(label_right);
	    	ActivityMain.btnRIGHT.setBackgroundResource(R.drawable.button_green);
	    	ActivityMain.btnRIGHT.setEnabled(true);
	    	ActivityMain.btnRIGHT.setClickable(true);
	    	// Save stays checked and Cancel unchecked, each with its own background.
	    	ActivityMain.btnRIGHT.setChecked(true);
	    	ActivityMain.btnRIGHT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Undoes the toggle that the click has just made, keeping the button checked.
					ActivityMain.btnRIGHT.setChecked(true);
					// doSave runs on the UI thread that handles the click. It starts its own
					// request and does not use this task's background thread.
					doSave();
				}
			});	    	
	    	// btnSAVE
	    	btnSAVE = (Button) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileSaveBig);      
	        btnSAVE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The big button on the form and the header Save button reach the same doSave.
					doSave();
				}
			});
	        // IMAGEVIEW
	        ivAVATAR = (ImageView) ActivityMain.viewProfiloEdit.findViewById(R.id.ivProfileAvatar);
	        ivAVATAR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // btnAVATAR is assigned a few lines below, so it is set by the time a tap can
				    // reach this listener.
				    btnAVATAR.performClick();
				}
			});
	        // btnAVATAR
	        btnAVATAR = (Button) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileAvatar);
	        // A new dialog is inflated on every tap. With a camera, the layout that also has a
	        // take-picture button is used.
	        btnAVATAR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    ActivityMain.runFunction.logDebug(TAG,"btnAVATAR.CLICK", null);
				    //
				    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View layout = null;
				    // CAMERA
				    if (ActivityMain.hasCamera) {
				        layout = inflater.inflate(R.layout.activity_main_profilo_avatar_take_picture, null);
				    } else {
				        layout = inflater.inflate(R.layout.activity_main_profilo_avatar, null);
                    }
				    //
				    AlertDialog.Builder builder = new AlertDialog.Builder(context);                             
				    builder.setTitle(""); 
				    builder.setView(layout);
                    // Declared final so the nested click listeners can close it.
                    final AlertDialog alertDialog = builder.create();
                    // btnSELECT
                    btnSELECT = (Button) layout.findViewById(R.id.btnPhotoSelect);
                    btnSELECT.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ActivityMain.runFunction.logDebug(TAG,"btnAVATAR - Picture Select CLICK", null);
                            //
                            final int RESULT_LOAD_IMAGE = 1;
                            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            context.startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            // The chooser dialog is closed once the picker has started. The null
                            // and isShowing checks make a second dismiss a no-op.
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    });
                    // CAMERA
                    if (ActivityMain.hasCamera) {
                        // btnTAKE
                        btnTAKE = (Button) layout.findViewById(R.id.btnPhotoTake);
                        // Only the camera layout is wired with a take-picture button.
                        btnTAKE.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ActivityMain.runFunction.logDebug(TAG,"btnAVATAR - Picture Take CLICK", null);
                                //
                                final int CAMERA_REQUEST = 1888; 
                                // The camera result arrives in the activity's onActivityResult
                                // under request code 1888.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                context.startActivityForResult(cameraIntent, CAMERA_REQUEST); 
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        });
                    }
                    // btnDELETE
                    btnDELETE = (Button) layout.findViewById(R.id.btnPhotoDelete);
                    btnDELETE.setOnClickListener(new View.OnClickListener() {
                        // The delete runs on its own ClassHttpClient, and its listener is this
                        // anonymous object, not the outer task.
                        public void onClick(View v) {
                            //
                            String urlString = ActivityMain.URL + context.getResources().getString(R.string.app_server_url_avatar);
                            // The click does not wait for the DELETE request: its reply is read, and
                            // the dialog dismissed, in onTaskComplete on the UI thread.
                            ClassHttpClient httpclient = new ClassHttpClient(context, new ClassAsyncTaskListener() {
                                // Code 1 clears the avatar, -3 ends the session, and any other
                                // code is shown with its code_error text. For example, code 5
                                // shows "5 - " followed by that text. A null reply is only logged.
                                public void onTaskComplete(JSONObject jsonHttpAvatar) {
                                    //  
                                    if (jsonHttpAvatar == null) {
                                        ActivityMain.runFunction.logDebug(TAG,"btnDELETE.onClick - HTTP POST return value = NULL!",null);
                                    }
                                    else {
                                        // This local decode is separate from the JSON_MAP used by
                                        // loading and saving, so deleting the avatar leaves the
                                        // loaded profile untouched.
                                        ClassJsonDecode JSON_MAP_AVATAR = ActivityMain.runFunction.getServerResponse(TAG, "onActivityResult", jsonHttpAvatar);
                                        //
                                        Integer CODE_AVATAR = Integer.parseInt(JSON_MAP_AVATAR.mapHEADER.get("code"));
                                        // On success the avatar name and path are emptied in memory and in
                                        // preferences, and the placeholder image is shown.
                                        if(CODE_AVATAR == 1) {
                                           avatarFileName = "";
                                           avatarFilePath = "";
                                           ActivityMain.PREFS.edit().putString("avatar",avatarFileName).commit();
                                           ActivityMain.PREFS.edit().putString("avatar_path",avatarFilePath).commit();
                                           // The placeholder drawable is shown at once, without
                                           // waiting for a reload.
                                           ivAVATAR.setImageResource(R.drawable.no_avatar);
                                           ivAVATAR.invalidate();
                                        }
                                        else {
                                            if(CODE_AVATAR == -3) {
                                                ActivityMain.runFunction.onSessionExpired();
                                            }
                                            else {
                                                ActivityMain.runFunction.logDebug(TAG,"btnDELETE.onClick - JSON ERROR " + CODE_AVATAR.toString() + " - " + JSON_MAP_AVATAR.mapHEADER.get("code_error"), null);
                                                ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE_AVATAR.toString() + " - " + JSON_MAP_AVATAR.mapHEADER.get("code_error"), "OK", "");  
                                            }
                                        }
                                    }
                                    //
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        // The chooser closes after any outcome, including a null
                                        // reply or an error code.
                                        alertDialog.dismiss();
                                    }   
                                }
                            }, false);
                            // The three slots hold the URL, an empty body and the method name. The
                            // load passes an empty third slot, and the avatar upload in doSave
                            // puts the file path there.
                            httpclient.execute(new String[] {urlString, "", "DELETE"});
                        }
                    });
                    // btnCANCEL
                    btnCANCEL = (Button) layout.findViewById(R.id.btnPhotoCancel);
                    btnCANCEL.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (alertDialog != null && alertDialog.isShowing()) {
                                // Cancel only closes the chooser and changes no state.
                                alertDialog.dismiss();
                            }                                          
                        }
                    });
                    // Every button is wired before the dialog is shown.
                    alertDialog.show();
				}
			});
	        // lblLANGUAGES
	        lblLANGUAGES = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.lblProfileLanguages);
	        // cmbLANGUAGES and the other spinners behind these labels are assigned in
	        // onPostExecute, once the profile has loaded.
	        lblLANGUAGES.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // Until onPostExecute runs, the spinner field still holds whatever an earlier
				    // load left there, since it is static.
				    cmbLANGUAGES.performClick();
				}
			});
	        // lblSEATS
	        lblSEATS = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.lblProfileTaxiSeats);
	        lblSEATS.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    cmbSEATS.performClick();
				}
			});
	        // lblMAKE
	        lblMAKE = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.lblProfileTaxiMake);
	        lblMAKE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    cmbMAKE.performClick();
				}
			});
	        // lblMODEL
	        lblMODEL = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.lblProfileTaxiModel);
	        lblMODEL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    cmbMODEL.performClick();
				}
			});
	        // lblPAYMENTS
	        lblPAYMENTS = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.lblProfileTaxiPayments);
	        lblPAYMENTS.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    cmbPAYMENTS.performClick();
				}
			});
	    } catch (NullPointerException e) {
	    	// NullPointerException is logged on its own, ahead of the general case. Both only log.
	    	ActivityMain.runFunction.logDebug(TAG,"onPreExecute - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
		    ActivityMain.runFunction.logDebug(TAG,"onPreExecute - Exception - " + e.getClass().getName(), e);
		}
		// EXIT 
		ActivityMain.runFunction.logDebug(TAG,"onPreExecute - END",null);
		// The base class is called last, after the timeout is already scheduled.
		super.onPreExecute();
	}
    /******************************************************************************************

			ON PROGRESS UPDATE

	******************************************************************************************/
	@Override
	protected void onProgressUpdate(String... progress) {	
		//
		ActivityMain.runFunction.logDebug(TAG,"onProgressUpdate",null);
		//
		super.onProgressUpdate(progress);
	}
	/******************************************************************************************

			ON CANCELLED

	******************************************************************************************/
	@Override
	protected void onCancelled() {
		//
		jsonHttpProfiloEdit = null;
		// onCancelled runs on the UI thread in place of onPostExecute, so after a timeout the
		// dialog and the message are handled only by the timeout runnable.
		ActivityMain.runFunction.logDebug(TAG,"onCancelled - jsonHttpProfiloEdit=null", null);
		//
		super.onCancelled();
	}
    /******************************************************************************************

			DO IN BACKGROUND

	******************************************************************************************/
	@Override
	protected String doInBackground(String... params) {
		// Runs off the UI thread and always returns null. Its real output is left in
		// jsonHttpProfiloEdit and JSON_MAP for onPostExecute to read.
		ActivityMain.runFunction.logDebug(TAG,"doInBackground - START",null);
		try	{
			//
			boolean doRequest = true;
			//
			if (isCancelled()) {
				// All three cancellation checks drop any parsed response before returning, so no
				// stale profile is left in the static field.
				jsonHttpProfiloEdit = null;
				ActivityMain.runFunction.logDebug(TAG,"doInBackground - isCancelled (1)",null);
				return null;
			}
			//
			// sVALUE is the prompt shown when onItemSelected reloads the model list.
			sVALUE = context.getString(R.string.register_spinner_prompt).replace("@VALUES", context.getResources().getQuantityString(R.plurals.values,1));
			// sVALUES is built the same way as sVALUE but with the quantity-2 form.
			sVALUES = context.getString(R.string.register_spinner_prompt).replace("@VALUES", context.getResources().getQuantityString(R.plurals.values,2));
			//
			if (ActivityMain.PREFS.contains("json_profilo")) {	
				// An empty stored string counts as no cache, so the request below is made.
				String sProfiloJson = ActivityMain.PREFS.getString("json_profilo", "");
				if (sProfiloJson.length() > 0){
					try {
						ActivityMain.runFunction.logDebug(TAG,"doInBackground - GET json_profilo from PREFS...",null);
						// If the stored text doesn't parse, the JSONException is logged and
						// doRequest stays true, so the profile is fetched from the server.
						jsonHttpProfiloEdit = new JSONObject(sProfiloJson);
						//
						JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "doInBackground", jsonHttpProfiloEdit);			
						// A cache hit skips the network. onTaskComplete empties this preference
						// after a successful save, so the next load fetches fresh data.
						doRequest = false;
						//
					} catch (JSONException e) {
						ActivityMain.runFunction.logDebug(TAG,"doInBackground json_profilo - JSONException: " + e.getClass().getName(), e);
					}
				}
			}
			//
			if (doRequest) { 
				//
				if (isCancelled()) {
					jsonHttpProfiloEdit = null;
					ActivityMain.runFunction.logDebug(TAG,"doInBackground - isCancelled (2)",null);
					return null;
				}
				//
				JSON = context.getString(R.string.json_driverGetData);
				// Only the session placeholder is filled for this request.
				JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
				//
		    	if (!ActivityMain.FAKE_SERVER) {
		    		// No listener is passed because the reply is collected synchronously through
		    		// get() below.
		    		ClassHttpClient httpclient = new ClassHttpClient(context, null, false);
		    		try {
		    			// The thread-pool executor is needed because this code already runs inside
		    			// an AsyncTask. On the default serial executor, the nested task would
		    			// queue behind this one, and get() would wait forever. get() blocks only
		    			// this background thread.
		    			jsonHttpProfiloEdit = httpclient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {ActivityMain.URL, JSON, ""}).get();
		    		} catch (InterruptedException e) {
		    			// cancel(true) from the timeout interrupts this thread, which ends get()
		    			// here. The final cancellation check then drops the reply.
		    			ActivityMain.runFunction.logDebug(TAG,"doInBackground - InterruptedException: " + e.getClass().getName(), e);
		    		} catch (ExecutionException e) {
		    			ActivityMain.runFunction.logDebug(TAG,"doInBackground - ExecutionException: " + e.getClass().getName(), e);
		    		}
				}
				else {
			        // SUCCESS
			        ActivityMain.runFunction.logDebug(TAG,"FAKE doInBackground - JSON OUT = " + JSON,null);
			        // This canned reply has the same keys that onPostExecute reads, with @SESSION
			        // replaced by the current session.
			        String fakeResponse = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverGetData\"},\"content\":{\"id\":\"107\",\"id_comune\":\"58091\",\"telefono\":\"39000000000\",\"e_mail\":\"driver@mail.example\",\"lat\":\"43.88674229676397\",\"lng\":\"12.94862323639853\",\"nome\":\"demo\",\"date_of_birth\":\"25\\/03\\/1970\",\"numero_licenza\":\"-99\",\"cognome\":\"driver\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"no_avatar.png\",\"targa\":\"dd555ee\",\"modello\":\"Punto\",\"colore\":\"Bianco\",\"numero_posti\":\"4\",\"station_wagon\":\"1\",\"aria_condizionata\":\"0\",\"wifi\":\"1\",\"trasporto_animali\":\"1\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"FIAT\",\"id_smartphone_platform\":\"1\",\"lingue_parlate\":[\"it\",\"en\",\"fr\",\"de\"],\"tipologia_pagamento\":[\"cash\",\"bancomat\",\"visa\"]}}"; 
			        try {
						// With FAKE_SERVER set, a fixed reply is parsed instead of making a
						// request, using the current session.
						jsonHttpProfiloEdit = new JSONObject(fakeResponse.replace("@SESSION", ActivityMain.SESSION));
					} catch (JSONException e) {
						ActivityMain.runFunction.logDebug(TAG,"FAKE doInBackground - JSONException: " + e.getClass().getName(), e);
					}
			        ActivityMain.runFunction.logDebug(TAG,"FAKE doInBackground - JSON IN = " + jsonHttpProfiloEdit.toString(),null);
				}
	    		//
	    		if (jsonHttpProfiloEdit == null) {
	    			// Only logged here. onPostExecute sees the null and shows the server error.
	    			ActivityMain.runFunction.logDebug(TAG,"doInBackground - jsonHttpProfiloEdit=NULL", null);
	    		}
	    		else {
					//
		    		JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "doInBackground",jsonHttpProfiloEdit);
	    		}
			}
    		//
			if (isCancelled()) {
				jsonHttpProfiloEdit = null;
				ActivityMain.runFunction.logDebug(TAG,"doInBackground - isCancelled (3)",null);
				// If the task has been cancelled by now, a reply that arrived late is discarded.
				return null;
			}
			//
		}
		catch (NullPointerException e) {
			ActivityMain.runFunction.logDebug(TAG,"doInBackground - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG,"doInBackground - Exception - " + e.getClass().getName(), e);
		}
		//	EXIT 
		ActivityMain.runFunction.logDebug(TAG,"doInBackground - END",null);
		// The string result is unused. onPostExecute reads the static fields instead.
		return null;
	}
    /******************************************************************************************

			ON POST EXECUTE

	******************************************************************************************/
	@Override
	protected void onPostExecute(String result) {
			// Runs on the UI thread with the loaded profile. On success it fills every widget and
			// spinner, and on every path that reaches the end it removes the timeout and closes
			// the dialog.
			ActivityMain.runFunction.logDebug(TAG,"onPostExecute - START",null);
			try	{
				//
		    	if (isTimeout) {
		    		ActivityMain.runFunction.logDebug(TAG,"onPostExecute - runnableDialog TIMEOUT", null);
		    	}
				else {
					//
					if (jsonHttpProfiloEdit == null) {
			    		ActivityMain.runFunction.logDebug(TAG,"onPostExecute - ERROR: jsonHttpProfiloEdit=NULL",null);
						ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
					}
					else {
						//
						Integer CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
						// Code 1 with content fills the form, -3 means the session expired, and
						// any other code is shown as an error dialog.
						if(CODE == 1) {
							//
				    		if (JSON_MAP.mapCONTENT.size() > 0){
				    			//
				    			sLAT = JSON_MAP.mapCONTENT.get("lat").toString();
				    			// get returns a String, and a missing key gives null. Calling
				    			// toString on it throws NullPointerException, and the handler
				    			// below then removes the timeout and closes the dialog, leaving
				    			// the form only partly filled.
				    			sLNG = JSON_MAP.mapCONTENT.get("lng").toString();
				    			sACTIVE = JSON_MAP.mapCONTENT.get("active").toString();
				    			// doSave checks this value for the text "null" to decide how to
				    			// fill its placeholder.
				    			sID_COMUNE = JSON_MAP.mapCONTENT.get("id_comune");
				    			sTELEFONO = JSON_MAP.mapCONTENT.get("telefono").toString();
				    			sDATE_OF_BIRTH = JSON_MAP.mapCONTENT.get("date_of_birth").toString();
				    			sSESSO = JSON_MAP.mapCONTENT.get("sesso").toString();
				    			sCOLORE = JSON_MAP.mapCONTENT.get("colore").toString();
				    			//
								avatarFileName = JSON_MAP.mapCONTENT.get("avatar");
								// An empty name or "no_avatar.png" means the placeholder image is
								// shown. Any other name is expected as a file in the public
								// Downloads directory, decoded at a size bounded by 640 by 640.
								if (avatarFileName.length() == 0 || avatarFileName.equalsIgnoreCase("no_avatar.png")) {
									avatarFilePath = "";
									ivAVATAR.setImageResource(R.drawable.no_avatar);
								} else {
									// For example, the name "a.png" gives the Downloads directory
									// path followed by "/a.png".
									avatarFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + avatarFileName;
									Bitmap avatar = ActivityMain.runFunction.decodeSampledBitmapFromResource(avatarFilePath, 640, 640);
									// The bitmap decoded from the file is shown directly in the
									// avatar view.
									ivAVATAR.setImageBitmap(avatar);
								}
								ivAVATAR.invalidate();
				    			//
				    			TextView txtLicense = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfileLicense);
				    			// License and e-mail are shown from mapCONTENT, and doSave takes
				    			// the e-mail back from JSON_MAP rather than from this view.
				    			txtLicense.setText(JSON_MAP.mapCONTENT.get("numero_licenza"));	
				    			//
				    			TextView txtMail = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfileMail);
				    			txtMail.setText(JSON_MAP.mapCONTENT.get("e_mail"));	
				    			//
				    			etPLATE = (EditText) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfilePlate);
				    			etPLATE.setText(JSON_MAP.mapCONTENT.get("targa"));
				    			//
				    			ToggleButton tbPhoneVisible = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfilePhoneVisible);
			                    // A toggle is checked only when its value is exactly "1". Any
			                    // other text, such as "0" or "", leaves it unchecked.
			                    tbPhoneVisible.setChecked(JSON_MAP.mapCONTENT.get("telefono_visibile").contentEquals("1"));
			                    //
				    			ToggleButton tbWagon = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileTaxiWagon);
			                    tbWagon.setChecked(JSON_MAP.mapCONTENT.get("station_wagon").contentEquals("1"));
			                    //
				    			ToggleButton tbDisable = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileTaxiDisable);
			                    tbDisable.setChecked(JSON_MAP.mapCONTENT.get("trasporto_disabili").contentEquals("1"));
			                    //
				    			ToggleButton tbAnimals = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileTaxiAnimals);
			                    tbAnimals.setChecked(JSON_MAP.mapCONTENT.get("trasporto_animali").contentEquals("1"));
			                    //
				    			ToggleButton tbAir = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileTaxiAir);
			                    tbAir.setChecked(JSON_MAP.mapCONTENT.get("aria_condizionata").contentEquals("1"));
			                    //
				    			ToggleButton tbWifi = (ToggleButton) ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileTaxiWifi);
			                    // doSave reads these toggles back through doFormCheck, under the
			                    // matching register label strings.
			                    tbWifi.setChecked(JSON_MAP.mapCONTENT.get("wifi").contentEquals("1"));
			                    //
							    // LANGUAGES
								String[] arSAVE = JSON_MAP.mapCONTENT.get("lingue_parlate").toString().replace("[","").replace("]","").replace("\"","").split(",");
								// For example, the stored text ["it","en"] loses its brackets and
								// quotes and becomes "it,en", which splits into two values. An
								// empty list "[]" gives one empty string, which matches nothing.
								String[] arLABELS = context.getResources().getStringArray(R.array.register_languages_labels);
								String[] arVALUES = context.getResources().getStringArray(R.array.register_languages_values);
								// A new boolean array starts all false, so only the matched
								// entries are marked.
								boolean[] arSELECTIONS = new boolean[arVALUES.length];
								String sSelected = "";
								// The labels and values arrays must have the same length and
								// order, because a match on arVALUES[i] marks arSELECTIONS[i] and
								// uses arLABELS[i]. A server value missing from the resource array
								// is silently ignored.
								for (int i=0; i<arVALUES.length; i++) {
									for (int j=0; j<arSAVE.length; j++) {
										if (arVALUES[i].contentEquals(arSAVE[j])) {
											// A value that appears twice in the server list adds
											// its label twice but sets its flag only once.
											sSelected += arLABELS[i] + ",";
											arSELECTIONS[i] = true;
										}
									}
								}
								// This trims the trailing comma from the joined labels, so "A,B,"
								// becomes "A,B". With no matches, sSelected stays empty and the
								// spinner shows no selection.
								if (sSelected.length() > 1) {
									sSelected = sSelected.substring(0, sSelected.length()-1);
								}
	    		    			cmbLANGUAGES = (ClassMultiSpinner) ActivityMain.viewProfiloEdit.findViewById(R.id.cmbProfileLanguages);
	    		    			// Arrays.asList returns a fixed-size list backed by the resource
	    		    			// array.
	    		    			List<String> arrayLIST = Arrays.asList(arLABELS);
	    		    			// Passing this as listener routes spinner events to onItemSelected
	    		    			// and onItemsSelected in this class.
	    		    			cmbLANGUAGES.setItems(arrayLIST, sSelected, this, false,"cmbLANGUAGES", arSELECTIONS);
				                //
							    // SEATS
								arSAVE = JSON_MAP.mapCONTENT.get("numero_posti").toString().replace("[","").replace("]","").replace("\"","").split(",");
								// The seat count is a single value, such as "4", so the split
								// gives one element.
								arLABELS = context.getResources().getStringArray(R.array.register_seats_labels);
								arVALUES = context.getResources().getStringArray(R.array.register_seats_values);
								arSELECTIONS = new boolean[arVALUES.length];
								sSelected = "";
								for (int i=0; i<arVALUES.length; i++) {
									for (int j=0; j<arSAVE.length; j++) {
										if (arVALUES[i].contentEquals(arSAVE[j])) {
											sSelected += arLABELS[i] + ",";
											arSELECTIONS[i] = true;
										}
									}
								}
								if (sSelected.length() > 1) {
									sSelected = sSelected.substring(0, sSelected.length()-1);
								}
	    		    			cmbSEATS = (ClassMultiSpinner) ActivityMain.viewProfiloEdit.findViewById(R.id.cmbProfileSeats);
	    		    			arrayLIST = Arrays.asList(arLABELS);
	    		    			// Seats, make and model pass true in the fourth argument, while
	    		    			// languages and payments pass false.
	    		    			cmbSEATS.setItems(arrayLIST, sSelected, this, true, "cmbSEATS", arSELECTIONS);
	    		    			// clicked starts as the raw server value, the first element of the
	    		    			// split. doSave sends it back unchanged unless the user picks
	    		    			// another entry.
	    		    			cmbSEATS.clicked = arSAVE[0];
								// PAYMENTS
								arSAVE = JSON_MAP.mapCONTENT.get("tipologia_pagamento").toString().replace("[","").replace("]","").replace("\"","").split(",");
								// Payments use the same matching as languages. doSave later
								// rebuilds the payment list from cmbPAYMENTS.selected in
								// register_payment_values order.
								arLABELS = context.getResources().getStringArray(R.array.register_payment_labels);
								arVALUES = context.getResources().getStringArray(R.array.register_payment_values);
								arSELECTIONS = new boolean[arVALUES.length];
								sSelected = "";
								for (int i=0; i<arVALUES.length; i++) {
									for (int j=0; j<arSAVE.length; j++) {
										if (arVALUES[i].contentEquals(arSAVE[j])) {
											sSelected += arLABELS[i] + ",";
											arSELECTIONS[i] = true;
										}
									}
								}
								if (sSelected.length() > 1) {
									sSelected = sSelected.substring(0, sSelected.length()-1);
								}
	    		    			cmbPAYMENTS = (ClassMultiSpinner) ActivityMain.viewProfiloEdit.findViewById(R.id.cmbProfileTaxiPayments);
	    		    			arrayLIST = Arrays.asList(arLABELS);
	    		    			cmbPAYMENTS.setItems(arrayLIST, sSelected, this, false,"cmbPAYMENTS", arSELECTIONS);
	    		    			
			                    // MAKE
								arSAVE = JSON_MAP.mapCONTENT.get("marca").toString().replace("[","").replace("]","").replace("\"","").split(",");
								// The make name is turned into a resource name by replacing spaces
								// with underscores and lower-casing it, so "Alfa Romeo" becomes
								// "alfa_romeo". A string-array with that name must exist for the
								// model list. getIdentifier returns 0 if it doesn't,
								// getStringArray then throws, and the outer catch ends the loading
								// before the model spinner is filled.
								String sMAKE = arSAVE[0].replace(" ", "_").toLowerCase();
								
								// The make spinner is filled from its own labels and values.
								// sMAKE, derived just above, is kept for the model lookup.
								arLABELS = context.getResources().getStringArray(R.array.register_make_labels);
								arVALUES = context.getResources().getStringArray(R.array.register_make_values);
								arSELECTIONS = new boolean[arVALUES.length];
								sSelected = "";
								for (int i=0; i<arVALUES.length; i++) {
									for (int j=0; j<arSAVE.length; j++) {
										if (arVALUES[i].contentEquals(arSAVE[j])) {
											sSelected += arLABELS[i] + ",";
											arSELECTIONS[i] = true;
										}
									}
								}
								if (sSelected.length() > 1) {
									sSelected = sSelected.substring(0, sSelected.length()-1);
								}
	    		    			cmbMAKE = (ClassMultiSpinner) ActivityMain.viewProfiloEdit.findViewById(R.id.cmbProfileTaxiMake);
	    		    			arrayLIST = Arrays.asList(arLABELS);
	    		    			cmbMAKE.setItems(arrayLIST, sSelected, this,true, "cmbMAKE", arSELECTIONS);
	    		    			// Like seats, the make keeps the raw server value as clicked until
	    		    			// the user chooses another entry.
	    		    			cmbMAKE.clicked = arSAVE[0];
								// MODEL (the model list is the array resource named after the make)
								arSAVE = JSON_MAP.mapCONTENT.get("modello").toString().replace("[","").replace("]","").replace("\"","").split(",");
			   		    		// The model list is looked up by the same make-derived name used
			   		    		// in onItemSelected, so both places need matching array names.
			   		    		arLABELS = context.getResources().getStringArray(context.getResources().getIdentifier(sMAKE, "array", "it.lordedor.driver"));
			   		    		// Model labels double as values, so the server's model name is
			   		    		// matched directly against the displayed text.
			   		    		arVALUES = arLABELS;
								// Since values and labels are the same array, a model matches only
								// when its text equals a label exactly.
								arSELECTIONS = new boolean[arVALUES.length];
								sSelected = "";
								for (int i=0; i<arVALUES.length; i++) {
									for (int j=0; j<arSAVE.length; j++) {
										if (arVALUES[i].contentEquals(arSAVE[j])) {
											sSelected += arLABELS[i] + ",";
											arSELECTIONS[i] = true;
										}
									}
								}
								if (sSelected.length() > 1) {
									sSelected = sSelected.substring(0, sSelected.length()-1);
								}
	    		    			cmbMODEL = (ClassMultiSpinner) ActivityMain.viewProfiloEdit.findViewById(R.id.cmbProfileTaxiModel);
	    		    			arrayLIST = Arrays.asList(arLABELS);
	    		    			// The model spinner is filled last, from the array named after the
	    		    			// make.
	    		    			cmbMODEL.setItems(arrayLIST, sSelected, this,true, "cmbMODEL", arSELECTIONS);
	    		    			// doSave sends this stored model text under @MODELLO.
	    		    			cmbMODEL.clicked = arSAVE[0];
				                // DISPLAY 
	    		    			ActivityMain.imm.showSoftInput(etPLATE, InputMethodManager.SHOW_IMPLICIT);
	    		    			// Focus and keyboard go to the plate, the first editable text
	    		    			// field filled here.
	    		    			etPLATE.requestFocus();						
				    		}
						}
						else {
							if (CODE==-3) {
								// -3 hands control to the session-expired handling instead of
								// showing an error.
								ActivityMain.runFunction.onSessionExpired();
							}
							else {
								ActivityMain.runFunction.logDebug(TAG,"onPostExecute - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
								// The dialog text is the code followed by the server's code_error
								// value.
								ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");				
							}
						}
					}
					//
					ActivityMain.runFunction.logDebug(TAG,"onPostExecute - runnableDialog CANCEL", null);
					// The timeout is removed only when it hasn't fired, so it can no longer cancel
					// a task that has already completed.
					if (handlerDialog != null && runnableDialog != null) {
						// Removing the callback here keeps the timeout from cancelling the task or
						// showing an error after a successful load.
						handlerDialog.removeCallbacks(runnableDialog);
					}
					//
					ActivityMain.runFunction.closeProgressDialog(TAG, "onPostExecute", progressdialog);
				}
			}
			catch (NullPointerException e) {
				ActivityMain.runFunction.logDebug(TAG,"onPostExecute - NullPointerException - " + e.getClass().getName(), e);
				// A profile that could not be shown in full ends the loading here, not at the timeout.
				if (handlerDialog != null && runnableDialog != null) handlerDialog.removeCallbacks(runnableDialog);
				// The dialog is closed here as well, so the user isn't left waiting for the
				// timeout.
				ActivityMain.runFunction.closeProgressDialog(TAG, "onPostExecute", progressdialog);
			} catch (Exception e) {
				ActivityMain.runFunction.logDebug(TAG,"onPostExecute - Exception - " + e.getClass().getName(), e);
				// The same cleanup as the NullPointerException branch, applied to any other
				// failure.
				if (handlerDialog != null && runnableDialog != null) handlerDialog.removeCallbacks(runnableDialog);
				ActivityMain.runFunction.closeProgressDialog(TAG, "onPostExecute", progressdialog);
			}

			//	EXIT 
			ActivityMain.runFunction.logDebug(TAG,"onPostExecute - END",null);
			// The base class gets an empty string, not the null returned by doInBackground.
			super.onPostExecute("");
	}
	/******************************************************************************************

			DO SAVE

	******************************************************************************************/
	public void doSave() {
		// Runs on the UI thread from either Save button. It builds the update JSON from the values
		// kept by onPostExecute, the form maps and the spinner state, then sends it. The reply
		// comes back through onTaskComplete.
		ActivityMain.runFunction.logDebug(TAG,"doSave - START",null);
		try	{
			//
			progressdialog = ActivityMain.runFunction.showProgressDialog("", context.getString(R.string.profile_screen_saving));
			//
	    	// TIMEOUT GESTIONE
	    	isTimeout = false;
	    	// This is the same timeout as in onPreExecute, rescheduled for the save request. It
	    	// replaces the static runnableDialog and handlerDialog, so only the latest one can be
	    	// removed later.
	    	runnableDialog = new Runnable() {
	    		public void run() {
	    			isTimeout = true;
	    			// If the stored task has already finished, cancel has no effect. The visible
	    			// result of a save timeout is then the closed dialog, the message, and
	    			// isTimeout making onTaskComplete ignore a late reply.
	    			ActivityMain.classProfiloEdit.cancel(true);
	    			ActivityMain.runFunction.closeProgressDialog(TAG, "doSave", progressdialog);
	    			ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
	    			ActivityMain.runFunction.logDebug(TAG,"doSave - TIMEOUT - runnableDialog RUN", null);
	    		}
	    	};
	        handlerDialog = new Handler();
	        // The same seconds-to-milliseconds scaling as in onPreExecute.
	        handlerDialog.postDelayed(runnableDialog, ActivityMain.timerTimeout * 1000);
			ActivityMain.runFunction.logDebug(TAG,"doSave - runnableDialog SCHEDULED", null);
			//
			String sValue = "";
			String sINDEX = "";
			//
	    	if (avatarChanged) {
		        // The avatar upload is started without a listener, runs alongside the update
		        // request, and its result is never read here. Clearing the flag at once keeps a
		        // repeated save from uploading the same file again.
		        final String urlString = String.format(ActivityMain.URL + "/uploadfile?session=%s",ActivityMain.SESSION);
		        //
                ClassHttpClient avatarRequest = new ClassHttpClient(context, null, false);
                // The file path travels in the third slot. This upload is not linked to the update
                // request below, and either one may finish first.
                avatarRequest.execute(new String[] {urlString, "", avatarFilePath});
				// The flag is cleared as soon as the upload starts, whatever its outcome turns out
				// to be.
				avatarChanged = false;
			}
			//
			Map<String, String> fieldsPersonalData = new HashMap<String,String>();
			// doFormCheck fills these maps, and they are read below with keys taken from the
			// register_label_* strings.
			Map<String, String> fieldsTaxiData = new HashMap<String,String>();
			//
			layoutPersonalData = (TableLayout)ActivityMain.viewProfiloEdit.findViewById(R.id.tblLayoutPersonalData);
            layoutTaxiData = (TableLayout)ActivityMain.viewProfiloEdit.findViewById(R.id.tblLayoutTaxiData);
			//
			ActivityMain.runFunction.doFormCheck(layoutPersonalData, fieldsPersonalData,true);
			// Both tables are checked before any placeholder is filled.
			ActivityMain.runFunction.doFormCheck(layoutTaxiData, fieldsTaxiData,true);
			// Logs the taxi field map built by doFormCheck.
			Log.i(TAG, fieldsTaxiData.toString());
			//
		 	JSON = context.getString(R.string.json_driverUpdateData);
		 	JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
		 	// These come from onPostExecute. If no load has succeeded, a replacement is null,
		 	// String.replace throws NullPointerException, and the exception is logged without a
		 	// request being sent, leaving the timeout to close the dialog.
		 	JSON = JSON.replace("@LAT", sLAT);
		 	JSON = JSON.replace("@LNG", sLNG);
		 	JSON = JSON.replace("@ACTIVE", sACTIVE);
		 	// When id_comune holds the text "null", the quotes around the placeholder are replaced
		 	// too, so the JSON carries a bare null instead of the string "null". For example,
		 	// "\"@ID_COMUNE\"" becomes null, while any other value like 58091 fills the quoted
		 	// placeholder.
		 	if (sID_COMUNE.contentEquals("null")) {
		 		// Because the quotes are part of the target, the value lands in the JSON as a bare
		 		// literal instead of a quoted string.
		 		JSON = JSON.replace("\"@ID_COMUNE\"", sID_COMUNE);
		 	}
		 	else {
		 		JSON = JSON.replace("@ID_COMUNE", sID_COMUNE);
		 	}
		 	JSON = JSON.replace("@DATE_OF_BIRTH", sDATE_OF_BIRTH);
		 	JSON = JSON.replace("@SESSO", sSESSO);
		 	JSON = JSON.replace("@COLORE", sCOLORE);
            // The e-mail is taken from the loaded map, and this read has to happen before JSON_MAP
            // is reassigned further down.
            sValue = JSON_MAP.mapCONTENT.get("e_mail");
            JSON = JSON.replace("@E_MAIL", sValue);  
			// TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_plate);          
            // A missing map entry makes toString throw, and the catch at the end of this method
            // logs it.
            sValue = fieldsTaxiData.get(sINDEX).toString();
            // The typed plate goes in as JSON string text, without the quotes the template has.
            JSON = JSON.replace("@TARGA", ActivityFormRegister.jsonEscape(sValue));
            // PERSONAL DATA
            sINDEX = context.getString(R.string.register_label_phone_visible);          
            sValue = fieldsPersonalData.get(sINDEX).toString();
            // @TELEFONO_VISIBILE must be replaced before @TELEFONO, because "@TELEFONO" is a
            // prefix of "@TELEFONO_VISIBILE". If the order were swapped, the phone number would be
            // written into the longer placeholder, leaving the number followed by "_VISIBILE" in
            // the JSON.
            JSON = JSON.replace("@TELEFONO_VISIBILE", sValue);
            // PERSONAL DATA
            JSON = JSON.replace("@TELEFONO", sTELEFONO);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_ecological);
            // onPostExecute sets no control for this value, so it comes from the form as
            // doFormCheck reads it.
            sValue = fieldsTaxiData.get(sINDEX).toString();
            // Logs the ecological value exactly as doFormCheck returned it.
            Log.i(TAG, "ecological = '" + sValue + "'");
            JSON = JSON.replace("@ECOLOGICAL", sValue);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_wagon);
            sValue = fieldsTaxiData.get(sINDEX).toString();
            // Station wagon, disabled transport, animals, air conditioning and wifi are each read
            // by their label and replaced as read.
            JSON = JSON.replace("@STATION_WAGON", sValue);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_disable);
            sValue = fieldsTaxiData.get(sINDEX).toString();
            JSON = JSON.replace("@TRASPORTO_DISABILI", sValue);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_animals);
            sValue = fieldsTaxiData.get(sINDEX).toString();
            JSON = JSON.replace("@TRASPORTO_ANIMALI", sValue);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_air);
            sValue = fieldsTaxiData.get(sINDEX).toString();
            JSON = JSON.replace("@ARIA_CONDIZIONATA", sValue);
            // TAXI DATA			
            sINDEX = context.getString(R.string.register_label_taxi_wifi);
            sValue = fieldsTaxiData.get(sINDEX).toString();
            // The wifi value goes in as read from the form.
            JSON = JSON.replace("@WIFI", sValue);
            // POSTI
            JSON = JSON.replace("@NUMERO_POSTI", cmbSEATS.clicked);
            // MAKE
            JSON = JSON.replace("@MARCA", cmbMAKE.clicked);
            // MODEL
            JSON = JSON.replace("@MODELLO", cmbMODEL.clicked);
            
            // E-MAIL PAYPAL
            JSON = JSON.replace("@EMAIL_PAYPAL", ActivityFormRegister.jsonEscape(ActivityMain.PREFS.getString("email_paypal","")));
            
            // LANGUAGES
            String[] arLIST = context.getResources().getStringArray(R.array.register_languages_values);
            sValue = "";
            // cmbLANGUAGES.selected is indexed in step with register_languages_values. The result
            // is a quoted, comma-separated list such as "it","en", with the last comma trimmed, or
            // empty when nothing is selected.
            for (int i=0; i<arLIST.length; i++) {
				// The flags sit at the same positions as the values, so the spinner's item list
				// must follow the same order.
				if (cmbLANGUAGES.selected[i] == true) {
					sValue += "\"" + arLIST[i] + "\",";
				}
			}
            if (sValue.length()>1) {
            	sValue = sValue.substring(0, sValue.length()-1);
            }
            
            // For example, values it, en and fr with flags true, false and true give "it","fr".
            // With no selection the placeholder is replaced by an empty string.
            JSON = JSON.replace("@LINGUE_PARLATE", sValue);
            // PAYMENTS
            String[] arLIST1 = context.getResources().getStringArray(R.array.register_payment_values);
            // Payments use the same method as languages. Index 6 of these flags is the one
            // cancelPaypalSelection clears.
            sValue = "";            
	        for (int i=0; i<arLIST1.length; i++) {
				if (cmbPAYMENTS.selected[i] == true) {
					sValue += "\"" + arLIST1[i] + "\",";
				}
			}
            if (sValue.length()>1) {
            	// The trailing comma is trimmed in the same way as for languages.
            	sValue = sValue.substring(0, sValue.length()-1);
            }
            // The payment list is the last placeholder filled before sending.
            JSON = JSON.replace("@TIPOLOGIA_PAGAMENTO", sValue);            
			//
    		JSON_MAP = new ClassJsonDecode(context);
    		//
	    	if (!ActivityMain.FAKE_SERVER) {
	    		// Passing this as listener routes the server reply to onTaskComplete rather than
	    		// to onPostExecute.
	    		ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
	    		// The request runs asynchronously, and doSave returns before any reply arrives.
	    		httpclient.execute(new String[] {ActivityMain.URL, JSON, ""});
			}
			else {
		        // SUCCESS
		        ActivityMain.runFunction.logDebug(TAG,"FAKE doSave - JSON OUT = " + JSON,null);
		        // The fixed reply has code 1 and null content, so onTaskComplete takes its success
		        // path.
		        String fakeResponse = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverUpdateData\"},\"content\":null}"; 
				jsonHttpProfiloEdit = new JSONObject(fakeResponse.replace("@SESSION", ActivityMain.SESSION));
		        ActivityMain.runFunction.logDebug(TAG,"FAKE doSave - JSON IN = " + jsonHttpProfiloEdit.toString(),null);
		        // The canned reply is delivered on the UI thread through onTaskComplete, just as
		        // on the real request path.
		        context.runOnUiThread(new Runnable() {
		                public void run() {
		                	// On the UI thread, runOnUiThread runs the action at once, so
		                	// onTaskComplete finishes before doSave returns.
		                	onTaskComplete(jsonHttpProfiloEdit);
		                }
		        });
			}
    		//
		}
		catch (NullPointerException e) {
			// After an exception, the dialog and timeout stay in place until the timeout fires.
			ActivityMain.runFunction.logDebug(TAG,"doSave - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			ActivityMain.runFunction.logDebug(TAG,"doSave - Exception - " + e.getClass().getName(), e);
		}
		//	EXIT 
		ActivityMain.runFunction.logDebug(TAG,"doSave - END",null);
	}
    /******************************************************************************************

			COMPLETE 

	******************************************************************************************/
	public void onTaskComplete(JSONObject json_result) {
			// Handles the reply to the update request. After a timeout the reply is ignored, but
			// the timeout is still removed and the dialog closed.
			ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - START",null);
			try	{
				//
		    	if (isTimeout) {
		    		ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - runnableDialog TIMEOUT", null);
		    	}
				else {
					//
					jsonHttpProfiloEdit = json_result;
					if (jsonHttpProfiloEdit == null) {
			    		ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - ERROR: jsonHttpProfiloEdit=NULL",null);
						// A null reply shows the same server error as a failed load.
						ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1),true);
					}
					else {
						// Re-decoding overwrites the profile maps with the update reply, which is
						// why the e-mail was read in doSave before the request.
						JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "", jsonHttpProfiloEdit);			
						//
						Integer CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
						// Success drops the cached profile and opens the profile screen again, so
						// the next edit loads fresh data.
						if(CODE == 1) {
							ActivityMain.runFunction.logDebug(TAG,"doSave - OK",null);
			    			//
							ActivityMain.PREFS.edit().putString("json_profilo", "").commit();
							//
							ClassProfilo classProfilo = new ClassProfilo(context);
			                // A fresh ClassProfilo shows the saved profile.
			                classProfilo.execute("");
						}
						else {
							if (CODE==-3) {
								// An expired session is handled the same way as during loading.
								ActivityMain.runFunction.onSessionExpired();
							}
							else {
								ActivityMain.runFunction.logDebug(TAG," - JSON ERROR " + CODE + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
								// Other codes are shown with their code_error text, in the same
								// format as onPostExecute.
								ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), CODE + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");				
							}
						}
					}
				}
				//
				ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - runnableDialog CANCEL", null);
				// This runs on both the timeout and normal paths. Removing an already-run callback
				// is harmless.
				if (handlerDialog != null && runnableDialog != null) {
					// The timeout is removed on every path that reaches this point.
					handlerDialog.removeCallbacks(runnableDialog);
				}
				//
				ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
			}
			catch (NullPointerException e) {
				// An exception before the close leaves the dialog open until the timeout fires.
				ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
			} catch (Exception e) {
				ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - Exception - " + e.getClass().getName(),e);
			}
			//	EXIT 
			ActivityMain.runFunction.logDebug(TAG,"onTaskComplete - END",null);
	}
	/******************************************************************************************

			ITEMS SELECTED

	******************************************************************************************/	
	public void onItemsSelected(String caller, List<String> items,boolean[] selected) {
	}
	/******************************************************************************************
	
			MAKE
	
	******************************************************************************************/
	public void onItemSelected(String caller, String clicked, int index) {
		// The caller tag "cmbMAKE" matches case-insensitively. Picking a make reloads the model
		// list for that make with the sVALUE prompt and no preselected model.
		if (caller.equalsIgnoreCase("cmbmake")) {
			// For example, a make shown as "Aa Bb" looks up the array named "aa_bb".
			String sMAKE = clicked.replace(" ", "_").toLowerCase();
   		    // getIdentifier returns 0 when no such array exists. getStringArray(0) then throws
   		    // Resources.NotFoundException, and this method does not catch it.
   		    int iRES = context.getResources().getIdentifier(sMAKE, "array", "it.lordedor.driver");
   		    String[] arLIST = context.getResources().getStringArray(iRES);
   		    List<String> arrayLIST = Arrays.asList(arLIST);
   		    // Passing null selections leaves no model preselected, and the prompt text is shown
   		    // instead.
   		    cmbMODEL.setItems(arrayLIST,sVALUE,this,true, "cmbMODEL", null);
			// The model spinner is made clickable again once it holds the new list.
			cmbMODEL.setClickable(true);
		}
	}
	
    /******************************************************************************************
	
			PAYPAL
	
	******************************************************************************************/
    public void onItemSelectedPaypal(boolean checked, final AlertDialog dialog) {
      // Only a checked entry opens the PayPal e-mail screen. The stored PayPal address is
      // preferred, falling back to the account e-mail shown in the form, and an empty value is not
      // passed on.
      if (checked) {
     	 Intent intent;
 		 intent = new Intent(context, EmailPaypalActivity.class);
 		 TextView txtMail = (TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfileMail);
 		 // The form e-mail is used only when the preference key is missing. A stored empty string
 		 // is returned as is and then skipped below.
 		 String emailPaypal = ActivityMain.PREFS.getString("email_paypal", txtMail.getText().toString());
 		 if (!emailPaypal.equalsIgnoreCase("")) {
 			intent.putExtra("email_paypal", emailPaypal);
 		 }
 		 // The dialog is kept so cancelPaypalSelection can dismiss it later.
 		 this.dialog = dialog;
 		 // The PayPal screen reports back to the activity's onActivityResult under request code
 		 // 33333.
 		 context.startActivityForResult(intent, 33333);
		}
    }
    
    /**
     * This needs onItemSelectedPaypal to have run first so that dialog is set. It unchecks the
     * payment entry at index 6 and reopens the spinner.
     */
    public void cancelPaypalSelection()	{
      // The dismissed dialog is the one stored by the last checked onItemSelectedPaypal call on
      // this same object.
      dialog.dismiss();
	  // Index 6 refers to the position in cmbPAYMENTS.selected, which follows
	  // register_payment_values order.
	  cmbPAYMENTS.selected[6]=false;
	  // Reopens the payment spinner so the user sees the cleared choice.
	  cmbPAYMENTS.performClick();
    }
	
	
}
