/*
 * Handles each incoming push intent on the service's worker thread: it reads the extras, sorts
 * them by message type, and only logs send errors and deletions. For ordinary messages it shows a
 * notification and passes the text to GCMCommonUtilities.displayMessage. For the "richiesta" type
 * it first checks ActivityMain's static TAXI_HIDDEN and location, then compares the rif_corsa
 * extra with ActivityMain.ID_CORSA_RICHIESTE, which it updates, so the same ride is not announced
 * twice.
 */
package it.lordedor.driver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmMessageHandler extends IntentService {
	String title;
	private static String TAG = "LordeDor - GcmMessageHandler";

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		// A Handler built here binds to the thread running onCreate, so runnables posted by
		// showToast run there, not on the worker thread of onHandleIntent.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i("ERR:", "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i("DEL", "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String message=extras.getString("alert");
				String type=extras.getString("type");
				// The type is compared ignoring case; any type other than "richiesta" is notified
				// and displayed at once.
				if (!type.equalsIgnoreCase("richiesta")) 
				{
					generateNotification(AppContext.getAppContext(), message, type);
					GCMCommonUtilities.displayMessage(AppContext.getAppContext(), message,intent);
				}
				else
				{
					// Controllo se è una corsa nuova
					int msg_rif_corsa = Integer.parseInt( intent.getExtras().getString("rif_corsa").toString() );
					if (ActivityMain.TAXI_HIDDEN == false && ActivityMain.location != null) 
					{
						// Only a ride id above the last one notified raises a notification and
						// becomes the new last id; with 41 stored, ride 42 notifies and stores 42,
						// while a repeat of 42 only displays.
						if (msg_rif_corsa > ActivityMain.ID_CORSA_RICHIESTE) 
						{
							ActivityMain.runFunction.logDebug(TAG, "onMessage - Nuova corsa n. "+ String.valueOf(msg_rif_corsa) +" - Genero la NOTIFICA ed apro la ELENCO RICHIESTE!", null);
							ActivityMain.ID_CORSA_RICHIESTE = msg_rif_corsa;
							generateNotification(AppContext.getAppContext(), message, type);
						}
						else
						{
							ActivityMain.runFunction.logDebug(TAG, "onMessage - Ultima corsa notificata n. "+ActivityMain.ID_CORSA_RICHIESTE+" - NON genero la NOTIFICA!",null);
						}
						GCMCommonUtilities.displayMessage(AppContext.getAppContext(), message,intent);
					}
					else
					{
						if (ActivityMain.TAXI_HIDDEN == true) {
							ActivityMain.runFunction.logDebug(TAG, "onMessage - Notifica nuova corsa non visualizzata - Tassista OCCUPATO", null);
						}
						if (ActivityMain.location == null) {
							ActivityMain.runFunction.logDebug(TAG, "onMessage - Notifica nuova corsa non visualizzata - Tassista NON LOCALIZZATO", null);
						}
					}
				}
			}
		}
		// The title is read for every intent, whatever its type.
		title=extras.getString("title");
		Log.i("GCM", "Received : " + (extras.toString()));
	}

	public void showToast() {
		handler.post(new Runnable() {
			public void run() {

			}
		});

	}
	private static void generateNotification(Context context, String message, String type) {
		NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Intent notificationIntent = new Intent(context.getApplicationContext(), ActivityMain.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with SINGLE_TOP and CLEAR_TOP brings an existing ActivityMain forward
			// instead of stacking a new one.
			PendingIntent pendingintent=PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icona_notifica)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message)
			.setContentIntent(pendingintent)
			.setOngoing(true)
			.setAutoCancel(true);
			// "richiesta" and "annullamento" both use the request sound; every other type uses the
			// message sound.
			if (!type.equalsIgnoreCase("richiesta") && !type.equalsIgnoreCase("annullamento")) {
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notifica_messaggio));
			}else{
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notifica_richiesta));
			}
			// Vibrazione
			long[] vibe = { 500,500,500,500,500 } ;
			// The pattern waits 500 ms, then vibrates and pauses in turn for 500 ms each.
			builder.setVibrate(vibe);
			
			// Id 0 is fixed, so each notification replaces the previous one instead of adding
			// another.
			Log.i("PUSH", "push con intent: "+message);

			// Notifica
			notificationManager.notify(0,builder.build());


		} catch (NullPointerException e) {
		}catch (Exception e) {
		}
	}
}
