package it.lordedor.driver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMUtil {
	/**
	 * Captured once, when the class is first loaded.
	 */
	static final Context context = AppContext.getAppContext();
	public static final String GCM_SENDER_ID = "273713920884";
	private static String regid;
	private static GoogleCloudMessaging gcm;

	public static void onDestroy() {
        try {
            // gcm is set only by register's background task; before that nothing is registered.
            // If this throws IOException, the server unregister is skipped.
            if (gcm == null) return;
            gcm.unregister();
            GCMServerUtilities.unregister(context, regid);
        } catch (IOException e) {}
    }

	public static void register() {
		// The registration and the server retries, including their sleeps, run on an AsyncTask
		// worker thread of the pool, so they do not hold up the app's requests on the serial one.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				try {
					regid = gcm.register(GCM_SENDER_ID);
					// The user id and session are read at this moment.
					GCMServerUtilities.register(context, regid, ActivityMain.gcm_user_id, ActivityMain.SESSION);
					msg = "Device registered, registration ID=" + regid;
					Log.i("GCM", msg);
				} catch (IOException ex) {
					Log.i("Error ", ex.getMessage());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i("MSG: ", msg);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}

	public static void broadcastMessage(Context context, String message, Intent intent) {
	}
}
