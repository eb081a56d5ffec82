/*
 * Shared helpers for the screen tests, built on StubServerTest's waitUntil(). next() waits for the
 * activity an activity starts, and waitDialog() waits for the latest alert dialog to show a given
 * message. clickOk() confirms that dialog, and typeLogin() fills and submits a new login screen.
 * Each waiting helper keeps running the main looper, so answers posted to it arrive while the test
 * waits.
 */
package it.lordedor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the screen tests: texts, started activities, dialogs, the login form. */
public abstract class ScreenTest extends StubServerTest {

	/** Toasts carry the app's name while ActivityMain (a test before) is in the background. */
	@Before
	public void appInForeground() {
		ActivityMain.isAppInBackground = false;
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The next activity a started, waiting for it. */
	protected Intent next(Activity a) {
		// A one-slot array carries the intent out of the lambda, which can only read effectively
		// final locals.
		Intent[] got = new Intent[1];
		waitUntil("nessuna activity avviata da " + a.getClass().getSimpleName(),
				() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		return got[0];
	}

	protected void waitDialog(String message) {
		waitUntil("nessun dialogo \"" + message + "\"", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			CharSequence m = d == null ? null : shadowOf(d).getMessage();
			// Holds only when the latest dialog is still showing and its message equals the text
			// exactly; a dialog with no message never matches.
			return m != null && d.isShowing() && message.equals(m.toString());
		});
	}

	/** Taps the positive button of the latest dialog. */
	protected void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types e-mail and password into a new login screen and taps the login button. */
	protected ActivityFormLogin typeLogin(String email, String password) {
		ActivityFormLogin login = Robolectric.buildActivity(ActivityFormLogin.class).setup().get();
		((EditText) login.findViewById(R.id.txtLoginUser)).setText(email);
		((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
		return login;
	}

}
