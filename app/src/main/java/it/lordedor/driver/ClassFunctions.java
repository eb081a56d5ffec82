/*
 * Bundles helpers that one Activity uses for formatting, logging, toasts and dialogs, network and
 * location checks, redrawing the map screen, walking forms, swapping profile views, bitmap
 * handling and a share-email chooser. Logging goes to logcat and to text files in the public
 * Downloads directory. Most UI methods read and write static fields on ActivityMain (TAXI_STATUS,
 * ID_CORSA, INDIRIZZO_CORSA, the button views, mainLayout, currentView), so those fields must be
 * set first, and view changes must run on the UI thread. logDebug is the common sink: many other
 * methods report through it, and what it does depends on three boolean resources.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

	
public class ClassFunctions {
    
    /**
     * The Activity behind every toast, dialog, resource lookup, system service and startActivity
     * call here; it is set once in the constructor and never replaced.
     */
    final Activity context;
    
    // constructor
	
    public ClassFunctions(Activity context)
    {
    	this.context = context;
    }
    
	/**
	 * Math.round on the float quotient rounds half up, so 1500 meters gives "2 km" and 499 meters
	 * gives "0 km".
	 */
	public String getKmFromMeters(int meters) {
		// For example, 1999 meters gives "2 km".
		int km = Math.round(meters/1000f);
		return String.valueOf(km)+" km";
	}
	
	/**
	 * Works by integer division: 3725 seconds gives h=1, m=125/60=2, s=5, so "01:02:05". Hours do
	 * not wrap at 24, so 90000 seconds gives "25:00:00".
	 */
	public String getHoursFromSeconds(int seconds) {
		String HHmmss ="";
		int h = seconds / 3600;
		int m = (seconds % 3600) / 60;
		int s = (seconds % 60);

		HHmmss += twoDigitString(h) + ":" + twoDigitString(m) + ":" + twoDigitString(s);
		return HHmmss;
	}

	/**
	 * Pads a one-digit value with a leading zero; values of 10 or more are returned unchanged, so
	 * 100 stays "100". The zero branch gives the same "00" the second branch would give.
	 */
	private String twoDigitString(int number) {
		if (number == 0) {
			return "00";
		}
		if (number / 10 == 0) {
			return "0" + number;
		}
		return String.valueOf(number);
	}


	/**
	 * Subtracts the birth year from the current year in the default time zone, then takes one off
	 * when today's day-of-year is still before the birth day-of-year. For example, born on day 200
	 * of 1990 and checked on day 150 of 2024 gives 34 - 1 = 33.
	 */
	public int getAge(Date birth_date){

		Calendar cal1 = new GregorianCalendar();
		cal1.setTime(birth_date);
		int factor=0;

		Calendar cal2 = new GregorianCalendar();
		if(cal2.get(Calendar.DAY_OF_YEAR)<cal1.get(Calendar.DAY_OF_YEAR))
			factor=-1;

		return (cal2.get(Calendar.YEAR)-cal1.get(Calendar.YEAR))+factor;
	}


	// serverResponse
	public ClassJsonDecode getServerResponse(String TAG, String caller, JSONObject jsonObjRecv) {
		
		// INSTANZIA ClassJsonDecode E RECUPERA IL CODICE DI RITORNO //
		ClassJsonDecode JSON_MAP = new ClassJsonDecode(context);
		// A failed decode is only logged; the method goes on and reads the header anyway.
		boolean blnJSON = JSON_MAP.decode(jsonObjRecv);

		if (!blnJSON){
			logDebug(TAG, caller + " - Errore nelle decodifica del flusso JSON!" + jsonObjRecv.toString(), null);
		}
		
		// Integer.parseInt throws NumberFormatException to the caller if the header's code is
		// absent or not numeric. Any code other than 1 is logged along with code_error, but the
		// decoded object is still returned, so callers must check the header themselves.
		int CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
		if(CODE!=1) {
    		logDebug(TAG, caller + " - JSON ERROR "+String.valueOf(CODE)+" - "+JSON_MAP.mapHEADER.get("code_error"), null);
		}
		
		return JSON_MAP;
	}

	 /**
	  * Cuts str into pieces of len characters, the last one possibly shorter: "abcdefg" with len 3
	  * gives "abc", "def", "g". A null string gives null, and an empty string gives an empty
	  * array.
	  */
	 public static String[] splitString(String str, int len) {
	        String[] ss;
		 	
	        if(str == null) ss = null;
	        else {
	 			final List<String> list = new ArrayList<String>();
	 			for (int i = 0; i < str.length(); i += len) {
	 				final int endindex = Math.min(i + len, str.length());
	 				list.add(str.substring(i, endindex));
	 			}
	 			ss = list.toArray(new String[list.size()]);
	        }
	 		return ss;
	 }

	/**
	 * Scrive un evento di log su file
	 */
	public void logServer(String message){

		String tag = "LordeDor";
		// The name carries the date, hour and minute, so every new minute starts a new file while
		// calls within the same minute append to one file.
		String fileName = "log_"+new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date())+".txt";

		// INSTANZIA IL FILE DI LOG
		File logFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+"/"+fileName);
		// A failure to create the file is only logged; the write below is still attempted, and
		// FileWriter in append mode creates the file itself if it can.
		if(!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.d(tag, "Error opening log file!", e);
			}
		}

		// The timestamp is followed directly by the message with no separator, unlike the rows
		// that logDebug writes.
		try {
			// INSTANZIA LA STRINGA DI LOG
			String row = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + message;

			// SCRIVI IL RECORD SU FILE (il file si chiude anche se la scrittura fallisce)
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
				buf.append(row);
				buf.newLine();

				// Each call opens, writes one line, flushes and closes the file, so no writer
				// stays open between calls.
				buf.flush();
			}

		} catch (IOException e) {
			Log.d(tag, "Error writing log file!", e);
		}

	}

	
	// RECUPERA I PARAMETRI DI CONFIGURAZIONE DAL FILE IN RES/VALUE/PARAM
	public void logDebug(String TAG, String message, Throwable exception) {
		// The three switches are read from boolean resources on every call, so the logging targets
		// can only change by changing those resources.
		boolean LOG = context.getResources().getBoolean(R.bool.app_log);
		boolean LOG_DB = context.getResources().getBoolean(R.bool.app_log_db);
		boolean LOG_TXT = context.getResources().getBoolean(R.bool.app_log_txt);
			
		if(LOG==true){
	        // Messages of 4000 characters or more are split into 4000-character chunks, each
	        // logged with its index as a prefix. A 9000-character message gives three entries, "0
	        // - ", "1 - " and "2 - ", holding 4000, 4000 and 1000 characters, and the same
	        // exception is attached to each one.
	        if (message.length() <4000) {
	            Log.d(TAG, message, exception);
	        }
	        else {
	 			int i;
	 			String[] arMESSAGE = splitString(message, 4000);
	 			for(i=0;i<arMESSAGE.length;i++){
	 				Log.d(TAG, String.valueOf(i) + " - " + arMESSAGE[i], exception);
	 			}
	 		}	

		}
		
		// File logging also needs ActivityMain.logFileName to be set; every call appends one row
		// to that same file, with the timestamp, tag and message separated by " - ".
		if (LOG_TXT == true && ActivityMain.logFileName!=null) {
			// INSTANZIA IL FILE DI LOG
			File logFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+"/"+ActivityMain.logFileName);
			if(!logFile.exists())
			{
				try
				{
					logFile.createNewFile();
				}
				catch (IOException e)
				{
					Log.d(TAG, "Error opening log file!", e);
			    }
			}

			try {
				// INSTANZIA LA STRINGA DI LOG
				String row = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " - " + TAG + " - " + message;

				// SCRIVI IL RECORD SU FILE (il file si chiude anche se la scrittura fallisce)
				try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
					buf.append(row);
					buf.newLine();

					buf.flush();
				}

			} catch (IOException e) {
			    Log.d(TAG, "Error writing log file!", e);
			}
		}

		if (LOG_DB==true && ActivityMain.SESSION!=null) {
	    }
	}

	
	// SHOW_MESSAGE
	public Toast showMessage(String message, int gravity, int time){
		// The prefix is added only while ActivityMain.isAppInBackground is true. The toast is
		// returned so the caller can cancel it early.
		String msg = (ActivityMain.isAppInBackground==true) ? "LordeDor - "+message : message;
		Toast toast = Toast.makeText(context, msg, time);
        toast.setGravity(gravity, 0, 0);
        toast.show();
        return toast;
	}
	
	// SHOW_MESSAGE CENTER
	public Toast showMessageCenter(String message, boolean custom){
		Toast toast;
		if(ActivityMain.isAppInBackground==true)
			message = "LordeDor - "+message;

		// Without custom, a plain long toast is used. With custom, R.layout.toast_custom is
		// inflated, using the activity's R.id.toast_custom view as the root, and the text goes
		// into its R.id.toast_text; both kinds are centred.
		if(custom==false){
			toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		}
		else{
			toast = new Toast(context);
		    LayoutInflater inflater =  context.getLayoutInflater();
		    View layout = inflater.inflate(R.layout.toast_custom,
		                                   (ViewGroup) context.findViewById(R.id.toast_custom));

		    TextView text = (TextView) layout.findViewById(R.id.toast_text);
		    text.setText(message);

		    toast.setView(layout);
		    toast.setDuration(Toast.LENGTH_LONG);
		}
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return toast;
	}

	// CLOSE PROGRESS DIALOG
	public void closeProgressDialog(String TAG, String message, ProgressDialog progressDialog){
		// The three outcomes are logged differently: a null dialog, a showing dialog that gets
		// dismissed, and a dialog that exists but is not showing and is left alone.
		if(progressDialog == null) {
			logDebug(TAG, message + " - closeProgressDialog==NULL!", null);
		}
		else if(progressDialog!=null && progressDialog.isShowing()){
			 progressDialog.dismiss();
			 logDebug(TAG, message + " - closeProgressDialog", null);
		}
		else {
 			logDebug(TAG, message + " - closeProgressDialog NOT showing!", null);
		}
	}
	

	public ProgressDialog showProgressDialog(String title, String message){
        // The two true flags make the dialog indeterminate and cancelable by the user.
        return ProgressDialog.show(context, title, message, true, true);
	}

	
	// SHOW_PROGRESS DIALOG
	public ProgressDialog showLoadingDialog(String message, int progress){
        // The horizontal bar runs from 0 to 100, so progress is a percentage; callers move it by
        // calling setProgress on the returned dialog.
        ProgressDialog progressdialog = new ProgressDialog(context);
        progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressdialog.setMessage(message);
        progressdialog.setIndeterminate(false);
        progressdialog.setCancelable(true);
        progressdialog.setMax(100);
		progressdialog.setProgress(progress);
        progressdialog.show();
		return progressdialog;
	}
	
	// SHOW_ DIALOG
	public void showDialog(String title, String message, String type, final String gotoIntent){
		// type chooses the buttons. "OK" gives one button that just closes the dialog. "YesNo"
		// gives "Si", which starts an activity using gotoIntent as the intent action, and "No",
		// which just closes. Any other type gives no buttons, leaving only cancel by back or touch
		// outside.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
		dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setCancelable(true);
        
        if(type.equalsIgnoreCase("OK")) {
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
        }
        else if(type.equalsIgnoreCase("YesNo")) {
            dlgAlert.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(gotoIntent!="") {
                                Intent intent = new Intent(gotoIntent);
                                context.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                context.startActivity(intent);
                            }
                        }
                    }
            );
            dlgAlert.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
        }
        dlgAlert.create().show();
	}
	
	// GET_ DIALOG
	public AlertDialog.Builder getDialog(String title, String message){
		// Returns the builder rather than a dialog so callers can add their own buttons before
		// calling show, as isGeolocationEnabled and onSessionExpired do.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
		dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setCancelable(true);
        dlgAlert.create();
        return dlgAlert;
	}
	
	// Rete
	public boolean haveNetworkConnection(boolean showMessage)
	{
		// The check itself is done by ClassNetwork. When there is no connection and showMessage is
		// true, the error is logged and a YesNo dialog is shown whose "Si" opens the wireless
		// settings screen. The result is returned at once, without waiting for the dialog.
		boolean blnOK = false;
    	ClassNetwork network = new ClassNetwork(context);
    	blnOK = network.haveNetworkConnection();

    	// VISUALIZZA MESSAGE BOX
    	if (blnOK==false && showMessage==true) {
        	final String NETWORK = context.getString(R.string.app_error_network);
    		logDebug("LordeDor - ClassFunctions - haveNetworkConnection", NETWORK, null);
    		showDialog("Rete", NETWORK, "YesNo", "android.settings.WIRELESS_SETTINGS");
    	}
    	return blnOK;
	}

	/**
	 * Both providers' states are logged, but only the GPS provider decides the return value and
	 * whether the warning appears; the network provider is only logged.
	 */
	public boolean isGeolocationEnabled() {
		final String TAG = "LordeDor - ClassFunctions - isGeolocationEnabled";
     	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
     	boolean blnGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
     	
     	if (blnGPS==true) {
    		logDebug(TAG, "GPS abilitato", null);
    	}
     	else {
    		logDebug(TAG, "GPS non abilitato", null);
    	}

     	boolean blnNETWORK = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
     	if (blnNETWORK==true) {
    		logDebug(TAG, "Network Location abilitato", null);
    	}
     	else {
    		logDebug(TAG, "Network Location non abilitato", null);
    	}

     	if (blnGPS==false) {
     		// The dialog does not block, so false is returned before the user answers. OK sends
     		// the turnGPSOn broadcast and then opens the location source settings screen.
     		AlertDialog.Builder dlgAlert  = getDialog(context.getString(R.string.app_label_warning), context.getString(R.string.app_error_gps));
	        dlgAlert.setPositiveButton("OK",
	        		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							turnGPSOn();
							context.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					    	context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));					    }
	                    }
	            	);
	        dlgAlert.show();
     	}

     	return blnGPS;
	}
	
	public void turnGPSOn()
	{
	    // Reads the comma-separated list of allowed location providers from Settings.Secure and
	    // sends the broadcast to the settings widget provider only when "gps" is not in it.
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

	    if(!provider.contains("gps")){ //if gps is disabled
	        final Intent poke = new Intent();
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        poke.setData(Uri.parse("3")); 
	        context.sendBroadcast(poke);
	    }
	}

	// automatic turn off the gps
	public void turnGPSOff()
	{
	    // Sends the same broadcast as turnGPSOn, with the same data; only the condition is
	    // reversed, so it fires only when "gps" is in the allowed list.
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

	    if(provider.contains("gps")){ //if gps is enabled
	        final Intent poke = new Intent();
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        poke.setData(Uri.parse("3")); 
	        context.sendBroadcast(poke);
	    }
	}

	public void turnNetworkOn()
	{
	    // Same pattern as turnGPSOn, keyed on "network" and with different data in the broadcast.
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

	    if(!provider.contains("network")){ //if network location is disabled
	        final Intent poke = new Intent();
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        poke.setData(Uri.parse("0")); 
	        context.sendBroadcast(poke);
	    }
	}

	// automatic turn off the network location
	public void turnNetworkOff()
	{
	    // Sends the same broadcast as turnNetworkOn, fired only when "network" is in the allowed
	    // list.
	    String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

	    if(provider.contains("network")){ //if network location is enabled
	        final Intent poke = new Intent();
	        poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        poke.setData(Uri.parse("0")); 
	        context.sendBroadcast(poke);
	    }
	}

	/**
	 * The position in the array doubles as the button id: 0 richieste, 1 mappa, 2 corse, 3
	 * profilo. All four buttons get the same enabled, clickable and alpha values. The button at id
	 * gets its green icon with pressed and selected set to state, and the others get white icons
	 * with the opposite values. For example, (1, true, 255) leaves all buttons enabled and opaque,
	 * with only the map button selected. An id outside 0..3 makes every icon white, and a null id
	 * throws when it is unboxed.
	 */
	public void drawBottomButtons(Integer id, Boolean state, Integer alpha) {
        ImageView[] ivBUTTONS = new ImageView[]{
            ActivityMain.btnRICHIESTE,
            ActivityMain.btnMAPPA,
            ActivityMain.btnCORSE,
            ActivityMain.btnPROFILO
        };

        Drawable[] drawBUTTONS_OFF = new Drawable[]{
            context.getResources().getDrawable(R.drawable.icona_clienti_bianca),
            context.getResources().getDrawable(R.drawable.icona_mondo_bianca),
            context.getResources().getDrawable(R.drawable.icona_corse_bianco),
            context.getResources().getDrawable(R.drawable.icona_profilo_bianca)
        };

        Drawable[] drawBUTTONS_ON = new Drawable[]{
            context.getResources().getDrawable(R.drawable.icona_clienti_verde),
            context.getResources().getDrawable(R.drawable.icona_mondo_verde),
            context.getResources().getDrawable(R.drawable.icona_corse_verde),
            context.getResources().getDrawable(R.drawable.icona_profilo_verde)
        };

        for (int i = 0; i < ivBUTTONS.length; i++)
        {
            ivBUTTONS[i].setEnabled(state);
            ivBUTTONS[i].setClickable(state);
            ivBUTTONS[i].setAlpha(alpha);

            if (i == id)
            {
                Drawable drawIcona = drawBUTTONS_ON[i];
                // The cast requires the drawables to be bitmap resources; any other drawable type
                // throws ClassCastException.
                Bitmap bmpIcona = ((BitmapDrawable)drawIcona).getBitmap();
                ivBUTTONS[i].setImageBitmap(bmpIcona);
                ivBUTTONS[i].setPressed(state);
                ivBUTTONS[i].setSelected(state);
            }
            else
            {
                Drawable drawIcona = drawBUTTONS_OFF[i];
                Bitmap bmpIcona = ((BitmapDrawable)drawIcona).getBitmap();
                ivBUTTONS[i].setImageBitmap(bmpIcona);
                ivBUTTONS[i].setPressed(!state);
                ivBUTTONS[i].setSelected(!state);
            }
        }
    }


	public void drawTaxiButton(){

		Drawable drawIconaTaxi = null;

		// TAXI_HIDDEN overrides the status. When it is false, TAXI_STATUS must be non-null,
		// because it is compared against each name in turn.
		if(ActivityMain.TAXI_HIDDEN==true)
		{
			drawIconaTaxi = context.getResources().getDrawable(R.drawable.rifiuta_chiamata);
		}
		else{
			// The status is mapped to an icon: HIDDEN and PAYMENT use rifiuta_chiamata, AVAILABLE
			// uses pulsantone_t, BUSY uses bottone_avvisacliente, and DELIVERING and ONBOARD both
			// use bottone_finecorsa. These are separate ifs, but at most one can match.
			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("HIDDEN"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.rifiuta_chiamata);

			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("AVAILABLE"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.pulsantone_t);

			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("BUSY"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.bottone_avvisacliente);

			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.bottone_finecorsa);

			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("ONBOARD"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.bottone_finecorsa);

			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("PAYMENT"))
				drawIconaTaxi = context.getResources().getDrawable(R.drawable.rifiuta_chiamata);
		}

		// An unknown status leaves the icon null, so the current image on btnTAXI stays and only a
		// log line is written.
		if(drawIconaTaxi!=null){
			Bitmap bmpIconaTaxi = ((BitmapDrawable)drawIconaTaxi).getBitmap();
			ActivityMain.btnTAXI.setImageBitmap(bmpIconaTaxi);
		}
		else{
			logDebug(ActivityMain.TAG, "drawTaxiButton - drawIconaTaxi IS NULL!", null);
		}
	}


	public void drawMapInterface(){

		try {
			// HIDDEN and any status not handled below (AVAILABLE, PAYMENT, and so on) get the idle
			// layout: centre button shown, action buttons and ride text hidden, bottom bar enabled
			// and opaque with the map selected.
			if(ActivityMain.TAXI_STATUS.equalsIgnoreCase("HIDDEN")){
				ActivityMain.btnCENTRA.setVisibility(View.VISIBLE);
				ActivityMain.btnLEFT.setVisibility(View.INVISIBLE);
				ActivityMain.btnRIGHT.setVisibility(View.INVISIBLE);
				ActivityMain.txtDatiCorsa.setVisibility(View.INVISIBLE);
				ActivityMain.txtDatiCorsa.setText("");

				drawBottomButtons(1,true,255);
			}
			else {
				if (ActivityMain.TAXI_STATUS.equalsIgnoreCase("BUSY") ||
						ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING")) {
					ActivityMain.btnCENTRA.setVisibility(View.INVISIBLE);

					// Without telephony, btnLEFT is not touched at all and keeps whatever state it
					// already had.
					if (ActivityMain.hasTelephony) {
						final String label_left = context.getString(R.string.form_button_call);

						ActivityMain.btnLEFT.setText(label_left);
						ActivityMain.btnLEFT.setTextOn(label_left);
						ActivityMain.btnLEFT.setTextOff(label_left);
						ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_green);
						ActivityMain.btnLEFT.setEnabled(true);
						ActivityMain.btnLEFT.setClickable(true);
						ActivityMain.btnLEFT.setChecked(true);
						ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
					}

					final String label_right = context.getString(R.string.form_button_cancel);

					ActivityMain.btnRIGHT.setText(label_right);
					ActivityMain.btnRIGHT.setTextOn(label_right);
					ActivityMain.btnRIGHT.setTextOff(label_right);
					ActivityMain.btnRIGHT.setBackgroundResource(R.drawable.button_black);
					ActivityMain.btnRIGHT.setEnabled(true);
					ActivityMain.btnRIGHT.setClickable(true);
					ActivityMain.btnRIGHT.setChecked(false);
					ActivityMain.btnRIGHT.setVisibility(View.VISIBLE);

					ActivityMain.txtDatiCorsa.setVisibility(View.INVISIBLE);
					ActivityMain.txtDatiCorsa.setText("");

					if (ActivityMain.TAXI_STATUS.equalsIgnoreCase("BUSY")) {
						// The address is taken from jsonCLIENTE only once, while INDIRIZZO_CORSA
						// is still null. A missing "partenza_indirizzo" key throws JSONException,
						// which the catch below logs; drawTaxiButton and invalidate are then
						// skipped.
						if (ActivityMain.INDIRIZZO_CORSA == null)
							ActivityMain.INDIRIZZO_CORSA = ActivityMain.jsonCLIENTE.getString("partenza_indirizzo");

						ActivityMain.LABEL_CORSA = context.getString(R.string.mappa_label_corsa);
						// The resource text carries the placeholders @ID_CORSA and @INDIRIZZO. For
						// example, with ID_CORSA 42 the first placeholder becomes "42", and the
						// second becomes the pickup address.
						ActivityMain.LABEL_CORSA = ActivityMain.LABEL_CORSA.replace("@ID_CORSA", ActivityMain.ID_CORSA.toString());
						ActivityMain.LABEL_CORSA = ActivityMain.LABEL_CORSA.replace("@INDIRIZZO", ActivityMain.INDIRIZZO_CORSA.toString());
						ActivityMain.txtDatiCorsa.setText(ActivityMain.LABEL_CORSA);
						ActivityMain.txtDatiCorsa.setVisibility(View.VISIBLE);
					}

					// While a ride is in progress, the bottom bar is greyed to alpha 127 and
					// disabled, so the driver cannot leave the map.
					drawBottomButtons(1, false, 127);
				} else {
					// ONBOARD changes only the centre button and the bottom bar; the left and
					// right buttons and the ride text keep whatever the previous state set.
					if (ActivityMain.TAXI_STATUS.equalsIgnoreCase("ONBOARD")) {
						ActivityMain.btnCENTRA.setVisibility(View.INVISIBLE);
						drawBottomButtons(1, false, 127);
					} else {
						ActivityMain.btnCENTRA.setVisibility(View.VISIBLE);
						ActivityMain.btnLEFT.setVisibility(View.INVISIBLE);
						ActivityMain.btnRIGHT.setVisibility(View.INVISIBLE);
						ActivityMain.txtDatiCorsa.setVisibility(View.INVISIBLE);
						ActivityMain.txtDatiCorsa.setText("");

						drawBottomButtons(1, true, 255);
					}
				}
			}

		// The taxi icon and map are refreshed only after the layout above succeeds, because both
		// calls are inside the try.
		drawTaxiButton();
		ActivityMain.viewMappa.invalidate();

		}catch (Exception e) {
			logDebug(ActivityMain.TAG, "drawMapInterface - Exception: " + e.getClass().getName(), e);
		}
	}


	public void drawRideInterface(){

		// A ride counts as open when ID_CORSA is not 0 and the status is neither AVAILABLE nor
		// DELIVERING. ID_CORSA is unboxed for the comparison, and INDIRIZZO_CORSA must be
		// non-null, because String.replace throws on a null replacement.
		if (ActivityMain.ID_CORSA!=0 && !ActivityMain.TAXI_STATUS.equalsIgnoreCase("AVAILABLE") && !ActivityMain.TAXI_STATUS.equalsIgnoreCase("DELIVERING")) {
			ActivityMain.LABEL_CORSA = context.getString(R.string.mappa_label_corsa);
			ActivityMain.LABEL_CORSA = ActivityMain.LABEL_CORSA.replace("@ID_CORSA", ActivityMain.ID_CORSA.toString());
			ActivityMain.LABEL_CORSA = ActivityMain.LABEL_CORSA.replace("@INDIRIZZO", ActivityMain.INDIRIZZO_CORSA);
			ActivityMain.txtDatiCorsa.setText(ActivityMain.LABEL_CORSA);
			ActivityMain.txtDatiCorsa.setVisibility(View.VISIBLE);

			ActivityMain.btnCENTRA.setVisibility(View.INVISIBLE);

			// BUSY gets the same call/cancel pair that drawMapInterface builds. Any other
			// open-ride status turns btnLEFT into a cancel button, keeping its current background,
			// and leaves btnRIGHT as it was.
			if (ActivityMain.TAXI_STATUS.equalsIgnoreCase("BUSY")) {
				// SETTA GLI ATTRIBUTI DEI BOTTONI PER L'AZIONE DI CHIAMATA CLIENTE
				if(ActivityMain.hasTelephony){
					final String label_left = context.getString(R.string.form_button_call);

					ActivityMain.btnLEFT.setText(label_left);
					ActivityMain.btnLEFT.setTextOn(label_left);
					ActivityMain.btnLEFT.setTextOff(label_left);
					ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_green);

					ActivityMain.btnLEFT.setEnabled(true);
					ActivityMain.btnLEFT.setClickable(true);
					ActivityMain.btnLEFT.setChecked(true);
					ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
				}

				final String label_right = context.getString(R.string.form_button_cancel);
				ActivityMain.btnRIGHT.setText(label_right);
				ActivityMain.btnRIGHT.setTextOn(label_right);
				ActivityMain.btnRIGHT.setTextOff(label_right);
				ActivityMain.btnRIGHT.setBackgroundResource(R.drawable.button_black);

				ActivityMain.btnRIGHT.setEnabled(true);
				ActivityMain.btnRIGHT.setClickable(true);
				ActivityMain.btnRIGHT.setChecked(false);
				ActivityMain.btnRIGHT.setVisibility(View.VISIBLE);
			} else {
				// SETTA GLI ATTRIBUTI DEL BOTTONE DI ANNULLAMENTO (LEFT)
				final String label_annulla = context.getString(R.string.form_button_cancel);

				ActivityMain.btnLEFT.setText(label_annulla);
				ActivityMain.btnLEFT.setTextOn(label_annulla);
				ActivityMain.btnLEFT.setTextOff(label_annulla);
				ActivityMain.btnLEFT.setEnabled(true);
				ActivityMain.btnLEFT.setClickable(true);
				ActivityMain.btnLEFT.setChecked(false);
				ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
			}

		} else {
			// With no open ride, the screen returns to the idle layout: centre button visible,
			// ride text cleared, action buttons hidden.
			ActivityMain.txtDatiCorsa.setText("");
			ActivityMain.txtDatiCorsa.setVisibility(View.INVISIBLE);
			ActivityMain.btnCENTRA.setVisibility(View.VISIBLE);
			ActivityMain.btnLEFT.setVisibility(View.INVISIBLE);
			ActivityMain.btnRIGHT.setVisibility(View.INVISIBLE);
		}
		ActivityMain.viewMappa.invalidate();
		drawTaxiButton();


	}


	/**
	 * May be called off the UI thread, so all dialog work is posted through runOnUiThread. The
	 * outer catch only covers posting the task; failures inside run are caught and logged by the
	 * inner one.
	 */
	public void onSessionExpired()
	{
		logDebug("ClassFunctions", "onSessionExpired", null);

		try{
			// DEFINISCI LA RUN SU UI_THREAD
			context.runOnUiThread(new Runnable() {
				public void run() {
					try{
						// CANCELLA IL PROGRESSDIALOG
						if(ActivityMain.progressdialog!=null && ActivityMain.progressdialog.isShowing()){
							ActivityMain.progressdialog.dismiss();
							ActivityMain.runFunction.logDebug(ActivityMain.TAG, "onTaskComplete - closeDialog", null);
						}

						final String sessionTitle = context.getString(R.string.session_expired_title);
						final String sessionDescription = context.getString(R.string.session_expired_description);

				        AlertDialog.Builder dlgAlert  = getDialog(sessionTitle, sessionDescription);
				        dlgAlert.setPositiveButton("OK",
				        		new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Only OK leads to logout, which runs a ClassLogout with
										// logoutReason "expired". The builder is cancelable, so
										// dismissing the dialog another way skips logout.
										ClassLogout classLogout = new ClassLogout(context);
										classLogout.logoutReason="expired";
										classLogout.execute("");
					                    }
					                }
				            	);
				        dlgAlert.show();
					} catch (Exception e) {
						logDebug(ActivityMain.TAG, "onSessionExpired - run - Exception: " + e.getClass().getName(), e);
					}
				}
			});

		}catch (Exception e) {
			logDebug(ActivityMain.TAG, "onSessionExpired - Exception: " + e.getClass().getName(), e);
		}
	}


	/**
	 * Walks the direct children of layout and descends only into TableRow children. It fills
	 * fields keyed by each view's content description. In save mode, each EditText gives its text,
	 * each ClassMultiSpinner gives its clicked value, and each ToggleButton gives "1" or "". In
	 * check mode, only mandatory fields that are empty are added, each with the value "", and
	 * ToggleButtons are ignored, so a non-empty map means missing input. The same map is changed
	 * in place and returned.
	 */
	public Map<String, String> doFormCheck(ViewGroup layout, Map<String, String> fields, boolean blnSave){

		try {
			for(int i=0; i<layout.getChildCount(); i++)
			{
				if(layout.getChildAt(i) instanceof EditText)
				{
					EditText etDummy = (EditText)layout.getChildAt(i);
					if(blnSave==true)
					{
						fields.put(etDummy.getContentDescription().toString(), etDummy.getText().toString());
					}
					else {
						// VERIFICA I CAMPI MANDATORY (OBBLIGATORI)
						if(etDummy.getTag()!=null && etDummy.getTag().toString().equalsIgnoreCase("mandatory") && etDummy.getText().toString().length() == 0) {
							fields.put(etDummy.getContentDescription().toString(), "");
						}
					}
				}
				if(layout.getChildAt(i) instanceof ClassMultiSpinner)
				{
					ClassMultiSpinner spDummy = (ClassMultiSpinner)layout.getChildAt(i);
					if(blnSave==true){
						fields.put(spDummy.getContentDescription().toString(), spDummy.clicked);
					}
					else {
						// VERIFICA I CAMPI MANDATORY (OBBLIGATORI)
						if (spDummy.getTag() != null && spDummy.getTag().toString().equalsIgnoreCase("mandatory") && ((spDummy.isSingleChoice ==true && spDummy.clicked == null) || (spDummy.isSingleChoice ==false && spDummy.someSelected ==false)) ) {
							fields.put(spDummy.getContentDescription().toString(), "");
						}
					}
				}
				if(layout.getChildAt(i) instanceof ToggleButton)
				{
					ToggleButton tbDummy = (ToggleButton)layout.getChildAt(i);

					if(blnSave==true){
						String sDummy = (tbDummy.isChecked()) ? "1" : "";
						fields.put(tbDummy.getContentDescription().toString(), sDummy);
					}
				} else {
					if(layout.getChildAt(i) instanceof TableRow)
					{
						// The recursive result replaces fields. If a nested row fails and returns
						// null, the next put throws, and this level returns null too.
						fields = doFormCheck((ViewGroup)layout.getChildAt(i), fields, blnSave);
					}
				}
			}
		} catch (Exception e) {
			logDebug(ActivityMain.TAG+" - ClassFunctions", "doFormCheck - Exception: " + e.getClass().getName(), e);
			// Any exception, such as a field with no content description, makes the whole result
			// null, so callers must check for null before reading the map.
			fields=null;
		}
		return fields;
	}



	/**
	 * Returns a boolean instead of a map. It marks each empty mandatory EditText with an error and
	 * treats a mandatory Spinner whose selected item is an empty string as a failure. The status
	 * is only ever set to false, and it is passed down through the TableRow recursion, so one
	 * failure anywhere makes the result false. Every field is still visited, so each empty one
	 * gets its error mark. Any exception returns false.
	 */
	public boolean doFormCheck_OLD(ViewGroup layout, boolean blnStartStatus){

		try {
			String MANDATORY = context.getString(R.string.form_error_field_required);
			boolean blnOK=blnStartStatus;

			for(int i=0; i<layout.getChildCount(); i++)
			{
				if(layout.getChildAt(i) instanceof EditText)
				{
					EditText etDummy = (EditText)layout.getChildAt(i);

					// VERIFICA I CAMPI MANDATORY (OBBLIGATORI)
					if(etDummy.getTag()!=null && etDummy.getTag().toString().equalsIgnoreCase("mandatory") && etDummy.getText().toString().length() == 0) {
						etDummy.setError(MANDATORY);
						blnOK=false;
					}
				}
				if(layout.getChildAt(i) instanceof Spinner)
				{
					Spinner spDummy = (Spinner)layout.getChildAt(i);
					String sDummy = spDummy.getItemAtPosition(spDummy.getSelectedItemPosition()).toString();
					if(spDummy.getTag()!=null && spDummy.getTag().toString().equalsIgnoreCase("mandatory") && sDummy.length() == 0) {
						blnOK=false;
					}
				} else {
					if(layout.getChildAt(i) instanceof TableRow)
					{
						blnOK = doFormCheck_OLD((ViewGroup)layout.getChildAt(i), blnOK);
					}
				}

			}
			blnStartStatus=blnOK;
		} catch (Exception e) {
			logDebug(ActivityMain.TAG+" - ClassFunctions", "doFormCheck - Exception: " + e.getClass().getName(), e);
			blnStartStatus=false;
		}

		return blnStartStatus;
	}

	
	public void getProfilo()
	{
        // The swap is skipped when currentView already holds this screen's name. The stored view
        // objects are reused across calls, and removeAllViews detaches the current one so
        // mainLayout holds a single screen.
        if (ActivityMain.currentView != "viewProfilo")
        {
           	if(ActivityMain.mainLayout.getChildCount()>0) {
           		ActivityMain.mainLayout.removeAllViews();
           	}

           	ActivityMain.mainLayout.addView(ActivityMain.viewProfilo);
        }
        ActivityMain.currentView = "viewProfilo";
	}


	public void getProfiloEdit()
	{
        // Same swap pattern as getProfilo, using the profile edit view.
        if (ActivityMain.currentView != "viewProfiloEdit")
        {
           	if(ActivityMain.mainLayout.getChildCount()>0) {
           		ActivityMain.mainLayout.removeAllViews();
           	}

           	ActivityMain.mainLayout.addView(ActivityMain.viewProfiloEdit);
        }
        ActivityMain.currentView = "viewProfiloEdit";
	}


	public void getProfiloPasswordChange()
	{
        // Same swap pattern as getProfilo, using the password change view.
        if (ActivityMain.currentView != "viewProfiloPasswordChange")
        {
           	if(ActivityMain.mainLayout.getChildCount()>0) {
           		ActivityMain.mainLayout.removeAllViews();
           	}

           	ActivityMain.mainLayout.addView(ActivityMain.viewProfiloPasswordChange);
        }
        ActivityMain.currentView = "viewProfiloPasswordChange";
	}


    /**
     * Takes the smaller of the rounded height and width ratios, then rounds it up to a power of
     * two. For example, 2000x1500 with a request of 500x500 gives round(3.0)=3 and round(4.0)=4;
     * the smaller is 3, which rounds up to 4, and the image decodes to 500x375. Images already
     * within both limits keep 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            int samplH = Math.round((float) height / (float) reqHeight);
            int samplW = Math.round((float) width / (float) reqWidth);

            inSampleSize = samplH < samplW ? samplH : samplW;
            // round up to the next power of two
            int power = 1;
            while (power < inSampleSize)  { power *= 2; }
            inSampleSize = power;

        }

        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromResource(String imagePath,
            int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In the first pass, decodeFile only fills outWidth and outHeight and returns no pixels.
        // The second pass decodes for real at the chosen sample size. A path that cannot be read
        // yields null from decodeFile.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }


 	public void sendMail(Activity activity, String subject, String bodyText,  String chooserTitle, String[] toRecipients, String[] ccRecipients, String[] bccRecipients, String[] attachmentPath){
     	Intent emailIntent = new Intent();
        emailIntent.setType("message/rfc822");
        // The second setType replaces the first, so the intent is sent as text/plain.
        emailIntent.setType("text/plain");
 		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
 		emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
 			
 		// Exactly one path gives ACTION_SEND with a single file Uri. Any other count, including
 		// zero, gives ACTION_SEND_MULTIPLE with a list of Uris. attachmentPath itself must not be
 		// null.
 		if(attachmentPath.length==1){
     		emailIntent.setAction(Intent.ACTION_SEND);
     		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentPath[0]) );
     	} else {
     		emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
     		ArrayList<Uri> uris = new ArrayList<Uri>();
     		for(int i=0;i<attachmentPath.length;i++)
     			uris.add( Uri.parse("file://" + attachmentPath[i]) );
     		emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
     	}
     	
     	// Recipient arrays that are null are simply not added, so any of the three can be omitted.
     	if(toRecipients!=null) emailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
     	if(ccRecipients!=null) emailIntent.putExtra(Intent.EXTRA_CC, ccRecipients);
     	if(bccRecipients!=null) emailIntent.putExtra(Intent.EXTRA_BCC, bccRecipients);

     	// The chooser lets the user pick the sending app; a null title falls back to "Send Email".
     	String choosertitle = (chooserTitle==null) ? "Send Email" : chooserTitle;
     	activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
     	activity.startActivity(Intent.createChooser(emailIntent, choosertitle));
 	}

    
    /**
     * Builds a new ARGB_8888 bitmap of the same size and leaves the input unchanged. A rounded
     * rectangle with a 36-pixel radius is painted first. The source is then drawn with SRC_IN,
     * which keeps source pixels only where the rectangle left alpha, so the corners stay
     * transparent. The grey colour only serves as the mask and does not show in the result.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 36;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }



}
