package it.lordedor.driver;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate to GCM server.
 */
public final class GCMServerUtilities {
	Context context;
	private static final Random random = new Random();
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * Register this account/device pair within the server.
	 *
	 */
	protected static void register(final Context context, final String regId, final String clientId, final String sessionId){
		// NullPointerException is caught before Exception because the reverse order does not
		// compile; both only log, so the caller never sees a failure.
		try {
			long backoff;
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM register - Registering device (regId = " + regId + ")");
			String serverUrl = ActivityMain.gcm_server_url;
			Map<String, String> params = new HashMap<String, String>();
			params.put("regId", regId);
			params.put("clientId", clientId);
			params.put("session", sessionId);
			// The first wait is 2000 to 2999 ms and doubles after each failure. For example, 2500
			// gives waits of 2500, 5000, 10000 and 20000 ms, 37.5 s in all across five attempts.
			backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
			// Once GCM returns a registration id, we need to register on our server
			// As the server might be down, we will retry it a couple times.
			for (int i = 1; i <= MAX_ATTEMPTS; i++) {
				Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM register - Attempt #" + i + " to register");
				try {
					String message = context.getString(R.string.server_registering, i, MAX_ATTEMPTS);
					Log.d(ActivityMain.TAG + " - GCMServerUtilities",message);
					// post waits for its send, so a connection that cannot be opened, a failed
					// send or a status other than 200 reaches this loop as an IOException.
					post(context, serverUrl, params);
					message = context.getString(R.string.server_registered);
					Log.d(ActivityMain.TAG + " - GCMServerUtilities",message);
					return;
				} catch (IOException e) {
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM register - Failed to register on attempt " + i + ":" + e);
					// There is no sleep after the last attempt.
					if (i == MAX_ATTEMPTS) {
						break;
					}
					try {
						Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM register - Sleeping for " + backoff + " ms before retry");
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						// Interrupted before we complete - exit.
						Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM register - Thread interrupted: abort remaining retries!");
						// Restore the interrupt flag so the caller can still see it. The early
						// return also skips the error message below.
						Thread.currentThread().interrupt();
						return;
					}
					// increase backoff exponentially
					backoff *= 2;
				}
			}
			// Reached only after all MAX_ATTEMPTS attempts threw IOException.
			String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
            GCMCommonUtilities.displayMessage(context, message, null);
		} catch (NullPointerException e) {
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","register - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","register - Exception - " + e.getClass().getName(), e);
		}
	}

	/**
	 * Unregister this account/device pair within the server.
	 *
	 */
	protected static void unregister(final Context context, final String regId) {
		try {
			String message;
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM - unregistering device (regId = " + regId + ")");
			// Unregistering is tried once, with no retry, and failures are only logged.
			String serverUrl = ActivityMain.gcm_server_url+"/unregister";
			Map<String, String> params = new HashMap<String, String>();
			params.put("regId", regId);
			try {
				post(context, serverUrl, params);
				message = context.getString(R.string.server_unregistered);
				Log.d(ActivityMain.TAG + " - GCMServerUtilities",message);
			} catch (IOException e) {
				// The device may still be registered on our server.
				message = context.getString(R.string.server_unregister_error,e.getMessage());
				Log.d(ActivityMain.TAG + " - GCMServerUtilities",message);

			}
		} catch (NullPointerException e) {
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","register - NullPointerException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			Log.d(ActivityMain.TAG + " - GCMServerUtilities","register - Exception - " + e.getClass().getName(), e);
		}
	}

	/**
	 * These are shared by every call; post is synchronized and waits for its thread, so one call at
	 * a time uses them.
	 */
	private static URL url;
	private static HttpURLConnection conn;
	private static byte[] bytes;
	private static String body;

	/**
	 * Issue a POST request to the server on a background thread, and wait for it.
	 *
	 * @param endpoint POST address.
	 * @param params request parameters.
	 * @throws java.io.IOException if the connection cannot be opened or the post fails.
	 */
	private static synchronized void post(final Context context, final String endpoint, final Map<String, String> params) throws IOException {
		try {
	        url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// This is not an IOException, so register does not retry it; it falls to register's
			// catch of Exception.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Pairs are written as given, with '&' only between them. Order follows HashMap
			// iteration, so {regId=a, session=s} may give "session=s&regId=a". An empty map gives
			// an empty body.
			bodyBuilder.append(param.getKey()).append('=')
			.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		body = bodyBuilder.toString();
		Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM - Posting to " + url);
		// The default charset is UTF-8 on Android, which matches the charset in the Content-Type
		// header.
		bytes = body.getBytes();

		conn = (HttpURLConnection) url.openConnection();

		// The request is sent on its own thread; its failure is kept and thrown once it ends.
		final IOException[] failure = new IOException[1];
		Thread thread = new Thread(new Runnable() {
		    public void run() {
		    	try {
		    		Log.d(ActivityMain.TAG + " - GCMServerUtilities","URL: "+url);
			        conn.setDoOutput(true);
			        conn.setUseCaches(false);
			        // This must come before getOutputStream, and the bytes written must equal this
			        // length.
			        conn.setFixedLengthStreamingMode(bytes.length);
			        conn.setRequestMethod("POST");
			        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					// post the request
			        OutputStream out = conn.getOutputStream();
					out.write(bytes);
					out.close();
					// handle the response
					int status = conn.getResponseCode();
					// If response is not success
					if (status != 200) {
						// Any other status, including other 2xx codes, is treated as a failure and
						// ends up only in the log.
						throw new IOException("GCMServerUtilities - Post failed with error code " + status);
					}
		    	} catch (ConnectException e) {
					if (conn != null) {
						conn.disconnect();
					}
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM post - ConnectException: " + e.getClass().getName(), e);
					failure[0] = e;
					return;
		    	} catch (SocketException e) {
					if (conn != null) {
						conn.disconnect();
					}
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM post - SocketException: " + e.getClass().getName(), e);
					failure[0] = e;
					return;
		    	} catch (EOFException e) {
					if (conn != null) {
						conn.disconnect();
					}
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM post - EOFException: " + e.getClass().getName(), e);
					failure[0] = e;
					return;
		    	} catch (IOException e) {
					if (conn != null) {
						conn.disconnect();
					}
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM post - IOException: " + e.getClass().getName(), e);
					failure[0] = e;
					return;
				} catch (Exception e) {
					if (conn != null) {
						conn.disconnect();
					}
					Log.d(ActivityMain.TAG + " - GCMServerUtilities","GCM post - Exception: " + e.getClass().getName(), e);
					return;
				}
				finally 
				{
					// This runs on every path, success included, so a failed request is
					// disconnected twice.
					if (conn != null) {
						conn.disconnect();
					}
				}
		    }
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

}
