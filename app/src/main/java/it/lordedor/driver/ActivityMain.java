/*
 * Sets up the driver's main screen once per start. It reads configuration resources and the login
 * extras, falling back to stored preferences for each value, inflates every tab view once into
 * static fields, wires the bottom buttons to the tab classes, listens for push messages and call
 * state, starts the periodic pull of requests and opens the map. Everything is static so the tab
 * classes, the timer task and the receivers share one ride status, session and set of views, and
 * onCreate must have run before any of them touches these fields. Ride changes are mirrored in the
 * preferences keys id_corsa, taxi_status and json_corsa, which onCreate reads back on the next
 * start, and onDestroy undoes the timers, listeners and receiver registered here.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schermata principale: quattro schede (richieste, mappa, storico corse, profilo) dentro mainLayout,
 * il pulsante del taxi e i due pulsanti della barra che ogni scheda rietichetta. Lo stato della
 * corsa e le viste sono statici, perche' le classi delle schede li leggono e li cambiano.
 */
public class ActivityMain extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener {
	protected static String TAG;
	protected static ClassFunctions runFunction;
	protected static SharedPreferences PREFS;
	/**
	 * TAXI_STATUS takes the values AVAILABLE, HIDDEN and PAYMENT in this class; other code may set
	 * further values, and the taxi button reacts only to the first two.
	 */
	protected static String URL, SESSION, TAXI_STATUS, PROVIDER, LABEL_CORSA, JSON_CORSA, INDIRIZZO_CORSA;
	protected static String currentView, logFileName, appVersion, gcm_server_url, gcm_user_id;
	/**
	 * ID_CORSA is an Integer so onCreate can tell "not set yet" (null) from "no ride" (0);
	 * rideCanceled sets it back to 0 and the saved client is loaded only when it is non-zero.
	 */
	protected static Integer ID_CORSA, CODE;
	/**
	 * timerRides is in seconds: onCreate multiplies it by 1000 to get the period of the request
	 * pull.
	 */
	protected static int ID_CORSA_RICHIESTE, timerTimeout, timerRides, timerNearby;
	protected static boolean FAKE_SERVER, DEBUG, LOG_TXT, TAXI_HIDDEN, hasTelephony, hasCamera;
	/**
	 * isAppInBackground is false between onResume and onPause and true otherwise.
	 */
	protected static boolean isAppInBackground, isAcceptCall, isPhoneCalling, isFound, isZoomReset, reloadStoricoCorse;
	/**
	 * ZOOM starts at 0 on each start; ZOOM_DEFAULT is fixed at 15 by onCreate.
	 */
	protected static float ZOOM, ZOOM_DEFAULT;
	// viste della schermata e delle schede
	protected static FrameLayout mainLayout;
	protected static RelativeLayout layout;
	protected static View viewElencoRichieste, viewStoricoCorse, viewMappa, viewProfilo, viewProfiloEdit, viewProfiloPasswordChange;
	protected static ToggleButton btnLEFT, btnRIGHT;
	protected static ImageView btnTAXI, btnCENTRA, btnRICHIESTE, btnMAPPA, btnCORSE, btnPROFILO;
	protected static TextView txtDatiCorsa;
	protected static ListView lvRichieste;
	protected static ProgressDialog progressdialog;
	protected static InputMethodManager imm;
	protected static NotificationManager notificationManager;
	// mappa e posizione
	protected static MapView mapView;
	protected static GoogleMap googleMapView;
	protected static LatLng pointTaxi, pointCliente;
	protected static Marker markerTaxi, markerCliente;
	protected static Bitmap icon_taxi, icon_cliente, icon_colleghi;
	protected static LocationManager locationManager;
	protected static ClassLocationListener locationListener;
	protected static Location location;
	protected static JSONObject jsonCLIENTE;
	protected static JSONArray jsarRICHIESTE;
	/**
	 * timer_richieste is created in onCreate; timer_colleghi is only reset to null there, and
	 * onDestroy cancels whichever of the two exists.
	 */
	protected static Timer timer_richieste, timer_colleghi;
	/**
	 * handlerMappa is created lazily on the main looper; runnableMappa is the last close posted to
	 * it, kept so a newer post or onDestroy can withdraw it.
	 */
	protected static Handler handlerMappa;
	protected static Runnable runnableMappa;
	// attivita' e classi delle schede in corso
	protected static ActivityDigitalPayment activityDigitalPayment;
	protected static ClassAcceptCall classAcceptCall;
	protected static ClassElencoRichieste classElencoRichieste;
	protected static ClassStoricoCorse classStoricoCorse;
	protected static ClassProfilo classProfilo;
	protected static ClassProfiloEdit classProfiloEdit;
	protected static ClassProfiloPasswordChange classProfiloPasswordChange;

	/**
	 * Kept as instance fields so onDestroy can unregister the same listener and receiver objects.
	 */
	private ClassCallStateListener callStateListener;
	private BroadcastReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TAG = getString(R.string.app_name) + " - " + getLocalClassName();
		// runFunction is created before the try block because every step below, the catch blocks
		// included, logs through it.
		runFunction = new ClassFunctions(ActivityMain.this);
		try {
			// risorse globali
			URL = getString(R.string.app_server_url);
			FAKE_SERVER = getResources().getBoolean(R.bool.app_fake_server);
			DEBUG = getResources().getBoolean(R.bool.app_debug);
			LOG_TXT = getResources().getBoolean(R.bool.app_log_txt);
			// The log name carries the start time to the second, so two starts within the same
			// second share one file.
			if (LOG_TXT) {
				// un file di log per ogni avvio, nella cartella Downloads
				logFileName = "lordedor_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
			}
			runFunction.logDebug(TAG, "MAIN - START", null);
			timerTimeout = getResources().getInteger(R.integer.app_timeout_loader);
			timerRides = getResources().getInteger(R.integer.app_timer_rides);
			timerNearby = getResources().getInteger(R.integer.app_timer_nearby);
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			runFunction.logDebug(TAG, "App Version: " + appVersion + ", telefono=" + hasTelephony + ", fotocamera=" + hasCamera, null);

			// parametri passati dal login
			PREFS = PreferenceManager.getDefaultSharedPreferences(this);
			Bundle extras = getIntent().getExtras();
			// Extras take precedence, and each value below falls back to the preferences only when
			// it is still null. Because getInt returns 0 for a missing key, ID_CORSA is never null
			// after this branch, so the stored id_corsa is read only when the intent has no
			// extras; because the fields are static, a value left from an earlier start in the
			// same process also blocks the fallback.
			if (extras != null) {
				SESSION = extras.getString("session");
				ID_CORSA = extras.getInt("id_corsa", 0);
				TAXI_STATUS = extras.getString("taxi_status");
				TAXI_HIDDEN = extras.getBoolean("taxi_hidden", false);
				// The numeric user id is kept as a string; a missing id gives "0".
				gcm_user_id = String.valueOf(extras.getInt("id", 0));
				runFunction.logDebug(TAG, "onCreate - id=" + gcm_user_id + ", email=" + extras.getString("email") + ", id_corsa=" + ID_CORSA + ", taxi_status=" + TAXI_STATUS, null);
			}
			if (SESSION == null) SESSION = PREFS.getString("session", "");
			if (ID_CORSA == null) ID_CORSA = PREFS.getInt("id_corsa", 0);
			if (TAXI_STATUS == null) TAXI_STATUS = PREFS.getString("taxi_status", "AVAILABLE");
			if (gcm_user_id == null) gcm_user_id = String.valueOf(PREFS.getInt("id", 0));

			// valori di partenza
			currentView = "";
			reloadStoricoCorse = true;
			ZOOM = 0;
			ZOOM_DEFAULT = 15f;
			isFound = false;
			isZoomReset = false;
			isAcceptCall = false;
			activityDigitalPayment = null;
			timer_colleghi = null;
			markerTaxi = null;
			markerCliente = null;
			pointCliente = null;
			INDIRIZZO_CORSA = null;
			// con una corsa in corso riprendo il cliente salvato
			JSON_CORSA = (ID_CORSA != 0) ? PREFS.getString("json_corsa", "") : "";
			jsonCLIENTE = null;
			if (JSON_CORSA.length() > 0) {
				jsonCLIENTE = new JSONObject(JSON_CORSA);
			}

			// icone dei marker: taxi, cliente e colleghi
			icon_taxi = BitmapFactory.decodeResource(getResources(), R.drawable.marker_taxi);
			icon_cliente = BitmapFactory.decodeResource(getResources(), R.drawable.marker_cliente);
			icon_colleghi = BitmapFactory.decodeResource(getResources(), R.drawable.marker_colleghi);

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new ClassLocationListener(this);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// le viste delle schede si creano una volta sola
			viewElencoRichieste = getLayoutInflater().inflate(R.layout.activity_main_richieste, null);
			viewStoricoCorse = getLayoutInflater().inflate(R.layout.activity_main_corse, null);
			viewMappa = getLayoutInflater().inflate(R.layout.activity_main_mappa, null);
			viewProfilo = getLayoutInflater().inflate(R.layout.activity_main_profilo, null);
			viewProfiloEdit = getLayoutInflater().inflate(R.layout.activity_main_profilo_edit, null);
			viewProfiloPasswordChange = getLayoutInflater().inflate(R.layout.activity_main_profilo_password, null);
			mapView = (MapView) viewMappa.findViewById(R.id.mapView);
			// The MapView gets the saved state and, below, each lifecycle call (onResume, onPause,
			// onDestroy), as the Maps MapView requires.
			mapView.onCreate(savedInstanceState);
			googleMapView = mapView.getMap();
			btnCENTRA = (ImageView) viewMappa.findViewById(R.id.btnMapCentra);
			txtDatiCorsa = (TextView) viewMappa.findViewById(R.id.txtDatiCorsa);

			// barra e schede
			mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
			btnLEFT = (ToggleButton) findViewById(R.id.btnNavigationLeft);
			btnRIGHT = (ToggleButton) findViewById(R.id.btnNavigationRight);
			btnTAXI = (ImageView) findViewById(R.id.btnMainTaxi);
			btnRICHIESTE = (ImageView) findViewById(R.id.btnMainRichieste);
			btnMAPPA = (ImageView) findViewById(R.id.btnMainMappa);
			btnCORSE = (ImageView) findViewById(R.id.btnMainCorse);
			btnPROFILO = (ImageView) findViewById(R.id.btnMainProfilo);
			// Both bar buttons stay hidden until a tab relabels and shows them.
			btnLEFT.setVisibility(View.INVISIBLE);
			btnRIGHT.setVisibility(View.INVISIBLE);

			btnRICHIESTE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runFunction.logDebug(TAG, "btnRICHIESTE - Click", null);
					getElencoRichieste();
				}
			});
			btnMAPPA.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runFunction.logDebug(TAG, "btnMAPPA - Click", null);
					// A new ClassMappa is built on each click; it is not kept in a field.
					ClassMappa classMappa = new ClassMappa(ActivityMain.this);
					classMappa.getMappa();
				}
			});
			btnCORSE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runFunction.logDebug(TAG, "btnCORSE - Click", null);
					// A fresh instance per click replaces the one in the static field, so other
					// code always reaches the last one started.
					classStoricoCorse = new ClassStoricoCorse(ActivityMain.this);
					classStoricoCorse.execute("");
				}
			});
			btnPROFILO.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runFunction.logDebug(TAG, "btnPROFILO - Click", null);
					classProfilo = new ClassProfilo(ActivityMain.this);
					classProfilo.execute("");
				}
			});
			// il taxi si nasconde o si mostra solo se non c'e' una corsa in corso
			btnTAXI.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runFunction.logDebug(TAG, "btnTAXI - Click - TAXI STATUS = " + TAXI_STATUS, null);
					// In any other status, such as PAYMENT, the click is only logged.
					if (TAXI_STATUS.equalsIgnoreCase("AVAILABLE") || TAXI_STATUS.equalsIgnoreCase("HIDDEN")) {
						ClassShowHideTaxi classShowHideTaxi = new ClassShowHideTaxi(ActivityMain.this);
						classShowHideTaxi.taxiShowHide();
					}
				}
			});
			// Draws the taxi button for the status restored above.
			runFunction.drawTaxiButton();

			// notifiche push: il contesto serve a GCMUtil prima che venga caricata
			AppContext.setAppContext(getApplicationContext());
			gcm_server_url = getString(R.string.gcm_server_url);
			GCMUtil.register();

			// telefonate: al termine della chiamata l'app torna in primo piano
			callStateListener = new ClassCallStateListener(this);
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			// messaggi (push e nuove richieste): visualizzo il testo e per una richiesta apro l'elenco
			messageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The message text and the type are independent: a message with type
					// "richiesta" is shown and also reloads the request list.
					String message = intent.getStringExtra(GCMCommonUtilities.EXTRA_MESSAGE);
					String type = intent.getStringExtra("type");
					runFunction.logDebug(TAG, "onReceive - type=" + type + ", alert=" + message, null);
					if (message != null) runFunction.showMessageCenter(message, true);
					if (type != null && type.equalsIgnoreCase("richiesta")) {
						getElencoRichieste();
					}
				}
			};
			// Only broadcasts with this action reach the receiver; onDestroy unregisters it.
			registerReceiver(messageReceiver, new IntentFilter(GCMCommonUtilities.DISPLAY_MESSAGE_ACTION));

			// richieste e stato della corsa dal server a intervalli regolari
			timer_richieste = new Timer();
			// The first pull runs one second after start and then every timerRides seconds, for
			// example every 30000 ms when timerRides is 30. The task runs on the Timer's own
			// thread, which is why handlerCloseMappa exists to bring map work back to the main
			// thread.
			timer_richieste.scheduleAtFixedRate(new ClassPullRichieste(this), 1000, timerRides * 1000);

			// apro la mappa
			btnMAPPA.performClick();

		} catch (PackageManager.NameNotFoundException e) {
			runFunction.logDebug(TAG, "App Version - Exception: " + e.getClass().getName(), e);
		} catch (NullPointerException e) {
			runFunction.logDebug(TAG, "onCreate - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			runFunction.logDebug(TAG, "onCreate - Exception - " + e.getClass().getName(), e);
		}
		runFunction.logDebug(TAG, "onCreate - END", null);
	}

	/**
	 * Apre la scheda delle richieste e le chiede al server.
	 */
	public void getElencoRichieste() {
		// A new instance per call, because both the button and the message receiver start the
		// load.
		classElencoRichieste = new ClassElencoRichieste(this);
		classElencoRichieste.execute("");
	}

	/**
	 * Il cliente ha annullato la corsa: il taxi torna libero e la mappa si ridisegna.
	 */
	protected static void rideCanceled(Context context) {
		// The status and id are reset and persisted before closeMappa, which redraws the interface
		// from TAXI_STATUS. Each preference write is its own synchronous commit. The method
		// removes the client marker and changes views directly.
		runFunction.logDebug(TAG, "rideCanceled - CORSA ANNULLATA - ID_CORSA=" + ID_CORSA, null);
		TAXI_STATUS = "AVAILABLE";
		ID_CORSA = 0;
		PREFS.edit().putInt("id_corsa", ID_CORSA).commit();
		PREFS.edit().putString("taxi_status", TAXI_STATUS).commit();
		PREFS.edit().putString("json_corsa", "").commit();
		if (markerCliente != null) markerCliente.remove();
		markerCliente = null;
		pointCliente = null;
		isAcceptCall = false;
		if (lvRichieste != null) lvRichieste.setEnabled(true);
		closeMappa();
		runFunction.showMessageCenter(context.getString(R.string.mappa_corsa_canceled), true);
	}

	/**
	 * Allinea la mappa allo stato della corsa: pulsanti, marker e zoom.
	 */
	protected static void closeMappa() {
		// The three steps share one try block, so a failure in one skips the remaining ones and is
		// only logged.
		runFunction.logDebug(TAG, "closeMappa - TAXI STATUS = " + TAXI_STATUS, null);
		try {
			runFunction.drawMapInterface();
			ClassMappa.removeAllMarkers();
			ClassMappa.zoomAll();
		} catch (Exception e) {
			runFunction.logDebug(TAG, "closeMappa - Exception - " + e.getClass().getName(), e);
		}
	}

	/**
	 * Come closeMappa, ma eseguita dal thread principale tramite handlerMappa.
	 */
	protected static void handlerCloseMappa() {
		// Callable from any thread, for example the Timer thread: the handler is bound to the main
		// looper. Removing the pending runnable first means several calls before the main thread
		// gets to run collapse into a single closeMappa.
		if (handlerMappa == null) handlerMappa = new Handler(Looper.getMainLooper());
		if (runnableMappa != null) handlerMappa.removeCallbacks(runnableMappa);
		runnableMappa = new Runnable() {
			public void run() {
				closeMappa();
			}
		};
		handlerMappa.post(runnableMappa);
	}

	/**
	 * Il tocco su una riga dell'elenco fa quello che fa il suo pulsante di accettazione.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		runFunction.logDebug(TAG, "onItemClick - position=" + position, null);
		// Rows without that button ignore the tap.
		View ivButton = view.findViewById(R.id.ivCorsaButton);
		if (ivButton != null) ivButton.performClick();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only touches on the static layout are consumed, after closing the keyboard; touches on
		// any other view are passed on.
		boolean handledHere = false;
		if (v == layout) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handledHere = true;
		}
		return handledHere;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		runFunction.logDebug(TAG, "onActivityResult - requestCode=" + requestCode + ", resultCode=" + resultCode, null);
		switch (requestCode) {
		// The payment reference is cleared whatever the result; only RESULT_OK moves the taxi to
		// PAYMENT, persists it and disables the taxi button.
		case 22222:
			// pagamento digitale chiuso: il prossimo pagamento potra' riaprirlo
			activityDigitalPayment = null;
			if (resultCode == RESULT_OK) {
				// importo inviato: si attende l'esito del pagamento
				TAXI_STATUS = "PAYMENT";
				PREFS.edit().putString("taxi_status", TAXI_STATUS).commit();
				btnTAXI.setEnabled(false);
				runFunction.drawTaxiButton();
			}
			return;
		// Nothing happens unless the result is a cancel and the edit screen class has been
		// created.
		case 33333:
			// e-mail PayPal non inserita: tolgo la scelta PayPal
			if (resultCode == RESULT_CANCELED && classProfiloEdit != null) {
				classProfiloEdit.cancelPaypalSelection();
			}
			return;
		// Code 1 reads a content Uri and decodes the file it points to, passing 640 and 640 as
		// bounds; code 1888 reads a Bitmap from the extra "data" and writes it to a file.
		case 1:
		case 1888:
			// avatar scelto dalla galleria o scattato con la fotocamera
			if (resultCode == RESULT_OK && data != null) {
				try {
					Bitmap avatar = null;
					String avatarPath = null;
					if (requestCode == 1 && data.getData() != null) {
						avatarPath = getAvatarPath(data.getData());
						avatar = runFunction.decodeSampledBitmapFromResource(avatarPath, 640, 640);
					} else if (requestCode == 1888 && data.getExtras() != null) {
						avatar = (Bitmap) data.getExtras().get("data");
						if (avatar != null) {
							// la foto scattata va in un file perche' doSave la carichi
							File file = new File(getCacheDir(), "avatar.jpg");
							FileOutputStream out = new FileOutputStream(file);
							avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.close();
							avatarPath = file.getAbsolutePath();
						}
					}
					// Both the image and a file path are needed before the edit screen is touched;
					// a gallery Uri whose path cannot be resolved leaves avatarPath null, and the
					// picture is dropped.
					if (avatar != null && avatarPath != null) {
						ClassProfiloEdit.avatarFilePath = avatarPath;
						ClassProfiloEdit.avatarChanged = true;
						ClassProfiloEdit.ivAVATAR.setImageBitmap(avatar);
						ClassProfiloEdit.ivAVATAR.invalidate();
					}
				} catch (Exception e) {
					runFunction.logDebug(TAG, "onActivityResult - avatar - Exception - " + e.getClass().getName(), e);
				}
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Percorso del file dell'immagine scelta dalla galleria.
	 */
	private String getAvatarPath(Uri uri) {
		// A file Uri already holds the path; any other Uri is looked up in the MediaStore DATA
		// column, and the result is null when the query returns no cursor or no rows.
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		String path = null;
		String[] column = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, column, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(column[0]));
			cursor.close();
		}
		return path;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAppInBackground = false;
		if (mapView != null) mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The flag is raised before the map and the superclass are paused, the reverse of the
		// order in onResume.
		isAppInBackground = true;
		if (mapView != null) mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		runFunction.logDebug(TAG, "onDestroy", null);
		// All cleanup shares one try block, so an exception stops the remaining steps but
		// super.onDestroy still runs.
		try {
			if (timer_richieste != null) timer_richieste.cancel();
			if (timer_colleghi != null) timer_colleghi.cancel();
			timer_colleghi = null;
			if (handlerMappa != null && runnableMappa != null) handlerMappa.removeCallbacks(runnableMappa);
			if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
			if (messageReceiver != null) unregisterReceiver(messageReceiver);
			if (callStateListener != null) {
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			}
			if (mapView != null) mapView.onDestroy();
			GCMUtil.onDestroy();
		} catch (Exception e) {
			runFunction.logDebug(TAG, "onDestroy - Exception - " + e.getClass().getName(), e);
		}
		super.onDestroy();
	}

}
