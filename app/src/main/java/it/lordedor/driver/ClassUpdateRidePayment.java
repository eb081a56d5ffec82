/*
 * Sends a ride's price to the server for the current session and ride, with a timeout guard,
 * working on state held in static fields of ActivityDigitalPayment. onPreExecute installs a fresh
 * ClassFunctions there and schedules a timeout runnable. doInBackground builds the request from a
 * string resource and hands it to ClassHttpClient with this task as listener. onTaskComplete
 * cancels the timeout and closes the activity when the server answers code 1, or shows an error.
 * If the timeout fires first, the task is cancelled through
 * ActivityDigitalPayment.classUpdateRidePayment, so that field is expected to hold this instance
 * while it runs.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONObject;

public class ClassUpdateRidePayment extends AsyncTask<String, String, String> implements ClassAsyncTaskListener {
    final Activity context;
    private static String TAG;

    private static String JSON;
    private static ClassJsonDecode JSON_MAP;
    protected static JSONObject jsonSendPayment;

    private static JSONObject sendPaymentResponse;
    private static boolean bOK;
    private static Handler handlerDialog;
    private static Runnable runnableDialog;
    /**
     * Set only by the timeout runnable and reset in onPreExecute. Once true, onTaskComplete
     * ignores any reply. Because it is static, every instance shares it.
     */
    private static boolean isTimeout = false;

    public ClassUpdateRidePayment(Activity a) {
        context = a;
    }

    @Override
    protected void onPreExecute() {
        // runFunction is replaced before the first log call, since every later step logs through
        // it.
        ActivityDigitalPayment.runFunction = new ClassFunctions(context);

        TAG = context.getString(R.string.app_name) + " - ClassUpdateRidePayment";
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - START", null);
        try {
            isTimeout = false;
            // When it fires, a late reply is ignored, the task is cancelled through the
            // instance held in ActivityDigitalPayment and the progress dialog is closed.
            runnableDialog = new Runnable() {
                public void run() {
                    isTimeout = true;
                    ActivityDigitalPayment.classUpdateRidePayment.cancel(true);
                    ActivityDigitalPayment.runFunction.closeProgressDialog(TAG, "onPreExecute", ActivityDigitalPayment._progressDialog);
                    ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN", null);
                    ActivityDigitalPayment.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
                }
            };
            // A Handler built without arguments binds to the calling thread's looper. onPreExecute
            // runs on the UI thread, so the timeout runnable runs there too.
            handlerDialog = new Handler();
            // timerTimeout is in seconds: a value of 30 schedules the runnable 30000 ms later.
            handlerDialog.postDelayed(runnableDialog, ActivityDigitalPayment.timerTimeout * 1000);
            ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED", null);

            // CODE starts at 0 and is set again only when a reply is parsed.
            ActivityDigitalPayment.CODE = 0;
            bOK = true;

        } catch (NullPointerException e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - " + e.getClass().getName() , e);
        } catch (Exception e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - Exception - " + e.getClass().getName(), e);
        }
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onPreExecute - END", null);

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onProgressUpdate", null);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // Cancellation only clears the stored response. The dialog and the message are handled by
        // the timeout runnable that calls cancel.
        sendPaymentResponse = null;
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onCancelled - jsonHttpStoricoCorse=null", null);
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... arg0) {
        ActivityDigitalPayment.runFunction.logDebug(TAG, "doInBackground - START", null);
        try {
            // A task cancelled before it starts sends nothing.
            if (isCancelled()) {
                jsonSendPayment = null;
                ActivityDigitalPayment.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
                return null;
            } else {
                JSON = context.getString(R.string.json_driverUpdateRidePayment);
                JSON = JSON.replace("@SESSION", ActivityDigitalPayment.SESSION);
                // PRICE is an int written in decimal, so 1500 becomes "1500". ID_CORSA is inserted
                // as it stands.
                JSON = JSON.replace("@PRICE", Integer.toString( ActivityDigitalPayment.PRICE) );
                JSON = JSON.replace("@ID_CORSA", ActivityDigitalPayment.ID_CORSA );

                ClassHttpClient httpclient = new ClassHttpClient(context, this, false);
                // The reply comes back through onTaskComplete, not through this method's return
                // value, which is null on every path.
                httpclient.execute(ActivityDigitalPayment.URL, JSON, "");
            }

        } catch (NullPointerException e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "doInBackground - NullPointerException - " + e.getClass().getName() , e);
        } catch (Exception e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "doInBackground - Exception - " + e.getClass().getName(), e);
        }

        ActivityDigitalPayment.runFunction.logDebug(TAG, "doInBackground - END", null);
        return null;
    }

    @Override
    protected void onPostExecute( String unused ) {
        // Only logs, because the result from doInBackground is always null.
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onPostExecute - START", null);
    }

    public void onTaskComplete( JSONObject json_result ) {
        ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - START", null);

        try {
            // A reply that arrives after the timeout is dropped, since the runnable has already
            // closed the dialog and shown the error.
            if(isTimeout) {
                ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
            } else {

                jsonSendPayment = json_result;
                // Dismissed before the null check, so the dialog closes on every reply that
                // arrives in time.
                ActivityDigitalPayment._progressDialog.dismiss();
                if (jsonSendPayment == null) {
                    ActivityDigitalPayment.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (jsonSendPayment == null)", null);
                    // The pending timeout is removed on both the null path and the parsed path. If
                    // it stayed, it would later cancel the task and show a server error after the
                    // reply had already been handled.
                    if ((handlerDialog != null) && (runnableDialog != null)) {
                        handlerDialog.removeCallbacks(runnableDialog);
                    }
                    ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpLogin=NULL", null);
                    ActivityDigitalPayment.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
                } else {

                    ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - JSON IN = " + jsonSendPayment.toString(), null);
                    JSON_MAP = ActivityDigitalPayment.runFunction.getServerResponse(TAG, "onTaskComplete", jsonSendPayment);

                    // ESTRAGGO CODICE
                    ActivityDigitalPayment.CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
                    if ((handlerDialog != null) && (runnableDialog != null)) {
                        handlerDialog.removeCallbacks(runnableDialog);
                    }
                    // Code 1 closes the hosting activity. Any other code keeps it open and shows
                    // the code and code_error in a dialog titled with the login error label.
                    if (ActivityDigitalPayment.CODE == 1) { // RISPOSTA POSITIVA DAL SERVER

                        context.finish();

                    } else { // ACTION ERROR

                        ActivityDigitalPayment.runFunction.logDebug(TAG, "btnLOGIN - JSON ERROR " + ActivityDigitalPayment.CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), null);
                        ActivityDigitalPayment.runFunction.showDialog(context.getResources().getString(R.string.login_label_error), ActivityDigitalPayment.CODE.toString() + " - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");

                    }
                }
            }

        } catch (NullPointerException e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + e.getClass().getName() , e);
        } catch (Exception e) {
            // Log Exception
            ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e);
        }

        ActivityDigitalPayment.runFunction.logDebug(TAG, "onTaskComplete - END" , null);
    }
}
