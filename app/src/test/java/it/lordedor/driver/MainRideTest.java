/*
 * Drives ActivityMain through the ride flow, with the console playing the passenger: listing open
 * requests, accepting one, following polled ride states to payment, the client's cancel, the map's
 * markers and buttons, nearby colleagues and hiding the taxi. Requests are created with console
 * commands before or after start(). Each request command returns the ride id, which the tests
 * compare with ActivityMain.ID_CORSA and with the console's show output through rideShows. Screen
 * changes come from polling and the main looper, so every change is awaited with waitUntil instead
 * of being asserted right after the action.
 */
package it.lordedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Through ActivityMain: the request list, accepting a request, polling, the map, colleagues nearby
 * and the taxi button.
 */
public class MainRideTest extends MainScreenTest {

	/** Accepts the first request by tapping its row (ActivityMain.onItemClick). */
	private void acceptByRowTap() {
		ListView lv = openRequests(1);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Acceptance counts as done only once the map tab is back and the client marker exists, so
		// callers can read markerCliente right away.
		waitUntil("corsa accettata", () -> "viewMappa".equals(ActivityMain.currentView) && ActivityMain.markerCliente != null);
	}

	@Test
	public void requestsTabListsOpenRequests() {
		// The requests exist before start(), so the first load of the tab already lists both.
		console("request 45.46 9.19 Via Roma 1, Milano");
		console("request 45.47 9.20 Corso Como 2, Milano");
		start();
		ListView lv = openRequests(2);
		assertEquals("viewElencoRichieste", ActivityMain.currentView);
		// Switching tabs hides the map view with GONE instead of removing it.
		assertEquals(View.GONE, ActivityMain.viewMappa.getVisibility());
		// Rows keep the order the requests were made, so the second row carries the second
		// address.
		TextView address = (TextView) lv.getChildAt(1).findViewById(R.id.txtCorsaIndirizzo);
		assertEquals("Corso Como 2, Milano", address.getText().toString());
	}

	@Test
	public void requestListLoadsAgainAfterATimeout() throws Exception {
		console("request 45.46 9.19 Via Roma 1, Milano");
		start();
		// With the poll timer cancelled, only the tab's own load goes to the silent server.
		ActivityMain.timer_richieste.cancel();
		String url = ActivityMain.URL;
		try (HeldServer silent = new HeldServer()) {
			ActivityMain.URL = silent.url();
			main.findViewById(R.id.btnMainRichieste).performClick();
			// Idling the main looper one second past timerTimeout fires the request timeout
			// without real waiting, while the request is still unanswered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ActivityMain.timerTimeout + 1));
			assertEquals(text(R.string.server_error_1), latestToast());
		}
		// With URL restored, the same tab must load its single request again, so a timeout does
		// not leave it stuck.
		ActivityMain.URL = url;
		openRequests(1);
	}

	@Test
	public void rowButtonAcceptsRequest() {
		// The console's request command returns the new ride id, used below against ID_CORSA,
		// preferences and the show lines.
		String ride = console("request 45.47 9.20 Via Dante 5, Milano");
		start();
		ListView lv = openRequests(1);
		lv.getChildAt(0).findViewById(R.id.ivCorsaButton).performClick();
		waitUntil("mappa con il cliente", () -> "viewMappa".equals(ActivityMain.currentView) && ActivityMain.markerCliente != null);
		// Accepting sets the taxi BUSY and stores the ride id in ID_CORSA and in preferences. It
		// also places the client marker at the request's 45.47, 9.20, and on the server the ride
		// moves to state 2 with this taxi.
		assertEquals("BUSY", ActivityMain.TAXI_STATUS);
		assertEquals(Integer.valueOf(ride), ActivityMain.ID_CORSA);
		assertEquals(new LatLng(45.47, 9.20), ActivityMain.markerCliente.getPosition());
		assertTrue(ActivityMain.googleMapView.getMarkers().contains(ActivityMain.markerCliente));
		assertEquals(Integer.parseInt(ride), ActivityMain.PREFS.getInt("id_corsa", 0));
		assertTrue(rideShows(ride, "stato 2 taxi"));
		// Both the latest alert and txtDatiCorsa must carry the pickup address of the accepted
		// ride.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Via Dante 5, Milano"));
		assertTrue(ActivityMain.txtDatiCorsa.getText().toString().contains("Via Dante 5, Milano"));
	}

	@Test
	public void pollNotifiesNewRequestAndOpensList() {
		start();
		// The fix comes before the request exists, so only a later poll can find the request. It
		// then opens the list and shows the new-ride message.
		fix(45.46, 9.19);
		String ride = console("request 45.46 9.19 Piazza Duomo, Milano");
		waitUntil("elenco aperto dalla notifica", () -> "viewElencoRichieste".equals(ActivityMain.currentView));
		assertEquals(Integer.parseInt(ride), ActivityMain.ID_CORSA_RICHIESTE);
		waitUntil("messaggio della notifica", () -> ShadowToast.getLatestToast() != null && latestToast().equals("Nuova corsa in arrivo!"));
	}

	@Test
	public void pollFollowsRideToPayment() {
		String ride = console("request 45.47 9.20 Via Dante 5, Milano");
		start();
		acceptByRowTap();
		// State 9 makes the taxi ONBOARD and hides the centre button. State 3 then makes it
		// DELIVERING, which is also stored in preferences.
		console("state " + ride + " 9");
		waitUntil("a bordo", () -> "ONBOARD".equals(ActivityMain.TAXI_STATUS));
		assertEquals(View.INVISIBLE, ActivityMain.btnCENTRA.getVisibility());
		console("state " + ride + " 3");
		waitUntil("in consegna", () -> "DELIVERING".equals(ActivityMain.TAXI_STATUS));
		assertEquals("DELIVERING", ActivityMain.PREFS.getString("taxi_status", ""));
		console("close " + ride + " 2500 600");
		// After close, payment 1 leads the poll to start ActivityDigitalPayment for a result, with
		// request code 22222 and the ride id as the id_corsa extra.
		console("payment " + ride + " 1");
		ShadowActivity shadow = shadowOf(main);
		waitUntil("pagamento aperto", () -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertEquals(22222, asked.requestCode);
		assertEquals(ride, asked.intent.getStringExtra("id_corsa"));
		// Robolectric only records the started activity, so the test builds it from the same
		// intent and later hands its result back with receiveResult.
		ActivityDigitalPayment pay = Robolectric.buildActivity(ActivityDigitalPayment.class, asked.intent).setup().get();
		((EditText) pay.findViewById(R.id.txtPricePayment)).setText("12,50");
		pay.findViewById(R.id.btnPriceSubmit).performClick();
		waitUntil("importo inviato", () -> pay.isFinishing());
		// The comma amount typed above must have reached the server, with the ride's payment at 2.
		assertTrue(rideShows(ride, "pagamento 2"));
		shadow.receiveResult(asked.intent, shadowOf(pay).getResultCode(), null);
		// Once the result is back, activityDigitalPayment is cleared and the taxi waits in PAYMENT
		// with its button disabled, showing the waiting_user_payment text.
		assertNull(ActivityMain.activityDigitalPayment);
		assertEquals("PAYMENT", ActivityMain.TAXI_STATUS);
		assertFalse(ActivityMain.btnTAXI.isEnabled());
		waitUntil("attesa del cliente", () -> main.getString(R.string.waiting_user_payment).equals(ActivityMain.txtDatiCorsa.getText().toString()));
		// payment 3 completes the payment: the taxi is AVAILABLE, ID_CORSA returns to 0 and the
		// history tab opens.
		console("payment " + ride + " 3");
		waitUntil("pagato, storico aperto", () -> "viewStoricoCorse".equals(ActivityMain.currentView));
		assertEquals("AVAILABLE", ActivityMain.TAXI_STATUS);
		assertEquals(Integer.valueOf(0), ActivityMain.ID_CORSA);
		assertTrue(ActivityMain.btnTAXI.isEnabled());
		boolean paid = false;
		// The success message may sit in any dialog shown so far, not only the latest, so every
		// shown dialog is searched.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && main.getString(R.string.payment_success).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) paid = true;
		}
		assertTrue(paid);
	}

	@Test
	public void clientCancelEndsRide() {
		String ride = console("request 45.47 9.20 Via Dante 5, Milano");
		start();
		acceptByRowTap();
		// The marker is kept in a local before the cancel, so the check below can prove that this
		// marker left the map.
		Marker client = ActivityMain.markerCliente;
		// State 5 is the client's cancel. The ride id becomes 0 in the field and in preferences,
		// where the default -1 tells a stored 0 from a missing key. The centre button shows again
		// while the right one hides.
		console("state " + ride + " 5");
		waitUntil("corsa annullata", () -> "AVAILABLE".equals(ActivityMain.TAXI_STATUS));
		assertEquals(Integer.valueOf(0), ActivityMain.ID_CORSA);
		assertEquals(0, ActivityMain.PREFS.getInt("id_corsa", -1));
		assertNull(ActivityMain.pointCliente);
		assertFalse(ActivityMain.googleMapView.getMarkers().contains(client));
		assertEquals(main.getString(R.string.mappa_corsa_canceled), latestToast());
		assertEquals(View.VISIBLE, ActivityMain.btnCENTRA.getVisibility());
		assertEquals(View.INVISIBLE, ActivityMain.btnRIGHT.getVisibility());
	}

	@Test
	public void mapFollowsFixesCentresCallsAndCancels() {
		// Telephony is reported as present before start, so the call step below runs on a device
		// that can place calls.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		String ride = console("request 45.47 9.20 Via Dante 5, Milano");
		start();
		fix(45.4642, 9.19);
		// The fix must reach the server, move the taxi marker and hide txtGeolocation.
		waitUntil("posizione sul server", () -> console("show").contains("in 45.4642, 9.19"));
		assertEquals(new LatLng(45.4642, 9.19), ActivityMain.markerTaxi.getPosition());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.txtGeolocation).getVisibility());
		// The camera is first moved far from the taxi, so the centre button's effect shows as a
		// move back to pointTaxi.
		ActivityMain.googleMapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.9, 12.5)));
		ActivityMain.btnCENTRA.performClick();
		assertEquals(ActivityMain.pointTaxi, ActivityMain.googleMapView.getCameraPosition().target);

		acceptByRowTap();
		// During a ride, btnLEFT calls the client: the data is tel:+ followed by the telefono
		// field of jsonCLIENTE.
		ActivityMain.btnLEFT.performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+" + ActivityMain.jsonCLIENTE.optString("telefono"), call.getDataString());

		ActivityMain.btnRIGHT.performClick();
		// btnRIGHT asks for confirmation before abandoning the ride. After the positive button,
		// the server shows state 1 without a taxi and the taxi is AVAILABLE with ride id 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("corsa abbandonata", () -> ActivityMain.markerCliente == null);
		assertTrue(rideShows(ride, "stato 1 senza taxi"));
		assertEquals("AVAILABLE", ActivityMain.TAXI_STATUS);
		assertEquals(Integer.valueOf(0), ActivityMain.ID_CORSA);
	}

	@Test
	public void colleaguesNearbyAppearOnMap() {
		// luigi stands about 0.0008 degrees of latitude and 0.001 of longitude from the fix,
		// roughly 120 m, while anna is hundreds of kilometres away. Only luigi must get a marker.
		console("driver luigi@prova.it segreta2");
		console("taxi luigi@prova.it 45.4650 9.1910");
		console("driver anna@prova.it segreta3");
		console("taxi anna@prova.it 40.85 14.27");
		start();
		fix(45.4642, 9.19);
		LatLng colleague = new LatLng(45.4650, 9.1910);
		waitUntil("collega sulla mappa", () -> {
			for (Marker m : ActivityMain.googleMapView.getMarkers()) if (m.getPosition().equals(colleague)) return true;
			return false;
		});
		// No marker may sit at anna's latitude 40.85, while the driver's own marker must stay on
		// the map.
		for (Marker m : ActivityMain.googleMapView.getMarkers()) assertFalse(m.getPosition().latitude == 40.85);
		assertTrue(ActivityMain.googleMapView.getMarkers().contains(ActivityMain.markerTaxi));
	}

	@Test
	public void taxiButtonHidesAndShowsTaxi() {
		String ride = console("request 45.47 9.20 Via Dante 5, Milano");
		start();
		// The taxi button stays disabled until the server replies, so waiting for it to be enabled
		// again means the reply has been applied to TAXI_HIDDEN, the status and preferences.
		main.findViewById(R.id.btnMainTaxi).performClick();
		waitUntil("taxi nascosto", () -> console("show").contains(" nascosto"));
		waitUntil("risposta", () -> ActivityMain.btnTAXI.isEnabled());
		assertTrue(ActivityMain.TAXI_HIDDEN);
		assertEquals("HIDDEN", ActivityMain.TAXI_STATUS);
		assertTrue(ActivityMain.PREFS.getBoolean("taxi_hidden", false));
		assertEquals(main.getString(R.string.taxi_hidden), latestToast());
		// A second tap undoes the hiding: the server shows the taxi visible and the status returns
		// to AVAILABLE.
		main.findViewById(R.id.btnMainTaxi).performClick();
		waitUntil("taxi visibile", () -> console("show").contains(" visibile") && ActivityMain.btnTAXI.isEnabled());
		assertFalse(ActivityMain.PREFS.getBoolean("taxi_hidden", true));
		assertEquals("AVAILABLE", ActivityMain.TAXI_STATUS);

		// durante una corsa il pulsante del taxi non nasconde nulla
		acceptByRowTap();
		// During a ride the tap must change nothing. Idling the looper lets any queued work run
		// before checking that the status is still BUSY and the server still shows state 2.
		main.findViewById(R.id.btnMainTaxi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BUSY", ActivityMain.TAXI_STATUS);
		assertFalse(ActivityMain.TAXI_HIDDEN);
		assertTrue(rideShows(ride, "stato 2 taxi"));
	}

	@Test
	public void taxiReplyCountsAfterANetworkDrop() throws Exception {
		start();
		// Without the poll timer, the only request pending at the held server is the hide request.
		ActivityMain.timer_richieste.cancel();
		try (HeldServer late = new HeldServer()) {
			ActivityMain.URL = late.url();
			main.findViewById(R.id.btnMainTaxi).performClick();
			// while the reply is on its way the network drops and a position update finds none
			for (NetworkInfo ni : ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
				// Every network is marked disconnected while the hide reply is pending. A fix then
				// has no network and shows app_error_internet.
				shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
			}
			fix(45.46, 9.19);
			waitUntil("posizione senza rete", () -> main.getString(R.string.app_error_internet).equals(latestToast()));
			// The late reply is a driverHideTaxi for the current session. It must still be applied
			// after the network drop, leaving the taxi HIDDEN.
			late.answer("{\"header\":{\"type\":\"driverHideTaxi\",\"session\":\"" + session + "\",\"code\":1},\"content\":null}");
			waitUntil("risposta sul taxi", () -> ActivityMain.btnTAXI.isEnabled());
		}
		assertEquals("HIDDEN", ActivityMain.TAXI_STATUS);
		assertEquals(main.getString(R.string.taxi_hidden), latestToast());
	}

	@Test
	public void rowButtonsFollowThePolledList() {
		String taken = console("request 45.46 9.19 Via Roma 1, Milano");
		String left = console("request 45.47 9.20 Corso Como 2, Milano");
		start();
		ListView lv = openRequests(2);
		console("driver luigi@prova.it segreta2");
		// Another driver takes the first request through the console, and the poll must drop its
		// row. The one remaining row's button then accepts the second request, not the taken one.
		console("take " + taken + " luigi@prova.it");
		waitUntil("richiesta tolta dal controllo", () -> lv.getAdapter().getCount() == 1 && lv.getChildCount() == 1);
		lv.getChildAt(0).findViewById(R.id.ivCorsaButton).performClick();
		waitUntil("corsa accettata", () -> ActivityMain.markerCliente != null);
		assertEquals(Integer.valueOf(left), ActivityMain.ID_CORSA);
		assertTrue(rideShows(left, "stato 2 taxi"));
	}
}
