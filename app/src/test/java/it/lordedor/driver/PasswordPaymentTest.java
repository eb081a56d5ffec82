/*
 * Tests the forgotten-password form and ActivityDigitalPayment directly, without ActivityMain. The
 * reset runs from the login screen to a mailed password that then logs in. The payment screen is
 * built with the session and ride id that ActivityMain would pass. paymentScreen prepares a ride
 * through the console and keeps its id in ride, which rideLine uses to find that ride's console
 * line. Timeouts use a local socket that accepts but never answers, while the main looper is
 * advanced past the screen's timerTimeout.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reset a forgotten password, the digital payment of a ride. */
public class PasswordPaymentTest extends ScreenTest {

	@After
	public void noPaymentScreen() {
		// activityDigitalPayment is a static field of ActivityMain, cleared after each test so
		// that no payment screen stays referenced by the next one.
		ActivityMain.activityDigitalPayment = null;
	}

	@Test
	public void passwordResetMailsANewPassword() throws Exception {
		console("driver gino@example.com vecchia1");
		ActivityFormLogin login = Robolectric.buildActivity(ActivityFormLogin.class).setup().get();
		login.findViewById(R.id.btnLoginPassword).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityFormPasswordReset.class.getName(), intent.getComponent().getClassName());
		ActivityFormPasswordReset reset = Robolectric.buildActivity(ActivityFormPasswordReset.class, intent).setup().get();
		EditText email = reset.findViewById(R.id.txtPasswordRequestEmail);
		reset.findViewById(R.id.btnPasswordRequestSend).performClick();
		assertEquals(text(R.string.form_error_field_required), email.getError().toString());

		// An address without an account reaches the server and gets the reset error dialog.
		email.setText("nessuno@example.com");
		reset.findViewById(R.id.btnPasswordRequestSend).performClick();
		waitDialog(text(R.string.password_reset_error_message));

		// with the server down the progress closes and the error shows
		String url = ActivityFormPasswordReset.URL;
		// The form's URL is static and swapped for downUrl(). The failure must show server_error_1
		// and close the progress dialog, and the original URL is put back for the steps and tests
		// that follow.
		ActivityFormPasswordReset.URL = downUrl();
		reset.findViewById(R.id.btnPasswordRequestSend).performClick();
		waitUntil("errore del server", () -> text(R.string.server_error_1).equals(latestToast()));
		assertFalse(ActivityFormPasswordReset.progressdialog.isShowing());
		ActivityFormPasswordReset.URL = url;

		email.setText("gino@example.com");
		reset.findViewById(R.id.btnPasswordRequestSend).performClick();
		waitDialog(text(R.string.password_reset_label_ok));
		clickOk();
		assertTrue(reset.isFinishing());
		// The console returns the password mailed to the address, and that password must log in.
		String mailed = console("mail gino@example.com");
		assertEquals(ActivityMain.class.getName(), next(typeLogin("gino@example.com", mailed)).getComponent().getClassName());
	}

	String ride;

	/** The console's line of the last ride. */
	String rideLine() {
		for (String line : console("show").split("\n")) {
			// Ride lines in the show output are indented by two spaces, so the match needs that
			// prefix followed by the id and stato.
			if (line.startsWith("  " + ride + " stato")) return line;
		}
		return "";
	}

	/** A ride of the driver whose client asks to pay by app, and its payment screen as the poll opens it. */
	ActivityDigitalPayment paymentScreen(String email) {
		console("driver " + email + " segreta1");
		String session = console("login " + email);
		// Creates the ride and remembers its id for rideLine. The take and payment commands then
		// give it to this driver and mark that the client pays by app.
		ride = console("request 45.4642 9.19 Piazza del Duomo, Milano");
		console("take " + ride + " " + email);
		console("payment " + ride + " 1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDigitalPayment.class)
				.putExtra("session", session).putExtra("id_corsa", ride);
		return Robolectric.buildActivity(ActivityDigitalPayment.class, intent).setup().get();
	}

	@Test
	public void digitalPaymentSendsTheFareOrCancelsIt() {
		ActivityDigitalPayment pay = paymentScreen("ugo@example.com");
		EditText price = pay.findViewById(R.id.txtPricePayment);
		price.setText("0");
		pay.findViewById(R.id.btnPriceSubmit).performClick();
		waitDialog(text(R.string.payment_error_invalid_price));
		// The field filters its input: a third decimal digit and a second comma are refused, so
		// both 12,555 and 12,,5 leave 12,5 in place.
		price.setText("12,5");
		price.setText("12,555");
		assertEquals("12,5", price.getText().toString());
		price.setText("12,,5");
		assertEquals("12,5", price.getText().toString());
		pay.findViewById(R.id.btnPriceSubmit).performClick();
		waitUntil("importo non inviato", () -> pay.isFinishing());
		// The comma amount 12,5 reaches the server as 12.50 with two decimals, and the ride's
		// payment moves to 2.
		assertTrue(rideLine(), rideLine().endsWith("pagamento 2 importo 12.50"));

		ActivityDigitalPayment cancel = paymentScreen("vito@example.com");
		// The left navigation button asks for confirmation. After OK, the screen ends with
		// RESULT_CANCELED and the ride shows payment 5.
		cancel.findViewById(R.id.btnNavigationLeft).performClick();
		clickOk();
		waitUntil("pagamento non annullato", () -> cancel.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(rideLine(), rideLine().endsWith("pagamento 5"));
	}

	@Test
	public void paymentWithoutReplyEndsInTimeout() throws Exception {
		ActivityDigitalPayment pay = paymentScreen("eva@example.com");
		// The socket listens on a free loopback port with a backlog of 1 and never writes a reply.
		// The 20 s accept timeout throws if the screen never connects, so the test fails instead
		// of hanging.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(20000);
			ActivityDigitalPayment.URL = "http://localhost:" + silent.getLocalPort();
			((EditText) pay.findViewById(R.id.txtPricePayment)).setText("8");
			pay.findViewById(R.id.btnPriceSubmit).performClick();
			// Holding the accepted connection open keeps the request pending while the looper runs
			// past timerTimeout. The screen must then show server_error_1, close its progress
			// dialog and stay open.
			try (Socket held = silent.accept()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ActivityDigitalPayment.timerTimeout + 1));
				assertEquals(text(R.string.server_error_1), latestToast());
				assertFalse(ActivityDigitalPayment._progressDialog.isShowing());
				assertFalse(pay.isFinishing());
			}
		}
	}
}
