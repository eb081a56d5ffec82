/*
 * Runs the password-reset form. The user enters an email, which may be prefilled from the "email"
 * intent extra. The form's Send button and the right navigation button share one click path: it
 * validates the email, fills the reset JSON template and posts it to the server URL through
 * ClassHttpClient. When the fake-server flag is set, a canned reply is fed back instead. The reply
 * reaches onTaskComplete, which reads the header code through getServerResponse, closes the
 * progress dialog and picks a success, session-expired, warning or error path. All state sits in
 * static fields that onCreate fills before any handler can run.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONObject;

public class ActivityFormPasswordReset extends Activity implements ClassAsyncTaskListener, View.OnTouchListener
{
	protected static InputMethodManager imm;
	protected static EditText etEMAIL;
	protected static RelativeLayout layout;
	/**
	 * Last server reply; the fake path stores its canned reply here so the Runnable can hand it to
	 * onTaskComplete.
	 */
	protected static JSONObject jsonHttpPasswordReset;
	protected static Button btnSEND;
	protected static ToggleButton btnLEFT;
	protected static ToggleButton btnRIGHT;
	protected static ClassFunctions runFunction;
	protected static Toast toastmessage;
	protected static ProgressDialog progressdialog;
	protected static String TAG;
	protected static String JSON;
	protected static String URL;
	protected static String MANDATORY;
	protected static String NETWORK;
	protected static String WAIT;
	protected static boolean FAKE_SERVER;
	/**
	 * Result of the latest connectivity check; it is set only when the fake-server flag is off.
	 */
	protected static boolean blnNETWORK;
    protected static ClassJsonDecode JSON_MAP;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset);

		layout = (RelativeLayout) findViewById(R.id.layoutPasswordReset);
		layout.setOnTouchListener(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// Log tag built as the app name, " - " and the activity's local class name.
		TAG = getString(R.string.app_name) + " - " + getLocalClassName();

		URL = getString(R.string.app_server_url);
		MANDATORY = getString(R.string.form_error_field_required);
		WAIT = getString(R.string.password_label_wait);

		// When true, no connectivity check is made and no request is sent; a fixed reply with code
		// 1 is used instead.
		FAKE_SERVER = getResources().getBoolean(R.bool.app_fake_server);
		// Request template; doSend substitutes @EMAIL into a new string, so this template stays
		// unchanged for later sends.
		JSON = getString(R.string.json_driverResetPassword);
		JSON_MAP = new ClassJsonDecode(this);
		runFunction = new ClassFunctions(this);

		{	// Left Button
			String label_left = getString(R.string.form_button_cancel);
			btnLEFT = (ToggleButton) findViewById(R.id.btnNavigationLeft);
			btnLEFT.setVisibility(View.VISIBLE);
			btnLEFT.setText(label_left);
			btnLEFT.setTextOn(label_left);
			btnLEFT.setTextOff(label_left);
			btnLEFT.setBackgroundResource(R.drawable.button_black);
			btnLEFT.setEnabled(true);
			btnLEFT.setClickable(true);
			// Cancel clears the checked state that a ToggleButton click sets, then closes the form
			// without sending anything.
			btnLEFT.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					btnLEFT.setChecked(false);
					finish();
				}
			});
		}

		{	// right Button
			String label_right = getString(R.string.form_button_send);
			btnRIGHT = (ToggleButton) findViewById(R.id.btnNavigationRight);
			btnRIGHT.setVisibility(View.VISIBLE);
			btnRIGHT.setText(label_right);
			btnRIGHT.setTextOn(label_right);
			btnRIGHT.setTextOff(label_right);
			btnRIGHT.setBackgroundResource(R.drawable.button_green);
			btnRIGHT.setEnabled(true);
			btnRIGHT.setClickable(true);
			// Send clears the toggle's checked state, then stops quietly if a real server is in
			// use and no connection is reported; otherwise it runs doSend.
			btnRIGHT.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					btnRIGHT.setChecked(false);
					if (!FAKE_SERVER)
					{
						blnNETWORK = runFunction.haveNetworkConnection(true);
						if (!blnNETWORK) return;
					}
					doSend();
				}
			});
		}

		btnSEND = (Button) findViewById(R.id.btnPasswordRequestSend);
		// The form's own Send button replays the right button's click, so both run the same
		// connectivity check and doSend.
		btnSEND.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				btnRIGHT.performClick();
			}
		});

		etEMAIL = (EditText)findViewById(R.id.txtPasswordRequestEmail);

		// Prefill happens only when the caller passed extras; without them the field keeps its
		// layout text.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			etEMAIL.setText(extras.getString("email"));
		}

		imm.showSoftInput(etEMAIL,InputMethodManager.SHOW_IMPLICIT);
		etEMAIL.requestFocus();
	}

	/**
	 * Validates the email and starts the request; the progress dialog opened here is closed in
	 * onTaskComplete.
	 */
	private void doSend()
	{
		runFunction.logDebug(TAG, "doSend - START", null);

		String EMAIL = etEMAIL.getText().toString();

		Boolean bOK = true;
		// An empty email only marks the field with the required-field error, and nothing is sent.
		if (EMAIL.length() == 0)
		{
			etEMAIL.setError(MANDATORY);
			bOK = false;
		}
		if (bOK)
		{
			progressdialog = runFunction.showProgressDialog("", getString(R.string.app_label_progress));
			// fill a copy of the template, escaping the value for a JSON string
			String quotedEmail = JSONObject.quote(EMAIL);
			String jsonOut = JSON.replace("@EMAIL", quotedEmail.substring(1, quotedEmail.length() - 1));
			runFunction.logDebug(TAG, "doSend - JSON OUT = " + jsonOut, null);
			try
			{
				toastmessage = runFunction.showMessageCenter(WAIT, true);
				if (!FAKE_SERVER)
				{
					ClassHttpClient httpclient = new ClassHttpClient(this, this, false);
					httpclient.execute(new String[] {URL, jsonOut, ""});
				}
				else
				{
					runFunction.logDebug(TAG, "FAKE doSend - JSON OUT = " + jsonOut, null);
					// Canned reply whose header code 1 sends onTaskComplete down the success path.
					String dummy = "{\"content\":null,\"header\":{\"type\":\"driverResetPassword\",\"session\":\"1234567890abcdef1234567890abcdef12345678\",\"code\":1}}";
					jsonHttpPasswordReset = new JSONObject(dummy);
					runFunction.logDebug(TAG, "FAKE doSend - JSON IN = " + jsonHttpPasswordReset.toString(), null);
					// Called from the click handler on the UI thread, runOnUiThread runs the
					// Runnable at once, so onTaskComplete finishes before the toast below is
					// cancelled.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onTaskComplete(jsonHttpPasswordReset);
						}
					});
				}
				// The wait toast is cancelled as soon as the request has been started or the fake
				// reply handled.
				if (toastmessage != null) toastmessage.cancel();
			}
			catch (Exception e)
			{
				// Failures here, such as the canned reply failing to parse, are only logged.
				runFunction.logDebug(TAG, "doSend - Exception - " + e.getClass().getName(), e);
			}
		}
		runFunction.logDebug(TAG, "doSend - END", null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean handled = false;
		// A touch on the background hides the soft keyboard, and returning true consumes the
		// touch.
		if (v == layout)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onTaskComplete(JSONObject json_result)
	{
		runFunction.logDebug(TAG, "onTaskComplete - START", null);
		jsonHttpPasswordReset = json_result;
		Integer CODE;
		try
		{
			JSON_MAP = runFunction.getServerResponse(TAG, "doSend", jsonHttpPasswordReset);
			// The header "code" must be an integer string, or parseInt throws here.
			CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
		}
		catch (NumberFormatException e)
		{
			// No reply, or one without a numeric code, as after a failed request.
			runFunction.logDebug(TAG, "onTaskComplete - NumberFormatException - " + e.getClass().getName(), e);
			runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
			runFunction.showMessageCenter(getString(R.string.server_error_1), true);
			return;
		}
		// The dialog is dismissed and its field cleared, so a later reply finds no dialog to
		// close.
		if (progressdialog != null && progressdialog.isShowing())
		{
			progressdialog.dismiss();
			progressdialog = null;
			runFunction.logDebug(TAG, "onTaskComplete - closeDialog", null);
		}
		// Code 1 shows a confirmation whose OK closes the form; -3 hands over to session-expired
		// handling; -2 shows the fixed reset-error warning; any other code shows code and
		// code_error, e.g. "-5 - X" for code -5 and code_error X.
		if (CODE == 1)
		{
			String sTitle = getString(R.string.password_reset_screen_title);
			String sMessage = getString(R.string.password_reset_label_ok);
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
		else if (CODE == -2)
		{
			runFunction.logDebug(TAG, "doSend - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
			runFunction.showDialog(getString(R.string.app_label_warning), getString(R.string.password_reset_error_message), "OK", "");
		}
		else
		{
			runFunction.logDebug(TAG, "doSend - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
			runFunction.showDialog(getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
		}
		runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}
}
