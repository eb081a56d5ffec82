/*
 * Drives ActivityMain under Robolectric after a console login, covering the profile tab, the
 * password change form, logout, an expired session, push messages, retried device registration and
 * the return to the app after a phone call. Each test first calls start() from MainScreenTest,
 * which fills id, session and main. The test then works on ActivityMain's static fields, such as
 * currentView, PREFS and the tab views, and awaits each change with waitUntil. Intents started by
 * the app are read from the application's shadow queue, so tests empty that queue before the
 * action whose intent they check.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Through ActivityMain: profile, password change, logout and expired session, push messages, phone
 * calls.
 */
public class MainProfileTest extends MainScreenTest {

	/**
	 * Waits for both the tab switch and the expected name text, so the later assertions never read
	 * what an earlier opening left in the fields.
	 */
	private void openProfile(String name) {
		main.findViewById(R.id.btnMainProfilo).performClick();
		waitUntil("profilo " + name, () -> "viewProfilo".equals(ActivityMain.currentView)
				&& name.equals(profileText(R.id.txtProfileName).getText().toString()));
	}

	/**
	 * Pops the next intent started anywhere in the application, or null once the queue is empty.
	 * The drain loops call it until null, so a later check sees only what the action under test
	 * started.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void profileLoadsCachesShowsVersionAndMailsTodaysLogs() throws Exception {
		start();
		openProfile("mario Prova");
		// The licence field is the letter L followed by the driver id that the console's driver
		// command returned in start().
		assertEquals("L" + id, profileText(R.id.txtProfileLicense).getText().toString());
		assertEquals(EMAIL, profileText(R.id.txtProfileMail).getText().toString());
		assertEquals("FIAT", profileText(R.id.txtProfileTaxiMake).getText().toString());
		// The profile JSON is cached in preferences under json_profilo. The check looks for the
		// e_mail pair in the raw string instead of parsing it.
		String cached = ActivityMain.PREFS.getString("json_profilo", "");
		assertTrue(cached, cached.contains("\"e_mail\":\"" + EMAIL + "\""));
		// una seconda apertura mostra il profilo salvato nelle preferenze, anche senza "ecologico"
		JSONObject cache = new JSONObject(cached);
		// With nome changed, the expected name becomes Cache Prova instead of mario Prova, and the
		// make becomes Audi instead of FIAT. Seeing both proves the second opening read the cache.
		cache.getJSONObject("content").put("nome", "Cache").put("marca", "Audi").remove("ecologico");
		// commit() writes synchronously, so the edited cache is stored before the tab opens again.
		ActivityMain.PREFS.edit().putString("json_profilo", cache.toString()).commit();
		// Leaving for the map tab first makes the next profile click a fresh opening instead of a
		// no-op on the tab already shown.
		main.findViewById(R.id.btnMainMappa).performClick();
		openProfile("Cache Prova");
		assertEquals("Audi", profileText(R.id.txtProfileTaxiMake).getText().toString());

		// A short tap on the avatar shows a toast of the app name plus a version suffix, while a
		// long tap mails the logs.
		ActivityMain.viewProfilo.findViewById(R.id.ibProfileAvatar).performClick();
		assertEquals(text(R.string.app_name) + " Ver. 1.0", latestToast());

		// file di log: due di oggi e uno vecchio nella cartella Downloads
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// Log names follow lordedor_ plus the date as yyyyMMdd plus a time, so only the two names
		// built from today's date should be attached and the third, older one left out.
		String today = "lordedor_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (String name : new String[] { today + "_080000.txt", today + "_120000.txt", "lordedor_20000101_080000.txt" }) {
			// createNewFile returns false when the file already exists, so a file left over from
			// an earlier run fails the test here instead of being silently reused.
			assertTrue(new File(dir, name).createNewFile());
		}
		// Empties the started-intent queue so that the null check after the first long click sees
		// only what that click started.
		while (nextStarted() != null) { }
		// With LOG_TXT off, the long click must start nothing. With it on, the same click opens a
		// chooser that wraps an ACTION_SEND_MULTIPLE mail.
		ActivityMain.LOG_TXT = false;
		ActivityMain.viewProfilo.findViewById(R.id.ibProfileAvatar).performLongClick();
		assertNull(nextStarted());
		ActivityMain.LOG_TXT = true;
		ActivityMain.viewProfilo.findViewById(R.id.ibProfileAvatar).performLongClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		List<String> sent = new ArrayList<>();
		// Reduces each attached stream URI to a bare file name, so the check does not depend on
		// where the downloads directory lies.
		for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) sent.add(new File(u.getPath()).getName());
		assertEquals(2, sent.size());
		assertTrue(sent.toString(), sent.contains(today + "_080000.txt") && sent.contains(today + "_120000.txt"));
	}

	/**
	 * Fills the old, new and confirm fields and presses save. Every call ends in a dialog, which
	 * the caller dismisses with clickOk before the next attempt.
	 */
	private void changePassword(String old, String nu, String confirm) {
		((EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeOld)).setText(old);
		((EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeNew)).setText(nu);
		((EditText) ActivityMain.viewProfiloPasswordChange.findViewById(R.id.txtPasswordChangeConfirm)).setText(confirm);
		ActivityMain.viewProfiloPasswordChange.findViewById(R.id.btnPasswordChangeSave).performClick();
	}

	@Test
	public void passwordChangeChecksItsRulesThenChangesIt() {
		start();
		openProfile("mario Prova");
		ActivityMain.viewProfilo.findViewById(R.id.btnProfilePasswordChange).performClick();
		waitUntil("scheda password", () -> "viewProfiloPasswordChange".equals(ActivityMain.currentView));
		// The failing attempts run in order: an empty new password, a confirm that differs only in
		// case, a wrong old password, then the five-letter corta rejected as too short. Each one
		// expects its own error string.
		changePassword("segreta1", "", "nuova99");
		waitDialog(text(R.string.form_error_fields_required));
		clickOk();
		changePassword("segreta1", "nuova99", "Nuova99");
		waitDialog(text(R.string.password_error_confirm));
		clickOk();
		changePassword("sbagliata", "nuova99", "nuova99");
		waitDialog(text(R.string.password_error_password));
		clickOk();
		changePassword("segreta1", "corta", "corta");
		waitDialog(text(R.string.password_error_short));
		clickOk();
		// The accepted password contains a double quote. This checks that such a character
		// survives the trip to the server and still works at login.
		changePassword("segreta1", "nuova\"99", "nuova\"99");
		waitDialog(text(R.string.password_label_ok));
		clickOk();
		waitUntil("ritorno al profilo", () -> "viewProfilo".equals(ActivityMain.currentView));
		// Logging in again with the new password must lead to ActivityMain, which shows the server
		// stored the change and not just the form.
		assertEquals(ActivityMain.class.getName(), next(typeLogin(EMAIL, "nuova\"99")).getComponent().getClassName());
	}

	@Test
	public void logoutButtonEndsTheSessionAndOpensLogin() {
		start();
		openProfile("mario Prova");
		// Before logout, the console lists the session mapped to this driver's id.
		assertTrue(console("show").contains(session + " -> " + id));
		while (nextStarted() != null) { }
		// While the profile tab is shown, btnLEFT logs out. During a ride the same button places a
		// call, as MainRideTest shows.
		ActivityMain.btnLEFT.performClick();
		Intent login = next(main);
		assertEquals(ActivityFormLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("logout", login.getStringExtra("status"));
		// Logout must drop the session on the server and blank session and json_profilo in
		// preferences. The default x tells a stored empty string apart from a missing key.
		assertFalse(console("show").contains(session));
		assertEquals("", ActivityMain.PREFS.getString("session", "x"));
		assertEquals("", ActivityMain.PREFS.getString("json_profilo", "x"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void expiredSessionAsksThenLogsOut() throws Exception {
		// A session string passed in place of the console's login makes the server reject it, so
		// the session-expired dialog appears at start.
		start("mai-rilasciata");
		waitDialog(text(R.string.session_expired_description));
		// Stopping the poll timer keeps periodic requests from reaching the silent server set up
		// next.
		ActivityMain.timer_richieste.cancel();
		// the session is gone: the logout does not wait for a server that does not answer
		try (HeldServer silent = new HeldServer()) {
			// URL is static, so it must point at the silent server before clickOk triggers the
			// logout that would otherwise reach the console's server.
			ActivityMain.URL = silent.url();
			clickOk();
			Intent login = next(main);
			assertEquals(ActivityFormLogin.class.getName(), login.getComponent().getClassName());
			assertEquals("expired", login.getStringExtra("status"));
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void deviceRegistersAndPushesNotifyAndShow() {
		start();
		// The console's gcm record must show this driver's id and session, proving the device
		// registered with the current login.
		waitUntil("dispositivo registrato", () -> console("gcm").contains(" clientId=" + id + " session=" + session));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent().putExtra("alert", "Messaggio dalla centrale").putExtra("type", "avviso");
		// The intent service is built by Robolectric and onHandleIntent is called directly on the
		// test thread, with the alert and type extras a push carries.
		Robolectric.buildIntentService(GcmMessageHandler.class, push).create().get().onHandleIntent(push);
		// Both pushes post notification id 0, so the second message replaces the first instead of
		// adding another.
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull(n);
		assertEquals("Messaggio dalla centrale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitUntil("messaggio mostrato", () -> "Messaggio dalla centrale".equals(latestToast()));
		// An avviso push shows only its message, and the current tab stays the map.
		assertEquals("viewMappa", ActivityMain.currentView);

		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(45.46);
		l.setLongitude(9.19);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The richiesta push is sent only after a simulated GPS fix has set ActivityMain.location.
		waitUntil("posizione", () -> ActivityMain.location != null);
		push = new Intent().putExtra("alert", "Nuova corsa").putExtra("type", "richiesta").putExtra("rif_corsa", "77");
		Robolectric.buildIntentService(GcmMessageHandler.class, push).create().get().onHandleIntent(push);
		// rif_corsa arrives as the string 77 and is stored as the number 77 in ID_CORSA_RICHIESTE.
		// The push then opens the request list.
		assertEquals(77, ActivityMain.ID_CORSA_RICHIESTE);
		assertEquals("Nuova corsa", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitUntil("elenco richieste aperto", () -> "viewElencoRichieste".equals(ActivityMain.currentView));
	}

	@Test
	public void deviceRegistrationRetriesWhenTheServerFails() throws Exception {
		start();
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port, which is read back to build
		// gcm_server_url.
		HttpServer failingOnce = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failingOnce.createContext("/", exchange -> {
			// The first request gets 500 and every later one 200, with -1 meaning no body. The
			// test passes once a second request arrives, so registration must retry after a server
			// failure.
			exchange.sendResponseHeaders(asked.incrementAndGet() == 1 ? 500 : 200, -1);
			exchange.close();
		});
		failingOnce.start();
		try {
			ActivityMain.gcm_server_url = "http://localhost:" + failingOnce.getAddress().getPort() + "/gcm";
			GCMUtil.register();
			waitUntil("secondo tentativo", () -> asked.get() == 2);
		} finally {
			// stop(0) shuts the server at once, whether or not the wait succeeded.
			failingOnce.stop(0);
		}
	}

	@Test
	public void appComesBackAfterACall() {
		start();
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		while (nextStarted() != null) { }
		// Going off hook must start nothing. Going back to idle must start ActivityMain with
		// FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside
		// one.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(nextStarted());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Intent back = nextStarted();
		assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
