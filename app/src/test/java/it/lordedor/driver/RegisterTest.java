/*
 * Drives the driver registration screens under Robolectric against the stub server. fill() builds
 * a new form in reg and sets every field through type(), pick() and birthDate(), and submit() taps
 * save. register() adds the conditions tick and returns the intent the form starts.
 * smsCodeConfirmsTheDriver() builds the confirmation screen from that intent and types the code
 * read from the server console. Server failures come from pointing either activity's static URL
 * field at downUrl(), and every dialog, toast or started screen is awaited with the inherited
 * helpers.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Register, read the conditions, confirm the mobile number; the form's checks. */
public class RegisterTest extends ScreenTest {

	/**
	 * The form under test. fill() and the tests that build an empty form replace it, and every
	 * helper acts on whichever form it holds.
	 */
	ActivityFormRegister reg;

	void type(int id, String value) {
		((EditText) reg.findViewById(id)).setText(value);
	}

	/** Opens a picker through its label (or itself) and ticks the given items of its dialog. */
	void pick(int id, int... items) {
		reg.findViewById(id).performClick();
		// The picker's click must open its dialog at once, since the latest alert dialog is taken
		// as its own.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items) shadowOf(d).clickOnItem(i);
		// A list that closed itself on the tap is left as it is; one still open is confirmed with
		// its positive button.
		if (d.isShowing()) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void birthDate(int year, int month, int day) {
		reg.findViewById(R.id.lblRegisterBirthDate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month counts from 0 as in Calendar: (1980, 4, 15) is 15 May 1980, which the form shows
		// as 15/05/1980.
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new register form filled as a driver would, conditions not yet ticked. */
	void fill(String email, String firstName, String phone) {
		reg = Robolectric.buildActivity(ActivityFormRegister.class).setup().get();
		type(R.id.txtRegisterLicense, "TX-4411");
		type(R.id.txtRegisterFirstName, firstName);
		type(R.id.txtRegisterLastName, "Bianchi");
		type(R.id.txtRegisterEmail, email);
		type(R.id.txtRegisterPassword, "segreta1");
		type(R.id.txtRegisterPasswordConfirm, "segreta1");
		birthDate(1980, 4, 15);
		pick(R.id.lblRegisterCountry, 0);
		type(R.id.txtRegisterPhone, phone);
		pick(R.id.lblRegisterGender, 1);
		pick(R.id.lblRegisterLanguages, 0, 2);
		type(R.id.txtRegisterPlate, "AB123CD");
		pick(R.id.lblRegisterTaxiSeats, 3);
		pick(R.id.lblRegisterTaxiMake, 4);
		pick(R.id.lblRegisterTaxiModel, 0);
		pick(R.id.lblRegisterTaxiPayments, 0, 2);
		reg.findViewById(R.id.btnRegisterTaxiWifi).performClick();
	}

	void submit() {
		reg.findViewById(R.id.btnRegisterSaveBig).performClick();
	}

	/** Registers a driver through the form; returns the intent of the SMS confirmation screen. */
	Intent register(String email) {
		fill(email, "Anna", "3331234567");
		((CheckBox) reg.findViewById(R.id.chkRegisterConditions)).setChecked(true);
		submit();
		return next(reg);
	}

	@Test
	public void registerSendsTheFormAndOpensTheSmsConfirmation() {
		Intent confirm = register("anna@example.com");
		assertEquals(ActivityFormRegisterConfirm.class.getName(), confirm.getComponent().getClassName());
		assertEquals("15/05/1980", ((EditText) reg.findViewById(R.id.txtRegisterBirthDate)).getText().toString());
		assertTrue(reg.isFinishing());
		// getIntExtra gives 0 when the form passed no id.
		String id = String.valueOf(confirm.getIntExtra("id", 0));
		// The server console lists the new driver by id and e-mail, indented by two spaces, as
		// waiting for confirmation, and its SMS code is all digits.
		assertTrue(console("show").contains("\n  " + id + " anna@example.com da confermare"));
		assertTrue(console("sms anna@example.com").matches("[0-9]+"));
	}

	@Test
	public void conditionsShowTheServersPage() throws Exception {
		reg = Robolectric.buildActivity(ActivityFormRegister.class).setup().get();
		reg.findViewById(R.id.txtRegisterConditions).performClick();
		Intent intent = shadowOf(reg).getNextStartedActivity();
		assertEquals(ActivityFormConditions.class.getName(), intent.getComponent().getClassName());
		ActivityFormConditions conditions = Robolectric.buildActivity(ActivityFormConditions.class, intent).setup().get();
		String url = shadowOf((WebView) conditions.findViewById(R.id.webConditions)).getLastLoadedUrl();
		assertEquals(text(R.string.app_conditions_url), url);
		// The page is fetched here over the network, so this test needs it reachable, with status
		// 200 and a body of at least one byte.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(in.read() >= 0);
		}
		conditions.findViewById(R.id.btnConditionsCancel).performClick();
		assertTrue(conditions.isFinishing());
	}

	@Test
	public void smsCodeConfirmsTheDriver() throws Exception {
		Intent intent = register("bruno@example.com");
		typeLogin("bruno@example.com", "segreta1");
		// Before the SMS code, the account is refused at login with the disabled-taxi message.
		waitDialog(text(R.string.login_error_taxi_disabled));

		ActivityFormRegisterConfirm confirm = Robolectric.buildActivity(ActivityFormRegisterConfirm.class, intent).setup().get();
		EditText code = confirm.findViewById(R.id.txtRegisterConfirmCode);
		// An empty code stops at the field's error.
		confirm.findViewById(R.id.btnRegisterConfirmSend).performClick();
		assertEquals(text(R.string.form_error_field_required), code.getError().toString());
		// with the server down the progress closes and the error shows
		String url = ActivityFormRegisterConfirm.URL;
		ActivityFormRegisterConfirm.URL = downUrl();
		code.setText("12345");
		confirm.findViewById(R.id.btnRegisterConfirmSend).performClick();
		waitUntil("errore del server", () -> text(R.string.server_error_1).equals(latestToast()));
		assertFalse(ActivityFormRegisterConfirm.progressdialog.isShowing());
		ActivityFormRegisterConfirm.URL = url;
		code.setText(console("sms bruno@example.com"));
		confirm.findViewById(R.id.btnRegisterConfirmSend).performClick();
		waitDialog(text(R.string.register_confirm_dialog));
		clickOk();
		assertTrue(confirm.isFinishing());

		assertEquals(ActivityMain.class.getName(), next(typeLogin("bruno@example.com", "segreta1")).getComponent().getClassName());
	}

	@Test
	public void formChecksStopTheRegistration() {
		reg = Robolectric.buildActivity(ActivityFormRegister.class).setup().get();
		// An empty form is refused with one dialog that lists each missing field's label on its
		// own line.
		submit();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String listed = shadowOf(d).getMessage().toString();
		assertEquals(text(R.string.register_mandatory_title), shadowOf(d).getTitle().toString());
		for (int label : new int[] { R.string.register_label_license, R.string.register_label_password_confirm,
				R.string.register_label_birth_date, R.string.register_label_country, R.string.register_label_languages,
				R.string.register_label_taxi_plate, R.string.register_label_taxi_model, R.string.register_label_taxi_payments }) {
			assertTrue(listed, listed.contains(text(label) + "\n"));
		}
		assertFalse(listed, listed.contains(text(R.string.register_label_taxi_wifi)));

		// fill() leaves the conditions unticked, so each check below must stop the form before the
		// conditions check. The conditions message shows only once all the other checks are met.
		fill("carla@example.com", "Carla", "3331234567");
		type(R.id.txtRegisterPasswordConfirm, "segreta2");
		submit();
		waitDialog(text(R.string.register_password_message));

		type(R.id.txtRegisterPasswordConfirm, "segreta1");
		Calendar c = Calendar.getInstance();
		// Born exactly 17 years ago today, which is under the 18 years the form requires.
		birthDate(c.get(Calendar.YEAR) - 17, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		submit();
		waitDialog("Devi avere almeno 18 anni per avere la patente!");

		// A date with dashes, instead of the dd/MM/yyyy the picker writes, gives the generic
		// verification error.
		type(R.id.txtRegisterBirthDate, "15-05-1980");
		submit();
		waitDialog("Errore durante la verifica dei dati inseriti!");
		assertFalse(ActivityFormRegister.progressdialog.isShowing());

		birthDate(1980, 4, 15);
		submit();
		waitDialog(text(R.string.register_conditions_message));
		// Nothing above registered carla on the server.
		assertTrue(console("show").indexOf("carla@") < 0);
	}

	@Test
	public void serverErrorsShowTheirMessages() throws Exception {
		// Registers dario beforehand, so the first row repeats an e-mail already in use.
		console("driver dario@example.com segreta1");
		// Each row gives an e-mail, a first name, a phone and the name of the expected error's
		// string. The rows test a taken e-mail, a two-digit phone and a first name of spaces only.
		for (String[] c : new String[][] { { "dario@example.com", "Dario", "3331234567", "register_error_6" },
				{ "elena@example.com", "Elena", "12", "register_error_4" },
				{ "fabio@example.com", "  ", "3331234567", "register_error_13" } }) {
			fill(c[0], c[1], c[2]);
			((CheckBox) reg.findViewById(R.id.chkRegisterConditions)).setChecked(true);
			submit();
			waitDialog(text(reg.getResources().getIdentifier(c[3], "string", reg.getPackageName())));
		}
		// with the server down the progress closes and the error shows
		fill("gino@example.com", "Gino", "3331234567");
		((CheckBox) reg.findViewById(R.id.chkRegisterConditions)).setChecked(true);
		// Points the form at an address where nothing listens, so its request fails.
		ActivityFormRegister.URL = downUrl();
		submit();
		waitDialog("Errore durante la verifica dei dati inseriti!");
		assertFalse(ActivityFormRegister.progressdialog.isShowing());
	}
}
