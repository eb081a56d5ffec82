/*
 * Robolectric checks of the splash screen, of the login form and of resuming a stored session.
 * console commands create drivers and sessions and return ids or session strings, which the
 * assertions compare with the intents, preferences and console output the screens produce. Screens
 * are driven through their activities, and next waits for the activity each one starts.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Splash screen, log in, resume a stored session; and the login errors. */
public class LoginTest extends ScreenTest {

	@Test
	public void splashOpensLoginAfterItsDurationOrOnATouch() throws Exception {
		int duration = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.app_splash_duration);
		// The clock starts before the splash is built, so the measured time covers its whole wait.
		long start = System.currentTimeMillis();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(ActivityFormLogin.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(System.currentTimeMillis() - start >= duration);
		assertTrue(splash.isFinishing());

		ActivitySplashScreen touched = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		// The touch comes 200 ms in and must open the login before the rest of the duration would
		// have run out; if the duration were 3000 ms, the login would have to start within 2800 ms
		// of the touch.
		Thread.sleep(200);
		long touch = System.currentTimeMillis();
		// An ACTION_DOWN at (10, 10) with zero down and event times.
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(ActivityFormLogin.class.getName(), next(touched).getComponent().getClassName());
		assertTrue(System.currentTimeMillis() - touch < duration - 200);
	}

	@Test
	public void loginOpensTheMainScreenWithANewSession() {
		String id = console("driver mario@example.com segreta1");
		// a password kept by an earlier start is wiped, and the new one is not kept
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("password", "segreta1").commit();
		ActivityFormLogin login = typeLogin("mario@example.com", "segreta1");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("password"));
		Intent main = next(login);
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), main.getIntExtra("id", 0));
		String session = main.getStringExtra("session");
		// The console listing pairs the new session with the driver's id.
		assertTrue(console("show").contains(session + " -> " + id));
		assertEquals(session, PreferenceManager.getDefaultSharedPreferences(login).getString("session", ""));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("password"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginErrorsShowTheirMessages() {
		console("driver lucia@example.com segreta1");
		// An empty password must show the required-fields message, a wrong one the user/password
		// message.
		typeLogin("lucia@example.com", "");
		waitDialog(text(R.string.form_error_fields_required));
		typeLogin("lucia@example.com", "sbagliata");
		waitDialog(text(R.string.login_error_user_password));
	}

	@Test
	public void storedSessionResumesOrExpires() {
		console("driver paolo@example.com segreta1");
		String session = console("login paolo@example.com");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("session", session).commit();
		ActivityFormLogin login = Robolectric.buildActivity(ActivityFormLogin.class).setup().get();
		Intent main = next(login);
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertEquals(session, main.getStringExtra("session"));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("session", "scaduta").commit();
		ActivityFormLogin expired = Robolectric.buildActivity(ActivityFormLogin.class).setup().get();
		String message = text(R.string.session_expired_description);
		waitUntil("nessun avviso di sessione scaduta", () -> {
			// The notice uses a custom toast view, so its text is read from the toast_text view
			// rather than from the toast itself.
			Toast t = ShadowToast.getLatestToast();
			return t != null && t.getView() != null
					&& message.equals(((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString());
		});
		assertNull(shadowOf(expired).getNextStartedActivity());
	}
}
