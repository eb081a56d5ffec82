/*
 * Lets the driver enter a ride price or cancel the payment, then starts a ClassUpdateRidePayment
 * task while a spinner that cannot be dismissed is shown. A text watcher keeps only input that
 * matches the price pattern and restores the last accepted string otherwise. sendPrice validates
 * that string through checkPrice, which stores it in PRICE as an integer number of hundredths;
 * cancelling sets PRICE to 0, which also selects the cancelling message. Session, ride id, server
 * URL and widgets live in static fields, and onCreate registers the instance in
 * ActivityMain.activityDigitalPayment.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActivityDigitalPayment extends Activity implements ClassAsyncTaskListener {

	protected static String TAG = "ActivityDigitalPayment";

	protected static String URL;
	protected static String SESSION;
	protected static String ID_CORSA;

	protected static ProgressDialog _progressDialog;
	protected static Button btnSENDPRICE;
	protected static Button btnLEFTNAV;
	protected static Button btnRIGHTNAV;
	protected static ClassFunctions runFunction;

	protected static ClassUpdateRidePayment classUpdateRidePayment;

	protected static Integer CODE;
	/**
	 * Price in hundredths of the currency unit, for example 12.50 is stored as 1250; 0 marks a
	 * cancellation.
	 */
	protected static int PRICE;
	protected static int timerTimeout;
	
	private EditText priceEditText;
	private String priceString;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digitalpayment);
		
		// Static fields outlive the activity, so when the intent has no extras, SESSION and
		// ID_CORSA keep the values from an earlier launch.
		if (getIntent().getExtras() != null) {
			SESSION = getIntent().getStringExtra("session");
			ID_CORSA = getIntent().getStringExtra("id_corsa");
		}

		URL = getString(R.string.app_server_url);
		timerTimeout = getResources().getInteger(R.integer.app_timeout_loader);
		ActivityMain.activityDigitalPayment = this;

		btnSENDPRICE = (Button) findViewById(R.id.btnPriceSubmit);
		
		btnLEFTNAV = (ToggleButton) findViewById(R.id.btnNavigationLeft);
		btnRIGHTNAV = (ToggleButton) findViewById(R.id.btnNavigationRight);
		btnLEFTNAV.setVisibility(Button.VISIBLE);
		btnRIGHTNAV.setVisibility(Button.INVISIBLE);
		btnLEFTNAV.setText(R.string.payment_label_cancel);
		
		btnLEFTNAV.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				btnLEFTNAV.setText(R.string.payment_label_cancel);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDigitalPayment.this);
				builder.setMessage(getString(R.string.digita_payment_cancel_alert));
	
				builder.setPositiveButton(getString(R.string.app_label_ok), new DialogInterface.OnClickListener() {
				 	public void onClick(DialogInterface dialog, int id) {
				 		// callUpdateRidePayment reads PRICE 0 to pick the cancelling message, and
				 		// the result is set before the task starts.
				 		PRICE = 0;
				 		setResult(RESULT_CANCELED);
				 		callUpdateRidePayment(); 
				   	}
				});
			
				builder.setNegativeButton(getString(R.string.app_label_no), new DialogInterface.OnClickListener() {
				 	// Empty handler, so the dialog just closes and the payment screen stays open.
				 	public void onClick(DialogInterface dialog, int id) {
				 	}
				});
	
				AlertDialog alert = builder.create();
				alert.show();
			}
            
		});
		
		// Holds the last input the pattern accepted; checkPrice reads only this string, not the
		// field text.
		priceString = "";
		priceEditText = (EditText) findViewById(R.id.txtPricePayment);
		priceEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
					}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(!s.toString().isEmpty()) {
					try {
						// Allows 1 to 5 digits, an optional separator and up to two decimals. A
						// trailing separator such as "12." passes, so a half-typed number is not
						// rejected, but a second separator such as "12,,5" does not.
						Pattern pattern = Pattern.compile("^[0-9]{1,5}([\\.\\,]|[\\.\\,][0-9]{1,2})?$");
						Matcher matcher = pattern.matcher(s);
						if (matcher.matches()) {
							priceString = s.toString();
						} else {
							// Setting the text fires onTextChanged again, but the restored text
							// matches or is empty, so it does not loop; the cursor then goes to
							// the end.
							priceEditText.setText(priceString);
	                        int position = priceEditText.length();
	                        priceEditText.setSelection(position);
						}
					} catch(Exception e) {
						
					}
				} else {
					// Clearing the field also clears the stored price, so checkPrice fails.
					priceString = "";
				}
			}
		});
	}
	
	public void fireTimeoutPayment() {
		//hide the virtual keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(priceEditText.getWindowToken(), 0);
		//set the return data
		Intent returnIntent = new Intent();
		// The timeout extra lets the caller tell this close apart from the user's cancel, which
		// sets RESULT_CANCELED with no data.
		returnIntent.putExtra("timeout", true);
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	private boolean checkPrice() {
		boolean returned = true;
		if (priceString.isEmpty()) {
			returned = false;
		} else {
			//check that it is greater than 0
			String tempPrice = priceString.replace(",",".");
			if (Float.parseFloat(tempPrice) <= 0) {
				returned = false;
			} else {
				// Rounds to two decimals and drops the dot to get hundredths: "12,5" becomes 12.5,
				// then "12.50", then 1250; "12." becomes "12.00", then 1200.
				PRICE = Integer.valueOf(new BigDecimal(Float.parseFloat(tempPrice)).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ""));
			}
		}
		
		return returned;
	}

	private void callUpdateRidePayment() {
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The same method serves both send and cancel, so the spinner message depends on PRICE.
		if (PRICE == 0) {
			_progressDialog.setMessage(getString(R.string.payment_progress_cancelling));
		} else {
			_progressDialog.setMessage(getString(R.string.payment_progress_sending));
		}
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		classUpdateRidePayment = new ClassUpdateRidePayment(this);
		// The task is given this activity, which implements ClassAsyncTaskListener.
		classUpdateRidePayment.execute("");
	}

	// Send the price entered to webservice
	public void sendPrice(View button) {
		// On invalid input an error dialog is shown and no request is sent.
		if (checkPrice()) {
			setResult(RESULT_OK);
			callUpdateRidePayment();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.payment_label_error);
			builder.setMessage(R.string.payment_error_invalid_price);
		
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onTaskComplete(JSONObject json_result) {
	}
}
