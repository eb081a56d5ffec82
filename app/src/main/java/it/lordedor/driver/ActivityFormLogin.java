/*
 * Runs the login screen of the driver app. onCreate loads configuration from resources, wires the
 * register, password-reset and submit buttons, and reads or seeds the stored preference keys. When
 * a stored session exists, no status extra was passed and the network is up, it tries to refresh
 * that session through ClassHttpClient or through a canned fake reply. Both paths end in
 * onTaskComplete, which opens ActivityMain on code 1 and shows an error otherwise. A
 * Handler-posted runnable acts as a timeout: it sets isTimeout so a late reply counts as a
 * failure, and onTaskComplete and onDestroy remove it. All state lives in static fields shared by
 * these methods.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

public class ActivityFormLogin extends Activity implements ClassAsyncTaskListener, View.OnTouchListener {
	/**
	 * Built in onCreate from the app name and the local class name, and used as the tag of every
	 * log call, so it must be set before anything else logs.
	 */
	protected static String TAG;
	/**
	 * handlerDialog and runnableDialog are the pending session-refresh timeout. Both are assigned
	 * only in the session branch of onCreate, which is why onTaskComplete and onDestroy null-check
	 * them before removing the callback.
	 */
	private static Handler handlerDialog;
	private static Runnable runnableDialog;
	protected static ProgressDialog progressDialogLogin;
	protected static RelativeLayout layout;
	protected static EditText etUSER;
	protected static EditText etPASSWORD;
	protected static Button btnLOGIN;
	protected static Button btnPASSWORD;
	protected static ToggleButton btnLEFT;
	protected static ToggleButton btnRIGHT;
	protected static ImageView ivBACKGROUND;
	protected static InputMethodManager imm;
	/**
	 * Passed to the Play Services error dialog and matched again in onActivityResult, so both
	 * places must use this same value.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
	/**
	 * Both flags are set to true in onCreate and together gate whether the login fields are
	 * enabled and whether the preference and session steps run.
	 */
	protected static boolean blnGooglePlay;
	protected static boolean blnGoogleAccount;
	protected static SharedPreferences PREFS;
	protected static ClassLogin classLogin;
	protected static ClassFunctions runFunction;
	protected static ClassJsonDecode JSON_MAP;
	protected static String JSON;
	protected static JSONObject jsonHttpLogin;
	protected static String LOGIN_ERROR, STATUS;
	protected static String USER, PASSWORD, SESSION, TAXI_STATUS, TYPE, URL, MANDATORY, NETWORK;
	protected static Integer CODE, ID, ID_CORSA;
	/**
	 * isTimeout is set by the timeout runnable. It is reset to false before the timeout is
	 * scheduled and again when onTaskComplete handles a reply that came late.
	 */
	protected static boolean LOG, FAKE_SERVER, blnNETWORK, blnGPS, isTimeout, TAXI_HIDDEN;
    /**
     * Read in seconds and multiplied by 1000 for postDelayed; a value of 30 gives 30000 ms.
     */
    protected static int timerTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		TAG = getString(R.string.app_name) + " - " + getLocalClassName();
		runFunction = new ClassFunctions(ActivityFormLogin.this);
		runFunction.logDebug(TAG, "LOGIN - START", null);
		// Any exception below skips the rest of the setup, such as preference seeding and focus,
		// and is only logged by the catch blocks at the end.
		try {
			// carico prima le risorse globali
			URL = getString(R.string.app_server_url);
			MANDATORY = getString(R.string.form_error_field_required);
			FAKE_SERVER = getResources().getBoolean(R.bool.app_fake_server);
			LOG = getResources().getBoolean(R.bool.app_log);
            timerTimeout = this.getResources().getInteger(R.integer.app_timeout_loader);
			// Recupera la versione della app dal Manifest
			String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			runFunction.logDebug(TAG, "App Version: " + version, null);
			// se sono in modalità TEST avviso l'utente
			boolean blnLOG_TXT = getResources().getBoolean(R.bool.app_log_txt);
			boolean blnDEBUG = getResources().getBoolean(R.bool.app_debug);
			boolean blnFAKE = getResources().getBoolean(R.bool.app_fake_server);
			// Counts as a test build when the server URL contains the substring "test" anywhere,
			// matching case-sensitively.
			boolean blnSERVER = getString(R.string.app_server_url).contains("test");
			if (blnLOG_TXT || blnDEBUG || blnFAKE || blnSERVER) {
				runFunction.logDebug(TAG, "ATTENZIONE! Stai usando una versione di TEST!", null);
			}

			// aggancio i controlli del Layout che mi serviranno e che sono globali
			ivBACKGROUND = (ImageView) findViewById(R.id.ivLoginBackground);
			etUSER = (EditText) findViewById(R.id.txtLoginUser);
			etPASSWORD = (EditText) findViewById(R.id.txtLoginPassword);
			btnPASSWORD = (Button) findViewById(R.id.btnLoginPassword);
			btnLOGIN = (Button) findViewById(R.id.btnLoginSubmit);
			btnLEFT = (ToggleButton) findViewById(R.id.btnNavigationLeft);
			btnRIGHT = (ToggleButton) findViewById(R.id.btnNavigationRight);

			// bottone sinistro nascosto
			btnLEFT.setVisibility(View.INVISIBLE);

			// bottone destro verde per registrare un utente
			final String label_right = getString(R.string.form_button_register);
			btnRIGHT.setVisibility(View.VISIBLE);
			btnRIGHT.setText(label_right);
			btnRIGHT.setTextOn(label_right);
			btnRIGHT.setTextOff(label_right);
			btnRIGHT.setBackgroundResource(R.drawable.button_green);
			btnRIGHT.setEnabled(true); // abilita il tasto
			btnRIGHT.setClickable(true);
			btnRIGHT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Unchecking at once keeps the toggle from staying pressed, so it behaves like
					// a plain button.
					btnRIGHT.setChecked(false);
					Intent intent = new Intent(ActivityFormLogin.this,
							ActivityFormRegister.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			});

			// al click del bottone per recuperare la password propongo una nuova finestra con un altro form contestualizzato per recupero password
			btnPASSWORD.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ActivityFormLogin.this, ActivityFormPasswordReset.class);
					// Whatever is typed in the user field goes across as "email" so the reset form
					// can start prefilled; it may be empty.
					intent.putExtra("email", etUSER.getText().toString());
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			});

			// al click del bottone submit eseguo il login
			btnLOGIN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					runFunction.logDebug(TAG, "btnLOGIN - Click", null);
					// controllo lo stato della connessione di rete (true=warning)
					if (!FAKE_SERVER) {
						blnNETWORK = runFunction.haveNetworkConnection(true);
						blnGPS = runFunction.isGeolocationEnabled();
					}
					// eseguo il login
					if (blnNETWORK || FAKE_SERVER) {
						doLogin();
					}
				}
			});

			// al click sul layout faccio scomparire la tastiera
			layout = (RelativeLayout) findViewById(R.id.layoutLogin);
			// Touches on the background layout reach onTouch, which hides the keyboard.
			layout.setOnTouchListener(this);

			// recupero il gestore della tastiera
			imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

			// i controlli su Google Play Services e sugli account Google sono disabilitati
			blnGooglePlay = true;
			blnGoogleAccount = true;

			// se ho l'accesso a Play Services e ho almeno un Account Google posso proseguire con il login
			btnLOGIN.setEnabled(blnGooglePlay && blnGoogleAccount);
			etUSER.setEnabled(blnGooglePlay && blnGoogleAccount);
			etPASSWORD.setEnabled(blnGooglePlay && blnGoogleAccount);

			// se tutti i test sono positivi è ok, altrimenti fermo la procedura
			if (blnGooglePlay && blnGoogleAccount) {

				// recupero le preferenze di sistema
				PREFS = PreferenceManager.getDefaultSharedPreferences(this);
				// A missing key is written as an empty string so that it exists from now on; an
				// existing one fills the user field, which later decides where focus goes.
				if (PREFS.contains("user")) {
					USER = PREFS.getString("user", "");
					etUSER.setText(USER);
				} else {
					PREFS.edit().putString("user", "").commit();
				}
				// la password non si conserva: una salvata in chiaro da una versione precedente si cancella
				if (PREFS.contains("password")) {
					PREFS.edit().remove("password").commit();
				}
				// Each block below either reads the stored value into its static field or writes
				// the default, such as "" for session, 0 for the ids, "AVAILABLE" and false, so
				// the key always exists after this point.
				if (PREFS.contains("session")) {
					SESSION = PREFS.getString("session", "");
				} else {
					SESSION = "";
					PREFS.edit().putString("session", SESSION).commit();
				}
				if (PREFS.contains("id")) {
					ID = PREFS.getInt("id", 0);
				} else {
					ID = 0;
					PREFS.edit().putInt("id", ID).commit();
				}
				if (PREFS.contains("id_corsa")) {
					ID_CORSA = PREFS.getInt("id_corsa", 0);
				} else {
					ID_CORSA = 0;
					PREFS.edit().putInt("id_corsa", ID_CORSA).commit();
				}
				if (PREFS.contains("taxi_status")) {
					TAXI_STATUS = PREFS.getString("taxi_status", "AVAILABLE");
				} else {
					TAXI_STATUS = "AVAILABLE";
					PREFS.edit().putString("taxi_status", TAXI_STATUS).commit();
				}
				if (PREFS.contains("taxi_hidden")) {
					TAXI_HIDDEN = PREFS.getBoolean("taxi_hidden", false);
				} else {
					TAXI_HIDDEN = false;
					PREFS.edit().putBoolean("taxi_hidden", TAXI_HIDDEN).commit();
				}
				if (!PREFS.contains("avatar")) {
					PREFS.edit().putString("avatar", "no_avatar.png").commit();
				}
				if (!PREFS.contains("avatar_path")) {
					PREFS.edit().putString("avatar_path", "").commit();
				}

				// azzero le corse memorizzate nelle preferenze di sistema
				PREFS.edit().putString("json_corse", "").commit();

				// azzero il profilo memorizzato nelle preferenze di sistema
				PREFS.edit().putString("json_profilo", "").commit();

				/*
				 * RILEVARE I PARAMETRI IN INPUT PER TIPO DI CHIAMATA
				 */
				// recupero la tipologia di chiamata, se ho dei parametri in input li elaboro
				Bundle extras = getIntent().getExtras();
				// STATUS comes from the "status" extra and defaults to "" when there are no
				// extras. It decides below both whether the session refresh runs and which branch
				// of the status check is taken.
				if (extras != null) {
					STATUS = extras.getString("status");
				} else {
					STATUS = "";
				}

				// controllo lo stato della connessione di rete (false=allert)
				blnNETWORK = runFunction.haveNetworkConnection(false);
				if (blnNETWORK) {
					// se ho una SESSION e non ho uno status fornito dal chiamante eseguo un login a partire dalla session già presente sul cell
					if (SESSION.length() > 0 && STATUS.length() == 0) {
						// visualizzo lo sfondo durante il login controllato dalla session e procedo
						ivBACKGROUND.setVisibility(View.VISIBLE);
						// imposto il loading
						progressDialogLogin = runFunction.showProgressDialog(getString(R.string.login_screen_title), getString(R.string.login_progress_signing_in));
						// eseguo un tentativo di login con la SESSION memorizzata tramite future handler impostando un timeout con intervallo costante
						isTimeout = false;
						// If this runs before a reply arrives it reports the failure itself. A
						// reply that arrives first removes it, so normally only one of the two
						// shows the error.
						runnableDialog = new Runnable() {
							public void run() {
								isTimeout = true;
								runFunction.logDebug(TAG, "onCreate - TIMEOUT - runnableDialog RUN", null);
								runFunction.closeProgressDialog(TAG, "onCreate", progressDialogLogin);
								// avviso l'utente che c'è stato un errore col server
								runFunction.showMessageCenter(getString(R.string.server_error_1), true);
								// nascondo lo sfondo
								ivBACKGROUND.setVisibility(View.INVISIBLE);
							}
						};
						handlerDialog = new Handler();
						// The Handler is created on the main thread in onCreate, so the runnable
						// runs on the UI thread, where it may touch views.
						handlerDialog.postDelayed(runnableDialog, timerTimeout * 1000);
						runFunction.logDebug(TAG, "onCreate - runnableDialog SCHEDULED", null);
						JSON = getString(R.string.json_driverRefreshSession);
						// The request body is a resource template whose @SESSION placeholder is
						// filled with the stored session.
						JSON = JSON.replace("@SESSION", SESSION);

						if (!FAKE_SERVER) {
							// chiamo l'AsyncTask
							ClassHttpClient httpclient;
							// The activity is passed twice: once as the Activity and once as the
							// ClassAsyncTaskListener it implements.
							httpclient = new ClassHttpClient(ActivityFormLogin.this, ActivityFormLogin.this, false);
							// parametri elaborati dal metodo doInBackground(): URL, JSON e un terzo parametro vuoto
							httpclient.execute(URL, JSON, "");
						} else {
							// fake server
							runFunction.logDebug(TAG, "FAKE doSessionLogin - JSON OUT = " + JSON, null);
							// simulo la risposta del server come JSon Object
							String dummy = "{\"content\":null,\"header\":{\"type\":\"driverRefreshSession\",\"session\":\"1234567890abcdef1234567890abcdef12345678\",\"code\":1}}";
							jsonHttpLogin = new JSONObject(dummy);
							runFunction.logDebug(TAG, "FAKE doSessionLogin - JSON IN = " + jsonHttpLogin.toString(), null);

							// ascolto i dati che mi ha inviato il server
							runOnUiThread(new Runnable() {
								public void run() {
									onTaskComplete(jsonHttpLogin);
								}
							});

						}
					}
				} else {
					runFunction.logDebug(TAG, "onCreate - Non posso recuperare la sessione a causa dell'assenza di connessione di rete!", null);
				}

				// in ogni caso creo una classe di supporto da utilizzare nei metodi di supporto all'interfaccia grafica
				JSON_MAP = new ClassJsonDecode(ActivityFormLogin.this);

				// Controllo se ho un riferimento a uno stato specifico di login
				if (STATUS.equalsIgnoreCase("expired")) {
					// sessione scaduta: nessuna operazione
				} else if (STATUS.equalsIgnoreCase("logout")) {
					if (!FAKE_SERVER) {
					}
				} else {
					if (!FAKE_SERVER) {
						// controllo lo stato della connessione di rete (true=warning)
						blnNETWORK = runFunction.haveNetworkConnection(true);
						blnGPS = runFunction.isGeolocationEnabled();
					}
				}

				// imposta il focus e il cursore di digitazione
				imm.showSoftInput(etUSER, InputMethodManager.SHOW_IMPLICIT);
				// Focus goes to the password field when a saved user name already filled the user
				// field.
				if (etUSER.getText().toString().length() == 0) {
					etUSER.requestFocus();
				} else {
					etPASSWORD.requestFocus();
				}

			}

		} catch (PackageManager.NameNotFoundException e1) {
			runFunction.logDebug(TAG, "App Version- Exception: " + e1.getClass().getName(), e1);
		} catch (NullPointerException e) {
			runFunction.logDebug(TAG, "doInBackground - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			runFunction.logDebug(TAG, "doInBackground - Exception - " + e.getClass().getName(), e);
		}

	}

	/**
	 * Cancels the pending timeout first, then treats a null reply or one arriving after the
	 * timeout as a server error. Otherwise it decodes the header code: 1 opens ActivityMain, -3
	 * reports an expired session, and any other value shows the code with its code_error text.
	 */
	public void onTaskComplete(JSONObject json_result) {
		runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try {
			runFunction.logDebug(TAG, "onTaskComplete - runnableDialog CANCEL (!bOK)", null);
			if (handlerDialog != null && runnableDialog != null) {
				handlerDialog.removeCallbacks(runnableDialog);
			}

			// ascolto la risposta in JSON dal server
			jsonHttpLogin = json_result;
			if (jsonHttpLogin == null) {
				ivBACKGROUND.setVisibility(View.INVISIBLE);
				runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);
				runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpLogin=NULL", null);
				// avviso l'utente che c'è stato un errore col server
				runFunction.showMessageCenter(getString(R.string.server_error_1), true);
			} else if (isTimeout) {
				ivBACKGROUND.setVisibility(View.INVISIBLE);
				runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);
				// The flag is cleared so a later refresh starts clean.
				isTimeout = false;
				runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
				// avviso l'utente che c'è stato un errore col server
				runFunction.showMessageCenter(getString(R.string.server_error_1), true);
			} else {
				runFunction.logDebug(TAG, "onTaskComplete - JSON IN = " + jsonHttpLogin.toString(), null);

				// decodifico il risultato
				JSON_MAP = runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpLogin);
				// controllo lo stato di uscita e le relative operazioni in mancanza di eccezioni
				CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
				if (CODE == 1) {
					// la sessione è ancora valida, mettiamo l'utente nella homepage dell'applicazione
					runFunction.logDebug(TAG, "Session still valid, logging in...", null);

					// apro la finestra principale
					Intent intent = new Intent(ActivityFormLogin.this, ActivityMain.class);
					// The extras come from the static fields loaded from preferences in onCreate,
					// not from the reply; SESSION is still the stored value.
					intent.putExtra("session", SESSION);
					intent.putExtra("id", ID);
					intent.putExtra("id_corsa", ID_CORSA);
					intent.putExtra("taxi_status", TAXI_STATUS);
					intent.putExtra("taxi_hidden", TAXI_HIDDEN);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					// Finishing removes the login screen from the back stack, so Back from the
					// main screen does not return here.
					finish();

					// chiudo il Progress Dialog
					runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);

				} else if (CODE == -3) {
					// sessione scaduta: visualizzo un messaggio invece di un errore generico
					ivBACKGROUND.setVisibility(View.INVISIBLE);
					runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);
					runFunction.showMessageCenter(getString(R.string.session_expired_description), true);
				} else {
					ivBACKGROUND.setVisibility(View.INVISIBLE);
					runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);
					// The user sees the numeric code joined to the server text, for example "-5 -
					// " followed by the code_error value.
					runFunction.showDialog(getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
					runFunction.logDebug(TAG, "onCreate - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
				}
			}

		} catch (NullPointerException e) {
			runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
			// risposta senza un codice numerico: nascondo lo sfondo e avviso l'utente
			ivBACKGROUND.setVisibility(View.INVISIBLE);
			runFunction.showMessageCenter(getString(R.string.server_error_1), true);
		}

		// Runs on every path, including after exceptions, so the progress dialog is always asked
		// to close at the end.
		runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogLogin);
		runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}

	/**
	 * A new ClassLogin is created on each click and replaces the one held in the static field
	 * before execute runs.
	 */
	private void doLogin() {
		// istanzio la classe con il processo d'avvio del login
		classLogin = new ClassLogin(this);

		// eseguo il login
		classLogin.execute("");
	}

	/**
	 * Returns false whenever the Play Services status is not SUCCESS. A recoverable status shows
	 * the error dialog, whose result returns through onActivityResult with request code 1001; an
	 * unrecoverable one shows a message and finishes the activity.
	 */
	private boolean checkGooglePlayServices() {
		boolean blnCheckPlayServices = true;
		// creo l'oggetto nelle classi di supporto
		runFunction = new ClassFunctions(ActivityFormLogin.this);
		// controllo i servizi di Google Play sul dispositivo
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			blnCheckPlayServices = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				// uscita definitiva, il device non supporta Google Play
				runFunction.showMessageCenter(getString(R.string.app_error_playservices_unsupported), true);
				finish();
			}
		}
		return blnCheckPlayServices;
	}

	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		runFunction = new ClassFunctions(ActivityFormLogin.this);
		switch (requestCode) {
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Only a cancelled recovery closes the screen. Any other result just returns, and the
			// checks are not run again.
			if (resultCode == RESULT_CANCELED) {
				// uscita definitiva visto che l'utente non ha accettato le
				// condizioni di utilizzo
				finish();
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// il timeout del login con la sessione non deve scattare su una schermata chiusa
		if (handlerDialog != null && runnableDialog != null) {
			handlerDialog.removeCallbacks(runnableDialog);
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only for the background layout, consuming that touch; touches on other
		// views return false and keep their default handling.
		boolean handledHere = false;
		if (v == layout) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handledHere = true;
		}
		return handledHere;
	}

}
