/*
 * Runs the registration confirmation form, where the user types the code received by SMS. The Send
 * button checks connectivity unless the server is faked. It then validates the code, fills the
 * verify-mobile JSON template with the registration id from the "id" extra and the escaped code,
 * and posts it through ClassHttpClient. The reply reaches onTaskComplete, which reads the header
 * code through getServerResponse, cancels the progress dialog and shows success, session-expired
 * or error handling. State lives in static fields shared across instances, and each method logs
 * its own exceptions rather than passing them on.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class ActivityFormRegisterConfirm extends Activity implements ClassAsyncTaskListener
{
	protected static SharedPreferences PREFS;
	protected static EditText etCODE;
	protected static Button btnSEND;
	protected static ClassFunctions runFunction = null;
	protected static ProgressDialog progressdialog = null;
	protected static JSONObject jsonHttpRegister;
	protected static String TAG;
	protected static String JSON;
	protected static String URL;
	protected static String MANDATORY;
	protected static String NETWORK;
	protected static String WAIT;
	protected static boolean FAKE_SERVER;
	protected static boolean blnNETWORK;
    protected static ClassJsonDecode JSON_MAP;
	/**
	 * Registration id sent with the request. With no extras it keeps the value from an earlier
	 * instance, since it is static; with extras but no "id" key, Bundle.getInt yields 0.
	 */
	protected static int ID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_confirm);

		TAG = getString(R.string.app_name) + " - " + getLocalClassName();
		runFunction = new ClassFunctions(this);
		runFunction.logDebug(TAG, "onCreate - START", null);
		// Setup failures are only logged, and onCreate still returns normally.
		try
		{
			URL = getString(R.string.app_server_url);
			MANDATORY = getString(R.string.form_error_field_required);
			WAIT = getString(R.string.password_label_wait);
			FAKE_SERVER = getResources().getBoolean(R.bool.app_fake_server);
			JSON = getString(R.string.json_driverVerifyMobile);
			btnSEND = (Button) findViewById(R.id.btnRegisterConfirmSend);
			PREFS = PreferenceManager.getDefaultSharedPreferences(this);

            JSON_MAP = new ClassJsonDecode(this);

			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				ID = extras.getInt("id");
			}

			etCODE = (EditText) findViewById(R.id.txtRegisterConfirmCode);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etCODE, InputMethodManager.SHOW_IMPLICIT);
			etCODE.requestFocus();

			btnSEND.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With a real server, a missing connection ends the click before any
					// validation or progress dialog.
					if (!FAKE_SERVER)
					{
						blnNETWORK = runFunction.haveNetworkConnection(true);
						if (!blnNETWORK) return;
					}
					doSend();
				}
			});
		}
		catch (NullPointerException e)
		{
			runFunction.logDebug(TAG, "onCreate - NullPointerException - " + e.getClass().getName(), e);
		}
		catch (Exception e)
		{
			runFunction.logDebug(TAG, "onCreate - Exception - " + e.getClass().getName(), e);
		}
		runFunction.logDebug(TAG, "onCreate - END", null);
	}

	private void doSend()
	{
		runFunction.logDebug(TAG, "doSend - START", null);
		try
		{
			String SMS_CODE = etCODE.getText().toString();

			Boolean bOK = true;
			// An empty code only marks the field with the required-field error, and nothing is
			// sent.
			if (SMS_CODE.length() == 0)
			{
				etCODE.setError(MANDATORY);
				bOK = false;
			}
			if (bOK)
			{
				progressdialog = runFunction.showProgressDialog("", getString(R.string.register_confirm_screen_title));
				// fill a copy of the template, escaping the code for a JSON string
				String quotedCode = JSONObject.quote(SMS_CODE);
				// @ID is replaced before @CODE, so "@ID" typed into the code is kept literally;
				// for example, id 42 and code 12"3 insert 42 and 12\"3.
				String jsonOut = JSON.replace("@ID", String.valueOf(ID));
				jsonOut = jsonOut.replace("@CODE", quotedCode.substring(1, quotedCode.length() - 1));
				runFunction.logDebug(TAG, "doSend - JSON OUT = " + jsonOut, null);

				if (!FAKE_SERVER)
				{
					ClassHttpClient httpclient = new ClassHttpClient(this, this, false);
					httpclient.execute(new String[] {URL, jsonOut, ""});
				}
				else
				{
					runFunction.logDebug(TAG, "FAKE doSend - JSON OUT = " + jsonOut, null);
					// Canned reply with header code 1, which onTaskComplete treats as success.
					String dummy = "{\"content\":null,\"header\":{\"type\":\"driverVerifyMobile\",\"session\":null,\"code\":1}}";
					jsonHttpRegister = new JSONObject(dummy);
					runFunction.logDebug(TAG, "FAKE doSend - JSON IN = " + jsonHttpRegister.toString(), null);
					// From the click handler this runs at once on the UI thread, so onTaskComplete
					// completes before doSend returns.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onTaskComplete(jsonHttpRegister);
						}
					});
				}
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException is only logged; the other catch below does the same for any
			// remaining failure.
			runFunction.logDebug(TAG, "doSend - NullPointerException - " + e.getClass().getName(), e);
		}
		catch (Exception e)
		{
			runFunction.logDebug(TAG, "doSend - Exception - " + e.getClass().getName(), e);
		}
		runFunction.logDebug(TAG, "doSend - END", null);
	}

	@Override
	public void onTaskComplete(JSONObject json_result)
	{
		runFunction.logDebug(TAG, "onTaskComplete - START", null);
		try
		{
			jsonHttpRegister = json_result;

			JSON_MAP = runFunction.getServerResponse(TAG, "doSend", jsonHttpRegister);
			// A missing or non-numeric code, as after a failed request, lands in the catch below,
			// which closes the progress dialog and shows the server error.
			Integer CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
			// cancel closes the dialog but leaves the field set; a later check finds it no longer
			// showing.
			if (progressdialog != null && progressdialog.isShowing())
			{
				progressdialog.cancel();
			}
			// Code 1 shows a dialog whose OK closes the form; -3 triggers session-expired
			// handling; any other code shows code and code_error, e.g. "0 - E" for code 0 and
			// code_error E.
			if (CODE == 1)
			{
				String sTitle = getString(R.string.register_confirm_screen_title);
				String sMessage = getString(R.string.register_confirm_dialog);
				AlertDialog.Builder dlgAlert = runFunction.getDialog(sTitle, sMessage);
				dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
					}
				});
				dlgAlert.show();
			}
			else if (CODE == -3)
			{
				runFunction.onSessionExpired();
			}
			else
			{
				runFunction.logDebug(TAG, "doSend - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
				runFunction.showDialog(getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException is only logged; unlike the general catch below, it leaves the
			// progress dialog as is and shows no message.
			runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName(), e);
		}
		catch (Exception e)
		{
			runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
			runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
			runFunction.showMessageCenter(getString(R.string.server_error_1), true);
		}
		runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}
}
