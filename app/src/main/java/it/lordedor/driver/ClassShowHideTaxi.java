/*
 * Flips the driver's taxi between hidden and available and reports the choice to the server,
 * keeping the status fields and flags held in ActivityMain in step. taxiShowHide first toggles the
 * local state and icon optimistically and locks the request list and taxi button. It then sends a
 * request through ClassHttpClient, or builds a canned reply when FAKE_SERVER is set.
 * onTaskComplete handles the reply: on code 1 it adopts the server's active flag and saves the
 * flag to preferences, on other failures it toggles back, and at its end it unlocks both controls.
 * All fields except the activity are static, so every instance shares them.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

public class ClassShowHideTaxi implements ClassAsyncTaskListener {
    final Activity context;
    private static String TAG;

    /**
     * Text for the success toast. It is set by doStatusChange and overwritten when the server's
     * state differs, so on success it names the state finally shown.
     */
    private static String message;
    private static Toast toastMessage; // ultimo messaggio visualizzato nel CENTER_VERTICAL
    private static JSONObject jsonHttpShowHideTaxi;
    private static ClassJsonDecode JSON_MAP;


    public ClassShowHideTaxi(Activity a) {
        context = a;
    }


    /**
     * Inverts TAXI_HIDDEN and derives TAXI_STATUS, the message and the icon from it. Because it is
     * a pure toggle, a second call undoes the first, and that is how the error paths restore the
     * state that held before the request.
     */
    private void doStatusChange() {
        ActivityMain.TAXI_HIDDEN = !ActivityMain.TAXI_HIDDEN;

        // modifica status
        ActivityMain.TAXI_STATUS = (ActivityMain.TAXI_HIDDEN) ? "HIDDEN" : "AVAILABLE";

        message = (ActivityMain.TAXI_HIDDEN) ? context.getString(R.string.taxi_hidden) : context.getString(R.string.taxi_visible);

        // cambio icona taxi
        ActivityMain.runFunction.drawTaxiButton();
    }

    /**
     * With no network it only shows an error and changes nothing. Otherwise the controls stay
     * disabled until onTaskComplete re-enables them.
     */
    public void taxiShowHide() {
        message = "";
        TAG = "LordeDor - ClassShowHideTaxi";
        String JSON;

        ActivityMain.runFunction.logDebug(TAG, "taxiShowHide - START", null);
        boolean blnNETWORK = ActivityMain.runFunction.haveNetworkConnection(false);
        if (!blnNETWORK) {
            // This local hides the static message, which stays empty on this path.
            String message = context.getString(R.string.app_error_internet);
            ActivityMain.runFunction.logDebug(TAG, "taxiShowHide - " + message, null);
            ActivityMain.runFunction.showMessageCenter(message, true);
        } else {
            try {
                // Disabilito le operazioni visualizzazione richieste per evitare inconsistenze
                ActivityMain.viewElencoRichieste.setEnabled(false);
                // Both controls are re-enabled only at the end of onTaskComplete.
                ActivityMain.btnTAXI.setEnabled(false);

                // cambio stato icona
                doStatusChange();

                JSON = context.getString(R.string.json_driverHideTaxi);
                JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
                // @HIDE carries the state after the toggle: if the taxi was visible, TAXI_HIDDEN
                // is now true and "1" is sent, otherwise "0".
                JSON = JSON.replace("@HIDE", (ActivityMain.TAXI_HIDDEN) ? "1" : "0");

                if (!ActivityMain.FAKE_SERVER) {
                    // Passes this instance as the listener, so the reply is handled by
                    // onTaskComplete.
                    ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
                    httpclient.execute(ActivityMain.URL, JSON, "");
                } else { // FAKE JSON - per debug
                    String dummy;

                    ActivityMain.runFunction.logDebug(TAG, "FAKE taxiShowHide - JSON OUT = " + JSON, null);
                    // Canned reply with code 1 and null content, with the current session
                    // substituted for @SESSION.
                    dummy = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverHideTaxi\"},\"content\":null}";
                    jsonHttpShowHideTaxi = new JSONObject(dummy.replace("@SESSION", ActivityMain.SESSION));
                    ActivityMain.runFunction.logDebug(TAG, "FAKE taxiShowHide - JSON IN = " + jsonHttpShowHideTaxi.toString(), null);
                    // onTaskComplete
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            onTaskComplete( jsonHttpShowHideTaxi );
                        }
                    });
                }
            } catch (Exception e) {
                // Log Exception
                ActivityMain.runFunction.logDebug(TAG, "Exception - " + e.getClass().getName(), e);
            }
        }
        ActivityMain.runFunction.logDebug(TAG, "taxiShowHide - END", null);
    }

    /**
     * A null result shows a server error and undoes the toggle. A missing or non-numeric header
     * code makes parseInt throw, and this method catches nothing.
     */
    public void onTaskComplete( JSONObject json_result ) {
        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);

        jsonHttpShowHideTaxi = json_result;
        if (jsonHttpShowHideTaxi == null) {
            ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpShowHideTaxi=NULL", null);
            ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);

            // ripristino la situazione grafica precedente
            doStatusChange();

        } else {
            // ESTRAGGO HEADER
            JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "", jsonHttpShowHideTaxi);

            // ESTRAGGO CODICE
            ActivityMain.CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
            // Code 1 keeps the optimistic toggle unless the content says otherwise. -3 hands over
            // to session expiry. Any other code undoes the toggle and shows the code with
            // code_error in a dialog.
            if (ActivityMain.CODE == 1) { // RISPOSTA POSITIVA DAL SERVER

                if (JSON_MAP.mapCONTENT.size() > 0 && JSON_MAP.mapCONTENT.get("active") != null) {
                    int ACTIVE = Integer.parseInt(JSON_MAP.mapCONTENT.get("active"));
                    // The server's flag is the reverse of hidden: active "1" gives newState false
                    // (available), and any other number, such as "0", gives true (hidden).
                    boolean newState = ACTIVE != 1;

                    // Allineo lo stato con quello del server, in caso di disallineamento
                    if (ActivityMain.TAXI_HIDDEN != newState) {
                        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - TAXI STATUS non allineato, modifico in " + newState, null);
                        ActivityMain.TAXI_HIDDEN = newState;

                        // modifica status
                        ActivityMain.TAXI_STATUS = (ActivityMain.TAXI_HIDDEN) ? "HIDDEN" : "AVAILABLE";
                        // il messaggio dice lo stato del server
                        message = (ActivityMain.TAXI_HIDDEN) ? context.getString(R.string.taxi_hidden) : context.getString(R.string.taxi_visible);

                        // cambio icona taxi
                        ActivityMain.runFunction.drawTaxiButton();
                    }

                    // The request list is reloaded only when it is the view on screen.
                    if (ActivityMain.currentView == "viewElencoRichieste") {
                        ((ActivityMain)context).getElencoRichieste();
                    }
                }

                // solo successo visualizzo anche a centro schermo
                if (toastMessage != null) {
                    // The previous toast is held in a static field across instances, so cancelling
                    // it first stops repeated toggles from queueing toasts one after another.
                    toastMessage.cancel();
                }
                toastMessage = ActivityMain.runFunction.showMessageCenter(message, true);

                // Saved only on code 1, so a failed or expired request leaves the stored
                // preference as it was. commit writes synchronously.
                ActivityMain.PREFS.edit().putBoolean("taxi_hidden", ActivityMain.TAXI_HIDDEN).commit();
                ActivityMain.runFunction.logDebug(TAG, "taxiShowHide - TAXI HIDDEN = " + ActivityMain.TAXI_HIDDEN, null);
                ActivityMain.runFunction.logDebug(TAG, "taxiShowHide - TAXI STATUS = " + ActivityMain.TAXI_STATUS, null);

            } else if (ActivityMain.CODE == -3) { // -3=Sessione scaduta

                ActivityMain.runFunction.onSessionExpired();

            } else { // ACTION ERROR

                // ripristino la situazione grafica precedente
                doStatusChange();

                ActivityMain.runFunction.logDebug(TAG, " - JSON ERROR " + String.valueOf(ActivityMain.CODE) + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
                ActivityMain.runFunction.showDialog(context.getString(R.string.form_error_text), String.valueOf(ActivityMain.CODE) + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");

            }
        }

        // riabilito le operazioni di visualizzazione elenco richieste al termine dell'azione
        ActivityMain.btnTAXI.setEnabled(true);
        // Runs after every branch, undoing the lock set in taxiShowHide.
        ActivityMain.viewElencoRichieste.setEnabled(true);

        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
    }

} // ClassShowHideTaxi
