/*
 * Robolectric checks run through ActivityMain after start() has opened it: the ride history and
 * its filters, and editing and saving the profile. Rides and accounts are set up with console
 * commands or by writing cached server replies into the preferences, and each check waits on the
 * static views and fields of ActivityMain.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Through ActivityMain: the ride history with its filters, the profile edited and saved.
 */
public class MainHistoryEditTest extends MainScreenTest {

	private ListView openHistory(int rows) {
		main.findViewById(R.id.btnMainCorse).performClick();
		return waitRows(rows);
	}

	private ListView waitRows(int rows) {
		// The wait needs both the adapter count and laid-out children, because the text helper
		// reads child views.
		ListView lv = (ListView) ActivityMain.viewStoricoCorse.findViewById(android.R.id.list);
		waitUntil(rows + " corse", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() > 0);
		return lv;
	}

	private String text(ListView lv, int row, int id) {
		// getChildAt counts only rows on screen, so row is a position among the visible rows.
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsClosedRidesAndCachesThem() {
		start();
		String ride = console("request 45.46 9.19 Via Roma 1, Milano");
		console("take " + ride + " " + EMAIL);
		// The expected texts show 1999 displayed as "2 km" and 600 as "00:10:00".
		console("close " + ride + " 1999 600");
		// FILTER is static, so it is set before the tab opens; otherwise a value left by an
		// earlier check would carry over.
		ClassStoricoCorse.FILTER = 9999;
		ListView lv = openHistory(1);
		assertEquals("viewStoricoCorse", ActivityMain.currentView);
		assertEquals("Via Roma 1, Milano", text(lv, 0, R.id.txtCorsaPartenza));
		assertEquals("2 km", text(lv, 0, R.id.txtCorsaDistanza));
		assertEquals("00:10:00", text(lv, 0, R.id.txtCorsaDurata));
		assertTrue(ActivityMain.PREFS.getString("json_corse", "").contains("Via Roma 1, Milano"));
	}

	@Test
	public void historyFiltersOneAndSevenDays() throws Exception {
		start();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray list = new JSONArray();
		for (int days : new int[] { 0, 3, 10 }) {
			// Each ride is an extra hour older than its whole days (86400000 ms per day, 3600000
			// ms for the hour), so the 0-day ride is one hour old, the 3-day ride falls within
			// seven days and the 10-day ride falls outside both filters.
			Date insert = new Date(System.currentTimeMillis() - days * 86400000L - 3600000L);
			list.put(new JSONObject().put("data_insert", format.format(insert)).put("partenza_indirizzo", days + " giorni fa")
					.put("lunghezza", "1000").put("tempo_corsa", "60"));
		}
		// The tab must list exactly these three rows, so the cached reply in json_corse, with this
		// session in its header and code 1, is what it shows.
		JSONObject header = new JSONObject().put("type", "driverGetRides").put("session", ActivityMain.SESSION).put("code", 1);
		ActivityMain.PREFS.edit().putString("json_corse", new JSONObject().put("header", header)
				.put("content", new JSONObject().put("list", list)).toString()).commit();
		ClassStoricoCorse.FILTER = 9999;
		openHistory(3);
		// btnLEFT must narrow the list to the newest ride, the first btnRIGHT widen it to two
		// rides and the second to all three.
		ActivityMain.btnLEFT.performClick();
		assertEquals("0 giorni fa", ((ClassRowItems) waitRows(1).getAdapter().getItem(0)).txtCorsaPartenza);
		ActivityMain.btnRIGHT.performClick();
		assertEquals("3 giorni fa", ((ClassRowItems) waitRows(2).getAdapter().getItem(1)).txtCorsaPartenza);
		ActivityMain.btnRIGHT.performClick();
		waitRows(3);
	}

	@Test
	public void profileEditChangesMakeModelAndPlate() {
		start();
		EditText plate = openEdit();
		// Index 1 of each spinner is expected to be Audi and A6, as the assertions below check.
		pick(R.id.cmbProfileTaxiMake, 1);
		pick(R.id.cmbProfileTaxiModel, 1);
		plate.setText("AB123CD");
		ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileSaveBig).performClick();
		waitUntil("profilo salvato e riletto", () -> "viewProfilo".equals(ActivityMain.currentView)
				&& profileText(R.id.txtProfileTaxiPlate).getText().toString().contains("AB123CD"));
		assertEquals("Audi", profileText(R.id.txtProfileTaxiMake).getText().toString());
		assertEquals("A6", profileText(R.id.txtProfileTaxiModel).getText().toString());
	}

	/** Opens the edit screen from the profile tab, with the profile cached; returns its plate field. */
	private EditText openEdit() {
		main.findViewById(R.id.btnMainProfilo).performClick();
		// The cached profile appearing in the preferences marks the profile tab as loaded, before
		// btnRIGHT opens the edit screen.
		waitUntil("profilo", () -> ActivityMain.PREFS.getString("json_profilo", "").length() > 0);
		ActivityMain.btnRIGHT.performClick();
		EditText plate = (EditText) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfilePlate);
		// A filled plate field marks the edit screen as populated.
		waitUntil("modifica del profilo", () -> plate.getText().length() > 0);
		return plate;
	}

	@Test
	public void avatarDeleteDoesNotWaitForTheServer() throws Exception {
		start();
		// The pull timer is stopped before the server URL is swapped, so only the avatar request
		// reaches the held server.
		ActivityMain.timer_richieste.cancel();
		openEdit();
		ActivityMain.viewProfiloEdit.findViewById(R.id.btnProfileAvatar).performClick();
		AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
		try (HeldServer late = new HeldServer()) {
			ActivityMain.URL = late.url();
			photo.findViewById(R.id.btnPhotoDelete).performClick();
			// The click must return while the server is still holding the request; the dialog
			// closes only after the answer is given.
			assertFalse("il tocco ha atteso il server", late.gaveUp());
			late.answer("{\"header\":{\"type\":\"driverUploadAvatar\",\"session\":\"" + session + "\",\"code\":1},\"content\":null}");
			waitUntil("avatar tolto", () -> !photo.isShowing());
		}
		// The default "x" makes a missing key fail the check; the avatar must be stored as empty.
		assertEquals("", ActivityMain.PREFS.getString("avatar", "x"));
	}

	@Test
	public void profileEditStopsLoadingForAMakeWithoutModels() throws Exception {
		start();
		main.findViewById(R.id.btnMainProfilo).performClick();
		waitUntil("profilo", () -> ActivityMain.PREFS.getString("json_profilo", "").length() > 0);
		JSONObject cache = new JSONObject(ActivityMain.PREFS.getString("json_profilo", ""));
		// A make with no models must still let the edit screen fill in and leave the last dialog
		// closed.
		cache.getJSONObject("content").put("marca", "Trabant");
		ActivityMain.PREFS.edit().putString("json_profilo", cache.toString()).commit();
		ActivityMain.btnRIGHT.performClick();
		EditText plate = (EditText) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfilePlate);
		waitUntil("modifica del profilo", () -> plate.getText().length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void profileEditWithoutCacheAsksTheServer() {
		start();
		main.findViewById(R.id.btnMainProfilo).performClick();
		waitUntil("profilo", () -> ActivityMain.PREFS.getString("json_profilo", "").length() > 0);
		// With the cache emptied, the edit screen must get the profile from the server, as the
		// e-mail field filled with EMAIL shows.
		ActivityMain.PREFS.edit().putString("json_profilo", "").commit();
		ActivityMain.btnRIGHT.performClick();
		EditText plate = (EditText) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfilePlate);
		waitUntil("modifica del profilo", () -> plate.getText().length() > 0);
		assertEquals(EMAIL, ((TextView) ActivityMain.viewProfiloEdit.findViewById(R.id.txtProfileMail)).getText().toString());
	}

	/** Taps a spinner of the edit screen, picks the item at index and lets the screen lay out. */
	private void pick(int spinner, int index) {
		ActivityMain.viewProfiloEdit.findViewById(spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Running the main looper's pending tasks applies the layout and listeners that follow the
		// item click.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
