/*
 * Uploads a JPEG copy of a local image, or asks the server to remove one, as a multipart HTTP POST
 * and parses the reply as JSON. SendHttpPostBinary fills the session, remove_only and userfile
 * parts and executes the request. It unzips a gzip reply and builds the result through
 * convertStreamToString. Failures are logged through ActivityMain's shared helper and give a null
 * result.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ClassHttpPostBinary{
	/**
	 * Stays null unless a reply body is parsed, so an instance that fails before that point
	 * returns null.
	 */
	private JSONObject jsonObjRecv;
	private static String TAG;
	final Activity context;
	private Bitmap bitmap;
	
	public ClassHttpPostBinary(Activity context){
		this.context = context;
	}
	
	/**
	 * An empty imagePath sends remove_only=1 with an empty userfile; any other path leaves
	 * remove_only empty and puts the image in userfile. The status code is not checked: any reply
	 * that has a body is parsed, and a reply without a body returns null.
	 */
	protected final JSONObject SendHttpPostBinary(String URL, String imagePath) {
		TAG = context.getString(R.string.app_name) + " - ClassHttpPostBinary";	
		try {			
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - START", null);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPostRequest = new HttpPost(URL);
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - URL = " + URL, null);
			MultipartEntity me = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,Charset.forName("UTF-8"));
			if (imagePath.length()==0){
				me.addPart("session", new StringBody(ActivityMain.SESSION,"text/plain",Charset.forName("UTF-8")));
				me.addPart("remove_only", new StringBody("1","text/plain",Charset.forName("UTF-8")));
				me.addPart("userfile", new StringBody("","text/plain",Charset.forName("UTF-8")));
			}else{
				me.addPart("session", new StringBody(ActivityMain.SESSION,"text/plain",Charset.forName("UTF-8")));
				me.addPart("remove_only", new StringBody("","text/plain",Charset.forName("UTF-8")));
				// Takes the text after the last slash, e.g. /sdcard/DCIM/a.jpg gives a.jpg; with
				// no slash, lastIndexOf gives -1, and adding 1 keeps the whole path.
				String imageFileName = imagePath.substring(imagePath.lastIndexOf("/")+1,imagePath.length());
				ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - imageFileName = " + imageFileName, null);
				// The image is decoded and saved again as JPEG at quality 85 whatever its original
				// format. If decoding fails, bitmap is null, and the NullPointerException from
				// compress is caught below, so the result is null.
				bitmap = BitmapFactory.decodeFile(imagePath);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] data = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(data,"image/jpeg", imageFileName);
				me.addPart("userfile", bab);
			}
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - CONTENT TYPE = " + me.getContentType().toString(), null);
			httpPostRequest.setEntity(me);		
			HttpResponse response = httpclient.execute(httpPostRequest);							
			HttpEntity entity = response.getEntity();				
			if(entity != null) {
				InputStream instream = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String resultString = convertStreamToString(instream);
				instream.close();
				ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - HTTP IN = " + resultString, null);
				jsonObjRecv = new JSONObject(resultString);
			}
		}catch(NullPointerException e){
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - NullPointerException - " + e.getClass().getName(), e);
		}catch(Exception e){
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - Exception - " + e.getClass().getName(), e);
		}
		return jsonObjRecv;
	}
	
	/**
	 * Uses the same conversion as ClassHttpPost: each line gets a trailing newline, a failed read
	 * keeps the text read so far, and the stream is closed in finally.
	 */
	private static String convertStreamToString(InputStream is){	    
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));    
		StringBuilder sb = new StringBuilder();   
		String line = null;    
		try {    
			while ((line = reader.readLine()) != null) {    
				sb.append(line + "\n");    
			}   
		}catch(IOException e){   				
			ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - convertStreamToString - IOException 1 " + e.getClass().getName(), e);
		}finally{   	
			try {   	
				is.close();    
			}catch (IOException e) {   				
				ActivityMain.runFunction.logDebug(TAG, "SendHttpPostBinary - convertStreamToString - IOException 2 " + e.getClass().getName(), e);
			}   
		}
		return sb.toString();    
	}
}
