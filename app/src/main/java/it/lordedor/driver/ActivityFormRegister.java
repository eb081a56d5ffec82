/*
 * Driver sign-up screen: onCreate binds the form views, fills the selection spinners from string
 * arrays, wires the birth-date picker and toolbar, and both save buttons call doRegister.
 * doRegister runs the form check on the personal and taxi panels, then, for a real server, checks
 * password match, age and accepted conditions, fills placeholders in a JSON template resource and
 * posts it through ClassHttpClient. The reply reaches onTaskComplete, which reads the header code
 * and opens the phone-confirmation screen or shows an error. In fake-server mode the checks and
 * filling are skipped and a canned success reply goes straight to onTaskComplete. State sits in
 * static fields set in onCreate.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityFormRegister extends Activity implements ClassAsyncTaskListener, ClassMultiSpinner.MultiSpinnerListener,
	View.OnTouchListener
{
	// Variabili generali.
	protected static String TAG;
	/**
	 * Helper shared by every method for logging, dialogs, form checks and connectivity; it is
	 * created in onCreate, so no handler may run before onCreate.
	 */
	protected static ClassFunctions runFunction;
	/**
	 * Result of the last connectivity check in doRegister; it is only set when the fake server is
	 * off.
	 */
	protected static boolean blnNETWORK;
	/**
	 * Saving dialog opened by doRegister; its validation failures and its exception handlers close
	 * it, and onTaskComplete closes it once the reply code has been parsed.
	 */
	protected static ProgressDialog progressdialog;
	/**
	 * Server endpoint read from resources and passed to ClassHttpClient.execute together with the
	 * request body.
	 */
	protected static String URL;
	/**
	 * Request body: it starts as the template resource and is rebuilt by each placeholder
	 * replacement in doRegister.
	 */
	protected static String JSON;
	protected static String WAIT;
	protected static String MANDATORY;
	/**
	 * Inner container whose touches reach onTouch, which compares the touched view against it.
	 */
	protected static RelativeLayout layout;
	protected static InputMethodManager imm;
	/**
	 * Singular spinner prompt, also reused by onItemSelected when it refills the model spinner.
	 */
	protected static String sVALUE;
	/**
	 * Plural spinner prompt, given to the two multi-choice spinners.
	 */
	protected static String sVALUES;
	
	// Variabili per la gestione del fake server.
	protected static boolean FAKE_SERVER;
	
	// Variabile per tenere traccia dell'output in formato JSON del server.
	protected static JSONObject jsonHttpRegister;
	
	// Variabili per la decodifica del JSON ricevuto dal server.
	protected static ClassJsonDecode JSON_MAP;
	
	// Variabili per la gestione della toolbar con l'aggiunta dei pulsanti.
	protected static ToggleButton btnLEFT;
	protected static ToggleButton btnRIGHT;
	/**
	 * Large save button in the form body; unlike btnRIGHT it is not a toggle, so there is no
	 * checked state to reset.
	 */
	protected static Button btnSAVE;
	
	// Variabili per la gestione dei vari pannelli e paginazione.
	protected static ViewGroup layoutPersonalData;
	/**
	 * Both panels are handed to doFormCheck, each with its own result map.
	 */
	protected static ViewGroup layoutTaxiData;
	
	// Variabili per la gestione della selezione nei form.
	protected static TextView lblCOUNTRY;
	protected static ClassMultiSpinner cmbCOUNTRY;
	protected static TextView lblGENDER;
	protected static ClassMultiSpinner cmbGENDER;
	protected static TextView lblLANGUAGES;
	protected static ClassMultiSpinner cmbLANGUAGES;
	protected static TextView lblBIRTH_DATE;
	protected static EditText etBIRTH_DATE;
	protected static TextView lblPAYMENTS;
	protected static ClassMultiSpinner cmbPAYMENTS;
	protected static TextView lblSEATS;
	protected static ClassMultiSpinner cmbSEATS;
	protected static TextView lblMAKE;
	protected static ClassMultiSpinner cmbMAKE;
	protected static TextView lblMODEL;
	/**
	 * The model spinner starts unclickable and empty; onItemSelected fills it and enables it once
	 * a make is chosen.
	 */
	protected static ClassMultiSpinner cmbMODEL;
	protected static EditText etLICENSE;
	/**
	 * Tapping this text opens the terms screen; acceptance itself is read from a separate checkbox
	 * in doRegister.
	 */
	protected static TextView txtCONDITIONS;

	// Variabili per la gestione della data di nascita.
	private int pYear;
	/**
	 * Zero-based like Calendar.MONTH, so January is 0; updateDisplay adds one when writing it out.
	 */
	private int pMonth;
	private int pDay;
	
	/**
	 * Id passed to showDialog by the birth-date field and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;

	/**
	 * All setup after the first log runs in one try block, so a view that fails to bind logs the
	 * exception and skips every binding after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Default activity layout.
		setContentView(R.layout.activity_register);
		
		// Log configuration.
		TAG = getString(R.string.app_name) + " - " + this.getLocalClassName();
		
		// Instantiate global functions.
		runFunction = new ClassFunctions(this);
		
		runFunction.logDebug(TAG, "onCreate - START", null);
		
		try
		{
			// SERVER URL.
			URL = getString(R.string.app_server_url);
			
			// MANDATORY FIELD MESSAGE.
			MANDATORY = getString(R.string.form_error_field_required);
			
			// WAITING MESSAGE.
			WAIT = getString(R.string.login_progress_signing_in);
			
			// Using fake server instead of real one.
			FAKE_SERVER = getResources().getBoolean(R.bool.app_fake_server);
			
			// Default activity container.
			layout = (RelativeLayout) findViewById(R.id.layoutRegisterInner);
			// Touches on the background now go to onTouch, which hides the soft keyboard.
			layout.setOnTouchListener(this);
			
			// Obtain the context for input methods management.
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    
			// Recupero dei riferimenti agli oggetti della ToolBar.
			btnLEFT = (ToggleButton) findViewById(R.id.btnNavigationLeft);
			btnRIGHT = (ToggleButton) findViewById(R.id.btnNavigationRight);
			btnSAVE = (Button) findViewById(R.id.btnRegisterSaveBig);
			
			// Recupero dei riferimenti agli oggetti per la gestione dei pannelli con paginazione.
			layoutPersonalData = (TableLayout) findViewById(R.id.tblLayoutPersonalData);
			layoutTaxiData = (TableLayout) findViewById(R.id.tblLayoutTaxiData);
			
			// Recupero degli oggetti per la gestione della selezione nei form.
			cmbCOUNTRY = (ClassMultiSpinner) findViewById(R.id.cmbRegisterCountry);
			cmbGENDER = (ClassMultiSpinner) findViewById(R.id.cmbRegisterGender);
			cmbLANGUAGES = (ClassMultiSpinner) findViewById(R.id.cmbRegisterLanguages);
			cmbSEATS = (ClassMultiSpinner) findViewById(R.id.cmbRegisterSeats);
			cmbMAKE = (ClassMultiSpinner) findViewById(R.id.cmbRegisterTaxiMake);
			cmbMODEL = (ClassMultiSpinner) findViewById(R.id.cmbRegisterTaxiModel);
			cmbPAYMENTS = (ClassMultiSpinner) findViewById(R.id.cmbRegisterTaxiPayments);
			lblCOUNTRY = (TextView) findViewById(R.id.lblRegisterCountry);
			// Tapping a label opens its spinner as if the spinner itself were tapped; each label
			// below repeats this pattern.
			lblCOUNTRY.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbCOUNTRY.performClick();
				}
				
			});
			lblGENDER = (TextView) findViewById(R.id.lblRegisterGender);
			lblGENDER.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbGENDER.performClick();
				}
				
			});
			lblLANGUAGES = (TextView) findViewById(R.id.lblRegisterLanguages);
			lblLANGUAGES.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbLANGUAGES.performClick();
				}
				
			});
			lblSEATS = (TextView) findViewById(R.id.lblRegisterTaxiSeats);
			lblSEATS.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbSEATS.performClick();
				}
				
			});
			lblMAKE = (TextView) findViewById(R.id.lblRegisterTaxiMake);
			lblMAKE.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbMAKE.performClick();
				}
				
			});
			lblMODEL = (TextView) findViewById(R.id.lblRegisterTaxiModel);
			lblMODEL.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbMODEL.performClick();
				}
				
			});
			lblPAYMENTS = (TextView) findViewById(R.id.lblRegisterTaxiPayments);
			lblPAYMENTS.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cmbPAYMENTS.performClick();
				}
				
			});
			etBIRTH_DATE = (EditText) findViewById(R.id.txtRegisterBirthDate);
			lblBIRTH_DATE = (TextView) findViewById(R.id.lblRegisterBirthDate);
			// The birth-date label forwards to the date field's click, which opens the date picker
			// through showDialog.
			lblBIRTH_DATE.setOnClickListener(new TextView.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					etBIRTH_DATE.performClick();
				}
				
			});
			etLICENSE = (EditText) findViewById(R.id.txtRegisterLicense);
			txtCONDITIONS = (TextView) findViewById(R.id.txtRegisterConditions);
			
			// Configurazione delle componenti di selezione multipla (Spinner).
			String[] arLIST;
			
			List<String> arrayLIST;
			
			// The prompt template's @VALUES marker is replaced by the quantity string for 1 or for
			// 2, giving a singular prompt for single-choice spinners and a plural one for
			// multi-choice ones.
			sVALUE = getResources().getString(R.string.register_spinner_prompt).replace("@VALUES", getResources().getQuantityString(R.plurals.values, 1));
			sVALUES = getResources().getString(R.string.register_spinner_prompt).replace("@VALUES", getResources().getQuantityString(R.plurals.values, 2));
			
			arLIST = getResources().getStringArray(R.array.register_phone_country_labels);
			arrayLIST = Arrays.asList(arLIST);
			// Combos passed true get the singular prompt and doRegister reads them through clicked
			// or index; languages and payments pass false with the plural prompt and are read
			// through their selected arrays. The caller string is what onItemSelected compares,
			// ignoring case, with cmbmake.
			cmbCOUNTRY.setItems(arrayLIST, sVALUE, ActivityFormRegister.this, true, "cmbCOUNTRY", null);
			
			arrayLIST = Arrays.asList(getResources().getStringArray(R.array.register_gender_labels));
			cmbGENDER.setItems(arrayLIST, sVALUE, ActivityFormRegister.this, true, "cmbGENDER", null);
			
			arrayLIST = Arrays.asList(getResources().getStringArray(R.array.register_languages_labels));
			cmbLANGUAGES.setItems(arrayLIST, sVALUES, ActivityFormRegister.this, false, "cmbLANGUAGES", null);
			
			arrayLIST = Arrays.asList(getResources().getStringArray(R.array.register_seats_labels));
			cmbSEATS.setItems(arrayLIST, sVALUE, ActivityFormRegister.this, true, "cmbSEATS", null);
			
			arrayLIST = Arrays.asList(getResources().getStringArray(R.array.register_make_labels));
			cmbMAKE.setItems(arrayLIST, sVALUE, ActivityFormRegister.this, true, "cmbMAKE", null);
			
			arrayLIST = Arrays.asList(getResources().getStringArray(R.array.register_payment_labels));
			cmbPAYMENTS.setItems(arrayLIST, sVALUES, ActivityFormRegister.this, false, "cmbPAYMENTS", null);
			
			// Disabilitazione del spinner MODELLO.
			cmbMODEL.setClickable(false);
			
			// Configurazione del DateTimePicker per la data di nascita.
			// Allineo l'oggetto DateTimePicker alla data corrente.
			final Calendar cal = Calendar.getInstance();
			// The picker's first date comes from these fields, which start at today and are
			// overwritten by every pick.
			pYear = cal.get(Calendar.YEAR);
			pMonth = cal.get(Calendar.MONTH);
			pDay = cal.get(Calendar.DAY_OF_MONTH);
			
			// Apertura del DatePicker al click sulla data di nascita.
			etBIRTH_DATE.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		            // The first showDialog call for this id makes the framework call
		            // onCreateDialog to build the picker.
		            showDialog(DATE_DIALOG_ID);
		        }

		    });
			
			// Imposto l'onclick per la visualizzazione dei termini e condizioni.
			txtCONDITIONS.setOnClickListener(new TextView.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		        	// Apro l'activity dei termini e condizioni.
					Intent intent = new Intent(ActivityFormRegister.this, ActivityFormConditions.class);
					// The terms screen opens on top of this one, so the form keeps its entries
					// when the user comes back.
					ActivityFormRegister.this.startActivity(intent);
					ActivityFormRegister.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		        }

		    });
			
			// Gestione del bottone sinistro.
			String label_left = getString(R.string.form_button_cancel);
			btnLEFT.setVisibility(View.VISIBLE);
			btnLEFT.setText(label_left);
			btnLEFT.setTextOn(label_left);
			btnLEFT.setTextOff(label_left);
			btnLEFT.setBackgroundResource(R.drawable.button_black);
			btnLEFT.setEnabled(true);
			btnLEFT.setClickable(true);
			// A ToggleButton flips its checked state on each click, so it is reset before acting;
			// finish closes the form without sending anything.
			btnLEFT.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		        	btnLEFT.setChecked(false);
		        	ActivityFormRegister.this.finish();
		        }

		    });
			
			// Gestione del bottone destro.
			String label_right = getString(R.string.form_button_save);
			btnRIGHT.setVisibility(View.VISIBLE);
			btnRIGHT.setText(label_right);
			btnRIGHT.setTextOn(label_right);
			btnRIGHT.setTextOff(label_right);
			btnRIGHT.setBackgroundResource(R.drawable.button_green);
			btnRIGHT.setEnabled(true);
			btnRIGHT.setClickable(true);
			btnRIGHT.setOnClickListener(new View.OnClickListener()
			{
				 @Override
			     public void onClick(View v)
			     {
					// Reset for the same reason as the left button, then the shared save path
					// runs.
					btnRIGHT.setChecked(false);
			        doRegister();
			     }
			 });
			
			btnSAVE.setOnClickListener(new View.OnClickListener()
			{
				 @Override
			     public void onClick(View v)
			     {
			        doRegister();
			     }
			 });
			
			// Abilito la tastiera a comparsa.
			etLICENSE = (EditText) findViewById(R.id.txtRegisterLicense);
		    // Asks for the keyboard and moves focus to the licence field so typing can start
		    // there.
		    imm.showSoftInput(etLICENSE, InputMethodManager.SHOW_IMPLICIT);
		    etLICENSE.requestFocus();
			
		}
		catch(NullPointerException e)
		{
			runFunction.logDebug(TAG, "onCreate - NullPointerException - " + e.getClass().getName(), e);	
		}
		catch(Exception e)
		{
			runFunction.logDebug(TAG, "onCreate - Exception - " + e.getClass().getName(), e);	
		}
		
		runFunction.logDebug(TAG, "onCreate - END", null);
	}

	// Gestione della registrazione driver.
	private void doRegister()
	{
		// Order matters: the connectivity check comes before the progress dialog, so an offline
		// tap leaves nothing to close; once the dialog is open, each early return and each catch
		// closes it before showing a message.
		runFunction.logDebug(TAG, "doRegister - START", null);
		
		try
		{
			if(!FAKE_SERVER)
			{
				// Called with true; when it returns false the method returns at once with no
				// dialog open.
				blnNETWORK = runFunction.haveNetworkConnection(true);
				
				if(!blnNETWORK) { return; }
				
			}
			
			// Visualizzazione del messaggio di salvataggio in corso.
			progressdialog = runFunction.showProgressDialog("", getString(R.string.register_saving_message));
			
			// Filled by doFormCheck: after the first pass the keys are read as labels of failing
			// fields, after the second pass the values are read by label.
			Map<String, String> fieldsPersonalData = new HashMap<String, String>();
			Map<String, String> fieldsTaxiData = new HashMap<String, String>();
			
			// **************
			// FORM CHECK START.
			// **************
			// Form check - Personal data fields.
			runFunction.doFormCheck(layoutPersonalData, fieldsPersonalData, false);
				
			// Form check - Taxi data fields.
			runFunction.doFormCheck(layoutTaxiData, fieldsTaxiData, false);
			// **************
			// FORM CHECK END
			// **************
				
			JSON = getResources().getString(R.string.json_driverRegistration);
			
			if(!FAKE_SERVER)
			{
				// Verifica se tutti i campi obbligatori sono stati inseriti.
				// Sono stati inseriti dei valori non corretti e devo notificare all'utente.
				if(fieldsPersonalData.size() > 0 || fieldsTaxiData.size() > 0)
				{
					String sERRORS = "";
					
					for(Iterator<String> iterator = fieldsPersonalData.keySet().iterator(); iterator.hasNext();)
					{
						String key = iterator.next();
						
						sERRORS = sERRORS + key + '\n'; 
					}
					
					for(Iterator<String> iterator = fieldsTaxiData.keySet().iterator(); iterator.hasNext();)
					{
						String key = iterator.next();
						
						sERRORS = sERRORS + key + '\n'; 
					}
					
					// Verifica che la progress bar sia attiva e, nel caso, la chiudo.
					if(progressdialog != null && progressdialog.isShowing())
					{
					    progressdialog.cancel();
					}
					
					// Informo l'utente.
					String sTitle = getString(R.string.register_mandatory_title);
					String sMessage = getString(R.string.register_mandatory_message);
					runFunction.showDialog(sTitle, sMessage + '\n' + '\n' + sERRORS, "OK", "");
					return;
				}
				
				// Verifica se le password inserite corrispondono.
				EditText etPASSWORD_1 = (EditText) findViewById(R.id.txtRegisterPassword);
				EditText etPASSWORD_2 = (EditText) findViewById(R.id.txtRegisterPasswordConfirm);
				// compareTo is exact and case-sensitive; any non-zero result means the two entries
				// differ.
				if(etPASSWORD_1.getText().toString().compareTo(etPASSWORD_2.getText().toString()) != 0)
				{
					// Verifica che la progress bar sia attiva e, nel caso, la chiudo.
					if(progressdialog != null && progressdialog.isShowing())
					{
					    progressdialog.cancel();
					}
					
					// Informo l'utente.
					runFunction.showDialog(getResources().getString(R.string.register_password_title), getResources().getString(R.string.register_password_message), "OK", "");
					
					return;
				}
				
				// Verifica se la persona, da registrare, è maggiorenne.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); 
                Date birth_date = sdf.parse(etBIRTH_DATE.getText().toString());
                int age = runFunction.getAge(birth_date);
				
				// getAge receives the parsed date; any result under 18 stops registration, and the
				// message reuses the password-error title.
				if(age < 18)
				{
					// Verifica che la progress bar sia attiva e, nel caso, la chiudo.
					if(progressdialog != null && progressdialog.isShowing())
					{
					    progressdialog.cancel();
					}
					
					// Informo l'utente.
					runFunction.showDialog(getResources().getString(R.string.register_password_title), "Devi avere almeno 18 anni per avere la patente!", "OK", "");
					
					return;
				}
				
				// Verifica se le condizioni generali sono state accettate.
				CheckBox chkCONDITIONS = (CheckBox)findViewById(R.id.chkRegisterConditions);
				// Only checked after the field, password and age checks have passed, so the user
				// sees one problem at a time.
				if(!chkCONDITIONS.isChecked())
				{
					// Verifica che la progress bar sia attiva e, nel caso, la chiudo.
					if(progressdialog != null && progressdialog.isShowing())
					{
					    progressdialog.cancel();
					}
					
					// Informo l'utente.
					runFunction.showDialog(getResources().getString(R.string.register_conditions_title), getResources().getString(R.string.register_conditions_message), "OK", "");
					
					return;
				}
				
				// Parsing range finali : inizio.
				fieldsPersonalData.clear();
				runFunction.doFormCheck(layoutPersonalData, fieldsPersonalData, true);
				fieldsTaxiData.clear();
				runFunction.doFormCheck(layoutTaxiData, fieldsTaxiData, true);
				// Parsing range finali : fine.
				
				// Sostituisco i segnaposto nel JSON.
				String sINDEX = getResources().getString(R.string.register_label_license);
				String sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				JSON = JSON.replace("@NUMERO_LICENZA", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_first_name);
				sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				JSON = JSON.replace("@NOME", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_last_name);
				sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				JSON = JSON.replace("@COGNOME", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_password);
				sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				JSON = JSON.replace("@PASSWORD", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_email);
				sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				JSON = JSON.replace("@E_MAIL", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_birth_date);
				// Backslashes are stripped from the date text before it is escaped.
				sDUMMY = fieldsPersonalData.get(sINDEX).toString().replace("\\", "");
				JSON = JSON.replace("@DATE_OF_BIRTH", jsonEscape(sDUMMY));
				
				sINDEX = getResources().getString(R.string.register_label_taxi_plate);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				JSON = JSON.replace("@TARGA", jsonEscape(sDUMMY));
				// The colour placeholder always receives a fixed value, not form input.
				JSON = JSON.replace("@COLORE", "Bianco");
				
				sINDEX = getResources().getString(R.string.register_label_taxi_wagon);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				// The taxi option flags are inserted as doFormCheck returned them, without
				// jsonEscape.
				JSON = JSON.replace("@STATION_WAGON", sDUMMY);
				
				sINDEX = getResources().getString(R.string.register_label_taxi_disable);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				JSON = JSON.replace("@TRASPORTO_DISABILI", sDUMMY);
				
				sINDEX = getResources().getString(R.string.register_label_taxi_animals);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				JSON = JSON.replace("@TRASPORTO_ANIMALI", sDUMMY);
				
				sINDEX = getResources().getString(R.string.register_label_taxi_air);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				JSON = JSON.replace("@ARIA_CONDIZIONATA", sDUMMY);
				
				sINDEX = getResources().getString(R.string.register_label_taxi_wifi);
				sDUMMY = fieldsTaxiData.get(sINDEX).toString();
				JSON = JSON.replace("@WIFI", sDUMMY);
					
				// Single-choice spinners contribute their clicked label directly; the model label
				// comes from the make-specific array loaded in onItemSelected.
				JSON = JSON.replace("@NUMERO_POSTI", cmbSEATS.clicked);
				JSON = JSON.replace("@MARCA", cmbMAKE.clicked);
				JSON = JSON.replace("@MODELLO", cmbMODEL.clicked);
				
				String[] arLIST = getResources().getStringArray(R.array.register_phone_country_values);
				sINDEX = getResources().getString(R.string.register_label_phone);
				sDUMMY = fieldsPersonalData.get(sINDEX).toString();
				// Label and value arrays are parallel: the chosen country's index selects the
				// matching value, which is prefixed to the escaped phone number.
				JSON = JSON.replace("@TELEFONO", arLIST[cmbCOUNTRY.index] + jsonEscape(sDUMMY));
				
				arLIST = getResources().getStringArray(R.array.register_gender_values);
				// Same parallel-array rule: the gender index picks the value sent instead of the
				// shown label.
				JSON = JSON.replace("@SESSO", arLIST[cmbGENDER.index]);
				
				arLIST = getResources().getStringArray(R.array.register_languages_values);
				sDUMMY = "";
				// Builds a comma-separated list of quoted values, one for each selected index.
				// Example: values A, B, C with indices 0 and 2 selected give "A","C", plus a
				// trailing comma that is cut next; selected must be at least as long as the values
				// array.
				for(int i = 0; i < arLIST.length; i++)
				{
					if(cmbLANGUAGES.selected[i])
					{
						sDUMMY = sDUMMY + "\"" + arLIST[i] + "\",";
					}
				}
				// With nothing selected the string stays empty, so the cut is skipped and the
				// placeholder becomes empty.
				if(sDUMMY.length() > 1)
				{
					sDUMMY = sDUMMY.substring(0, sDUMMY.length() - 1);
				}
				JSON = JSON.replace("@LINGUE_PARLATE", sDUMMY);
				
				arLIST = getResources().getStringArray(R.array.register_payment_values);
				sDUMMY = "";
				for(int i = 0; i < arLIST.length; i++)
				{
					if(cmbPAYMENTS.selected[i])
					{
						sDUMMY = sDUMMY + "\"" + arLIST[i] + "\",";
					}
				}
				if(sDUMMY.length() > 1)
				{
					sDUMMY = sDUMMY.substring(0, sDUMMY.length() - 1);
				}
				JSON = JSON.replace("@TIPOLOGIA_PAGAMENTO", sDUMMY);
			}
			
			// Instantiates json map.
			JSON_MAP = new ClassJsonDecode(ActivityFormRegister.this);
			
			if(!FAKE_SERVER)
			{
				// Invio della richiesta di registrazione al server.
				ClassHttpClient httpclient = new ClassHttpClient(ActivityFormRegister.this, ActivityFormRegister.this, false);    
				// The request runs through ClassHttpClient with this activity, which implements
				// ClassAsyncTaskListener; the reply is handled in onTaskComplete.
				httpclient.execute(URL, JSON, "");
			}
			else
			{
				runFunction.logDebug(TAG, "FAKE doRegister - JSON OUT = " + JSON, null);
				
				// Canned reply with header code 1 and content id 999, so the fake path follows the
				// success branch and opens the confirmation screen with id 999.
				String dummy = "{\"content\":{\"id\":\"999\"},\"header\":{\"type\":\"driverRegistration\",\"session\":null,\"code\":1}}";
				
				jsonHttpRegister = new JSONObject(dummy);	
				
				runFunction.logDebug(TAG, "FAKE doRegister - JSON IN = " + jsonHttpRegister.toString(), null);
				
				// doRegister is called from a click handler on the UI thread, where runOnUiThread
				// runs the action immediately, so onTaskComplete finishes before doRegister logs
				// its end.
				runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {	
				    	ActivityFormRegister.this.onTaskComplete(jsonHttpRegister);
				    }
				    
				});
			}
		}
		catch(NullPointerException e)
		{
			// Like the generic handler, this one closes the progress dialog and tells the user.
			runFunction.logDebug(TAG, "doRegister - NullPointerException - " + e.getClass().getName(), e);	
			runFunction.closeProgressDialog(TAG, "doRegister", progressdialog);
			runFunction.showDialog("ERRORE", "Errore durante la verifica dei dati inseriti!", "OK", "");
		}
		catch(Exception e)
		{
			runFunction.logDebug(TAG, "doRegister - Exception - " + e.getClass().getName(), e);
			runFunction.closeProgressDialog(TAG, "doRegister", progressdialog);
			runFunction.showDialog("ERRORE", "Errore durante la verifica dei dati inseriti!", "OK", "");
		}
		
		runFunction.logDebug(TAG, "doRegister - END", null);
	}

	@Override
	public void onTaskComplete(JSONObject json_result)
	{
		// Reached with a network reply or the canned one; both go through getServerResponse before
		// the code is read.
		runFunction.logDebug(TAG, "onTaskComplete - START", null);
		
		try
		{
			// Output from Http Client activity
			jsonHttpRegister = json_result;
			
			// The decoded header and content maps supply the code, the id and the error text used
			// below.
			JSON_MAP = runFunction.getServerResponse(TAG, "", jsonHttpRegister);
			
			// Variabili locali per la gestione della risposta dal server.
			Integer CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
			
			// Chiusura della barra di stato, se attiva.
			if(progressdialog != null && progressdialog.isShowing())
			{
			    progressdialog.cancel();
			}
			
			// Code 1 is success: the content id goes as an int extra named id to the confirmation
			// screen, and this form finishes so going back does not return to it.
			if(CODE == 1)
			{	
				runFunction.logDebug(TAG, "doRegister - OK", null);
				
				int ID = Integer.parseInt(JSON_MAP.mapCONTENT.get("id"));
				
				// Visualizzo l'activity per la validazione del numero di cellulare.
				Intent intent = new Intent(this, ActivityFormRegisterConfirm.class);
				intent.putExtra("id", ID);
				this.startActivity(intent);
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				// Finish this activity.
				finish();
			}
			else
			{
				// Codes -4, -5, -6 and -13 show dedicated string messages, -3 hands over to
				// onSessionExpired, and any other code shows its number with the header's
				// code_error text.
				switch(CODE)
				{
					case(-3):
						// Session expired.
						runFunction.onSessionExpired();
						break;
						
					case(-4):
						String ERROR = "BAD PHONE NUMBER";
						runFunction.logDebug(TAG, "doRegister - JSON ERROR " + CODE.toString() + " - " + ERROR, null);
						
						runFunction.showDialog(getString(R.string.form_error_text), getString(R.string.register_error_4), "OK", "");
						break;
						
					case(-5):
						ERROR = "GENERIC ERROR SENDING THE SMS";
						runFunction.logDebug(TAG, "doRegister - JSON ERROR " + CODE.toString() + " - " + ERROR, null);
						
						runFunction.showDialog(getString(R.string.form_error_text), getString(R.string.register_error_5), "OK", "");
						break;
						
					case(-6):
						ERROR = "E-MAIL IN USE BY ANOTHER TAXI DRIVER";
						runFunction.logDebug(TAG, "doRegister - JSON ERROR " + CODE.toString() + " - " + ERROR, null);
						
						runFunction.showDialog(getString(R.string.form_error_text), getString(R.string.register_error_6), "OK", "");
						break;
						
					case(-13):
						ERROR = "MISSING MANDATORY INPUT";
						runFunction.logDebug(TAG, "doRegister - JSON ERROR " + CODE.toString() + " - " + ERROR, null);
						
						runFunction.showDialog(getString(R.string.form_error_text), getString(R.string.register_error_13), "OK", "");
						break;	
						
					default:
						runFunction.logDebug(TAG, "doRegister - JSON ERROR " + CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
						
						runFunction.showDialog(getString(R.string.form_error_text), CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
						break;
				}
			}
		}
		catch(NullPointerException e)
		{
			runFunction.logDebug(TAG, "doSAVE - NullPointerException - " + e.getClass().getName(), e);
		}
		catch(Exception e)
		{
			// A reply without a numeric code, as after a failed request, ends here too.
			runFunction.logDebug(TAG, "doSAVE - Exception - " + e.getClass().getName(), e);
			runFunction.closeProgressDialog(TAG, "onTaskComplete", progressdialog);
			runFunction.showDialog("ERRORE", "Errore durante la verifica dei dati inseriti!", "OK", "");
		}
		
		runFunction.logDebug(TAG, "onTaskComplete - END", null);
	}

	// Codifica di un valore per l'inserimento in una stringa JSON.
	static String jsonEscape(String value)
	{
		// JSONObject.quote returns the value wrapped in double quotes with special characters
		// escaped, and the substring drops those two outer quotes. Example: a"b comes back from
		// quote as "a\"b" and leaves here as a\"b, text that fits between existing quotes.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	// Aggiornamento del campo data di nascita con la data scelta nel DatePicker.
	private void updateDisplay()
    {
        // Day and month are padded to two digits to match the dd/MM/yyyy parser in doRegister.
        // Because pMonth is zero-based the test is under 9: pMonth 8 prints 09 and pMonth 9 prints
        // 10. Example: day 5 with pMonth 2 gives 05/03/ followed by the year.
        etBIRTH_DATE.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(pDay < 10 ? "0" + String.valueOf(pDay) : pDay).append("/")
                    .append(pMonth < 9 ? "0" + String.valueOf(pMonth + 1) : (pMonth + 1)).append("/")
                    .append(pYear));
    }

	/**
	 * Stores the picked date in the fields used to seed the picker, then rewrites the text field
	 * from them.
	 */
	private DatePickerDialog.OnDateSetListener pDateSetListener =
	        new DatePickerDialog.OnDateSetListener()
	{
	    @Override
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth)
	    {
	        pYear = year;
	        pMonth = monthOfYear;
	        pDay = dayOfMonth;
	        updateDisplay();
	    }
	};

    @Override
    protected Dialog onCreateDialog(int id)
	{    	
		// Only DATE_DIALOG_ID builds a dialog, seeded with the stored date; any other id returns
		// null.
		Dialog dialog = null;
		
		switch(id)
		{
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, pDateSetListener, pYear, pMonth, pDay);
				break;
			default:
				
		}
		
		return dialog;
	}

	// Gestione degli eventi del multiselect (selezione multipla).
	@Override
	public void onItemsSelected(String caller, List<String> items, boolean[] selected)
	{
	}

	// Gestione degli eventi del multiselect (selezione singola).
	@Override
	public void onItemSelected(String caller, String clicked, int index)
	{
		String[] arLIST;
		
		List<String> arrayLIST;
		
		// Controllo se devo impostare il contenuto del cmbModello.
		if(caller.equalsIgnoreCase("cmbmake"))
		{
			// The chosen make becomes a resource name by turning spaces into underscores and
			// lowercasing, so a label Two Words becomes two_words; each make label needs a string
			// array of that name.
			String sMAKE = clicked.replace(" ", "_").toLowerCase();
			
			// getIdentifier looks the name up among string arrays of this package.
			int iRES = getResources().getIdentifier(sMAKE, "array", "it.lordedor.driver");
			arLIST = getResources().getStringArray(iRES);
			arrayLIST = Arrays.asList(arLIST);
			
			// The model spinner is refilled each time a make is chosen and then made clickable.
			cmbMODEL.setItems(arrayLIST, sVALUE, ActivityFormRegister.this, true, "cmbMODEL", null);
			
			// Abilitazione del spinner.
			cmbMODEL.setClickable(true);
		}
		
	}

	@Override
	public void onItemSelectedPaypal(boolean checked, AlertDialog dialog)
	{
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the background container registers this listener; touching it hides the keyboard
		// and returns true to consume the touch.
		if(v == layout)
		{
			// Nascondo la tastiera a comparsa.
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
}
