/*
 * Sends a JSON object as a single form field in an HTTP POST and parses the server's reply as
 * JSON. SendHttpPost builds the request and reads the body only for status 200, unzipping it when
 * the reply declares gzip. It turns the body into text through convertStreamToString and then
 * parses it. Each caught failure is mapped to an Italian message that is only logged, and the
 * caller receives null.
 */
package it.lordedor.driver;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassHttpPost {
	/**
	 * TAG, runFunction, message and the last result are all static, so every instance shares them
	 * and each call overwrites them.
	 */
	private static String TAG = "";
	final Activity context;
	private static ClassFunctions runFunction;
	private static String message  ="";

	public ClassHttpPost(Activity context){
		this.context = context;
	}
	private static JSONObject jsonHttpPost = null;

	/**
	 * Returns null for any status other than 200, for a 200 reply without a body, and for every
	 * caught exception; only a parsed object means success.
	 */
	protected final JSONObject SendHttpPost(String URL, JSONObject jsonObjSend)
	{
		TAG = context.getString(R.string.app_name) + " - ClassHttpPost";		
		runFunction = new ClassFunctions(context);
		runFunction.logDebug(TAG, "SendHttpPost - JSON OUT = " + jsonObjSend.toString(), null);
		String resultString = "";
		try
		{
			
			message = "";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPostRequest = new HttpPost(URL);				
			// The body is the text json= followed by the object's JSON, e.g. {"id":5} is sent as
			// json={"id":5}, encoded as UTF-8 and labelled as form data.
			String json = "json="+jsonObjSend.toString();		
			
			StringEntity se = new StringEntity( json,"UTF-8" );
			httpPostRequest.setEntity(se);
			httpPostRequest.setHeader("Content-type", "application/x-www-form-urlencoded");			
			HttpResponse response = httpclient.execute(httpPostRequest);
			int responseCode = response.getStatusLine().getStatusCode();
			runFunction.logDebug(TAG, "SendHttpPost - SERVER RESPONSE CODE = " + String.valueOf(responseCode), null);
			switch(responseCode)
			{
			case 200:
				HttpEntity entity = response.getEntity();
				if(entity != null) {
					InputStream instream = entity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// Only the value gzip, in any letter case, triggers decompression; any other
					// encoding is read as it arrives.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}					
					resultString = convertStreamToString(instream);
					instream.close();										
					runFunction.logDebug(TAG, "SendHttpPost - JSON IN = " + resultString, null);
					jsonHttpPost = new JSONObject(resultString);
				}else{
					runFunction.logDebug(TAG, "SendHttpPost - Entity=NULL", null);
					jsonHttpPost = null;
				}
				break;
			default:
				// Returns before the message check, so a non-200 code shows up only in the
				// response-code log line above.
				return null;
			}
		}catch(JSONException e){	
			
			runFunction.logDebug(TAG, "SendHttpPost - JSONException - " + e.getClass().getName(), e);
			// resultString still holds the raw reply text, so the message shows what failed to
			// parse.
			message = "Errore di decodifica JSON dal Server - " + resultString;
			jsonHttpPost = null;
		}catch(SSLPeerUnverifiedException e){		
			
			runFunction.logDebug(TAG, "SendHttpPost - SSLPeerUnverifiedException - " + e.getClass().getName(), e);
			message = "Errore SSL durante la connessione col Server!";
			jsonHttpPost = null;
		}catch(ConnectTimeoutException e){		
		
			runFunction.logDebug(TAG, "SendHttpPost - ConnectTimeoutException - " + e.getClass().getName(), e);
			message = "Timeout connessione, controllare il segnale di rete!";
			jsonHttpPost = null;
		}catch(HttpHostConnectException e){		
			
			// This clause must come before the ConnectException clause, its superclass, just as
			// ConnectException must come before SocketException; otherwise the later clause is
			// unreachable and does not compile.
			runFunction.logDebug(TAG, "SendHttpPost - HttpHostConnectException - " + e.getClass().getName(), e);
			message = "Connessione al server persa, controllare il segnale di rete!";
			jsonHttpPost = null;
		}catch(ConnectException e){				
			
			runFunction.logDebug(TAG, "SendHttpPost - ConnectException - " + e.getClass().getName(), e);
			message = "Errore di connessione, controllare il segnale di rete!";
			jsonHttpPost = null;
		}catch(SocketException e){				
		
			runFunction.logDebug(TAG, "SendHttpPost - SocketException - " + e.getClass().getName(), e);
			message = "Scollegamento, controllare il segnale di rete!";
			jsonHttpPost = null;
		}catch(NullPointerException e){					
		
			runFunction.logDebug(TAG, "SendHttpPost - NullPointerException - " + e.getClass().getName(), e);
			message = "Errore durante la connessione col Server!";
			jsonHttpPost = null;
		}catch(Exception e){			
			
			runFunction.logDebug(TAG, "SendHttpPost - Exception - " + e.getClass().getName(), e);
			message = "Errore generico";
			jsonHttpPost = null;
		}
		if (message.length()>0){
			
			runFunction.logDebug(TAG, "SendHttpPost - " + message, null);
		}
		return jsonHttpPost;
	}

	/**
	 * Reads line by line and adds a newline after each line, so a reply a\r\nb becomes a\nb\n. An
	 * IOException while reading is logged and the text read so far is returned. The stream is
	 * closed in finally whether or not the read failed.
	 */
	private static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null){
				sb.append(line + "\n");
			}
		}catch(IOException e)	{		
			
			runFunction.logDebug(TAG, "SendHttpPost - convertStreamToString - IOException 1 " + e.getClass().getName(), e);
		}finally{
			try	{
				is.close();
			}catch(IOException e)	{		
				
				runFunction.logDebug(TAG, "SendHttpPost - convertStreamToString - IOException 2 " + e.getClass().getName(), e);
			}
		}
		return sb.toString();
	}	
}
