/*
 * Screen for entering a PayPal e-mail address. The field is prefilled from the "email_paypal"
 * intent extra. On Send the address is saved under the same key in the default SharedPreferences
 * and the screen returns RESULT_OK, while Cancel returns RESULT_CANCELED without saving. Touching
 * the background layout hides the soft keyboard.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

public class EmailPaypalActivity extends Activity implements View.OnTouchListener {
    RelativeLayout layout;
    /**
     * Value passed in by the caller. It stays null when the intent carries no extras.
     */
    String previousMail;
    EditText etEMAIL;
    String MANDATORY;
    InputMethodManager imm;
    ToggleButton btnLEFT;
    ToggleButton btnRIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_paypal);
        layout = (RelativeLayout)findViewById(R.id.emailPaypalLayout);
        layout.setOnTouchListener(this);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // --------------- abbinamento a bottoni barra di soottto sinistra

        // Button LEFT
        String label_left = getString(R.string.form_button_cancel);
        btnLEFT = (ToggleButton)findViewById(R.id.btnNavigationLeft);
        btnLEFT.setVisibility(View.VISIBLE);
        btnLEFT.setText(label_left);
        btnLEFT.setTextOn(label_left);
        btnLEFT.setTextOff(label_left);
        btnLEFT.setBackgroundResource(R.drawable.button_black);
        btnLEFT.setEnabled(true);
        btnLEFT.setClickable(true);
        btnLEFT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ToggleButton flips its checked state on each click, so it is unchecked here to
                // keep the normal look.
                btnLEFT.setChecked(false); //visualizza normale
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // Button RIGHT
        String label_right = getString(R.string.form_button_send);
        btnRIGHT = (ToggleButton)findViewById(R.id.btnNavigationRight);
        btnRIGHT.setVisibility(View.VISIBLE);
        btnRIGHT.setText(label_right);
        btnRIGHT.setTextOn(label_right);
        btnRIGHT.setTextOff(label_right);
        btnRIGHT.setBackgroundResource(R.drawable.button_green);
        btnRIGHT.setEnabled(true);
        btnRIGHT.setClickable(true);
        btnRIGHT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveEmail(v); // Action
            }
        });

        etEMAIL = (EditText)findViewById(R.id.txtPasswordRequestEmail);
        Bundle extras = getIntent().getExtras();
        // Without extras the field starts empty and previousMail stays null.
        if (extras != null) {
            previousMail = extras.getString("email_paypal");
            etEMAIL.setText(previousMail);
        } 

        // apro la tastiera
        imm.showSoftInput(etEMAIL, InputMethodManager.SHOW_IMPLICIT);
        etEMAIL.requestFocus();

        // Loaded once here and reused by saveEmail.
        MANDATORY = getString(R.string.form_error_field_required);
    }

    // chiudo la tastiera
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean hideSoftKeys = false;
        // Only touches on the background layout are consumed by returning true. Touches on other
        // views return false and proceed normally.
        if (v == layout) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            hideSoftKeys = true;
        }
        return hideSoftKeys;
    }

    /** Called when the user clicks the Send button */
    public void saveEmail(View view) {

        // Text is taken as typed and only the empty string is rejected, so a single space passes
        // and is saved.
        String EMAIL = etEMAIL.getText().toString();
        Boolean Error = true;

        if(EMAIL.length() == 0) {
            etEMAIL.setError(MANDATORY);
            // An empty field is refilled with the caller's previous address when there was one,
            // and the activity stays open either way.
            if(previousMail!=null) {
                etEMAIL.setText(previousMail);
            }

        } else {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so the value is stored before the caller receives
            // RESULT_OK.
            PREFS.edit().putString("email_paypal", EMAIL).commit();
            setResult(RESULT_OK);
            finish();
        }
    }

}
