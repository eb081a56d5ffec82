/*
 * Shared setup for the ActivityMain tests. start() registers the driver through the console,
 * builds ActivityMain with the extras a login passes and waits for the map tab. The helpers send
 * GPS fixes, open the request list and search the console's ride lines. Subclasses call start()
 * before any helper that reads main, and closeMain tears the activity down after each test.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests through ActivityMain: the driver is logged in from the console, ActivityMain
 * starts with the extras the login passes, and the console plays the passenger.
 */
public abstract class MainScreenTest extends ScreenTest {
	protected static final String EMAIL = "mario@prova.it";
	/**
	 * Set by start(). It stays null when a test never builds the activity, and closeMain then
	 * skips the teardown.
	 */
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain main;
	/**
	 * The driver id is parsed from the console's driver command. The session comes from its login
	 * command, or from the string passed to start.
	 */
	protected int id;
	protected String session;

	@After
	public void closeMain() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Starts ActivityMain as ClassLogin does after a driverLogin, and waits for the map tab. */
	protected void start() {
		start(null);
	}

	/** The same with the given session, or the console's when null. */
	protected void start(String givenSession) {
		id = Integer.parseInt(console("driver " + EMAIL + " segreta1"));
		session = givenSession != null ? givenSession : console("login " + EMAIL);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
				.putExtra("session", session).putExtra("id", Integer.valueOf(id)).putExtra("email", EMAIL)
				.putExtra("id_corsa", 0).putExtra("taxi_hidden", false).putExtra("taxi_status", "AVAILABLE");
		// These ActivityMain fields are static and outlive an activity, so they are reset before
		// each build. Otherwise a pending request, an old position or a call in progress would
		// leak from one test into the next.
		ActivityMain.ID_CORSA_RICHIESTE = 0;
		ActivityMain.location = null;
		ActivityMain.pointTaxi = null;
		ActivityMain.isPhoneCalling = false;
		controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		main = controller.get();
		// The map tab being current and visible marks the end of setup, so tests begin from the
		// same screen.
		waitUntil("scheda mappa", () -> "viewMappa".equals(ActivityMain.currentView));
		assertEquals(View.VISIBLE, ActivityMain.viewMappa.getVisibility());
	}

	/** A text of the profile tab. */
	protected TextView profileText(int viewId) {
		return (TextView) ActivityMain.viewProfilo.findViewById(viewId);
	}

	protected void fix(double lat, double lng) {
		// Simulates a GPS fix with 5 m accuracy stamped with the current time, delivered through
		// the shadow LocationManager to ActivityMain's listeners.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	protected ListView openRequests(int rows) {
		main.findViewById(R.id.btnMainRichieste).performClick();
		ListView lv = (ListView) ActivityMain.viewElencoRichieste.findViewById(android.R.id.list);
		// Waits for both the adapter count and the laid-out child count, because callers tap the
		// row views directly and need them to exist.
		waitUntil(rows + " richieste", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == rows);
		return lv;
	}

	protected boolean rideShows(String ride, String what) {
		for (String line : console("show").split("\n")) {
			// Matches a show line that, once trimmed, starts with the ride id and stato and also
			// contains the given text, such as stato 2 taxi.
			if (line.trim().startsWith(ride + " stato") && line.contains(what)) return true;
		}
		return false;
	}
}
