/*
 * Turns a server reply of the form {"header":{...},"content":{...}} into two string maps,
 * mapHEADER and mapCONTENT, that callers read after decode returns. The header is always copied
 * first; its "code" entry then picks a readable label stored under "code_error". The content
 * object is copied only when the code is 1. Exceptions are logged and swallowed, so callers must
 * check the maps rather than rely on the return value.
 */
package it.lordedor.driver;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassJsonDecode {

	private String TAG = "";

	final Activity context;

	/**
	 * Both maps live as long as the instance and are never cleared, so a second decode call on the
	 * same object overwrites matching keys and keeps all the others.
	 */
	public Map<String, String> mapHEADER = new HashMap<String, String>();
	public Map<String, String> mapCONTENT = new HashMap<String, String>();

	public ClassJsonDecode(Activity context) {
		this.context = context;
	}

	public boolean decode(JSONObject JSON) {

		JSONObject jsHEADER;
		JSONObject jsCONTENT;
		ClassFunctions runFunction = new ClassFunctions(context);
		TAG = context.getString(R.string.app_name) + " - ClassJsonDecode";

		try {
			jsHEADER = JSON.getJSONObject("header");
			JSONArray arHeaderNames = jsHEADER.names();
			// toJSONArray with the names array returns values in the same order as those names, so
			// index i pairs each key with its own value.
			JSONArray arHeaderValues = jsHEADER.toJSONArray(arHeaderNames);
			for (int i = 0; i < arHeaderNames.length(); i++) {
				mapHEADER.put(arHeaderNames.getString(i), arHeaderValues.getString(i));
			}

			// Checked before parseInt because "no_type" is not a number; a header with no "code"
			// throws NullPointerException here, which is caught below.
			if (mapHEADER.get("code").equalsIgnoreCase("no_type")) {
				runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR - tipo richiesta sconosciuta (no_type)", null);
				runFunction.showMessageCenter("Errore nel flusso JSON diretto al server", true);
				return false;
			}

			// For example, header {"code":-3} is stored as "-3", parses to -3 and sets code_error
			// to "EXPIRED_SESSION"; a code not listed here leaves code_error unset.
			switch (Integer.parseInt(mapHEADER.get("code"))) {
			case 1:
				mapHEADER.put("code_error", "SUCCESS");
				
				/*
				 * Qui inserite nei CONTENT i campi JSON in arrivo
				 */
				if(JSON.isNull("content")) {
					mapCONTENT.put("content", "");
					runFunction.logDebug(TAG, "JSON 'content' is NULL!", null);
				} else {
					jsCONTENT = JSON.getJSONObject("content");
					JSONArray arContentNames = jsCONTENT.names();
					JSONArray arContentValues = jsCONTENT.toJSONArray(arContentNames);
					for (int i = 0; i < arContentNames.length(); i++) {
						mapCONTENT.put(arContentNames.getString(i), arContentValues.getString(i));
					}
				}
				break;
			case -1:
				mapHEADER.put("code_error", "GENERIC");
				break;
			case -2:
				mapHEADER.put("code_error", "USER_NOT_FOUND / TAXI_NOT_FOUND");
				break;
			case -3:
				mapHEADER.put("code_error", "EXPIRED_SESSION");
				break;
			case -4:
				mapHEADER.put("code_error", "SKEBBY_FAILURE");
				break;
			case -5:
				mapHEADER.put("code_error", "SKEBBY_UNKNOWN");
				break;
			case -6:
				mapHEADER.put("code_error", "TAXI_REGISTRATION_FAILED");
				break;
			case -7:
				mapHEADER.put("code_error", "USER_INVALID_PIN / TAXI_INVALID_PIN");
				break;
			case -8:
				mapHEADER.put("code_error", "TYPE_NOT_VALUED");
				break;
			case -9:
				mapHEADER.put("code_error", "UPLOAD_VALIDATION");
				break;
			case -10:
				mapHEADER.put("code_error", "UPLOAD_RECEIVE");
				break;
			case -11:
				mapHEADER.put("code_error", "TAXI_DISABLED");
				break;
			case -12:
				mapHEADER.put("code_error", "TAXI_INVALID_PASSWORD");
				break;
			case -13:
				mapHEADER.put("code_error", "TAXI_FORM_VALIDATION_FAILED");
				break;
			case -14:
				mapHEADER.put("code_error", "USER_RIDE_NOT_FOUND");
				break;
			case -15:
				mapHEADER.put("code_error", "USER_PAST_RIDES_NOT_FOUND");
				break;
			case -16:
				mapHEADER.put("code_error", "TAXI_RIDE_NOT_FOUND");
				break;
			case -22:
				mapHEADER.put("code_error", "USER_DISABLED");
				break;
			case -55:
				mapHEADER.put("code_error", "TYPE_NOT_FOUND");
				break;
			case -98:
				mapHEADER.put("code_error", "TAXI_BUSY");
				break;
			case -99:
				mapHEADER.put("code_error", "USER_PENDING_REQUEST");
				break;
			}
			// For a code with no case above, code_error is absent, so the logged label is null.
			runFunction.logDebug(TAG, "Codice di ritorno dal Server: " + mapHEADER.get("code") + " - " + mapHEADER.get("code_error"), null);
		} catch (NullPointerException e) {
			runFunction.logDebug(TAG, "decode - NullPointerException - " + e.getClass().getName(), e);
		} catch (JSONException e) {
			runFunction.logDebug(TAG, "decode - JSONException - " + e.getClass().getName(), e);
		} catch (Exception e) {
			runFunction.logDebug(TAG, "decode - Exception - " + e.getClass().getName(), e);
		}
		// Reached after any caught exception as well, so true only means the "no_type" branch was
		// not taken.
		return true;
	}
}
