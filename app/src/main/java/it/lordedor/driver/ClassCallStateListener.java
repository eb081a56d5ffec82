/*
 * Tracks the phone's call state and signal strength for the rest of the app through static fields.
 * Ringing or off-hook sets ActivityMain.isPhoneCalling, and the next idle state clears it; if a
 * call was flagged, idle also relaunches ActivityMain. Both signal callbacks store their latest
 * reading in the shared mStrength and log it.
 */
package it.lordedor.driver;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class ClassCallStateListener extends PhoneStateListener {
	final Context context;
	private static Intent notificationIntent;
	/**
	 * Last signal reading on an ASU-like scale. It is static, so every listener instance and any
	 * reader of this class share one value. It stays 0 until the first reading arrives.
	 */
	protected static int mStrength = 0;

	public ClassCallStateListener(Context ctx) {
		this.context = ctx;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				ActivityMain.runFunction.logDebug("LordeDor - ClassCallStateListener", "incomingNumber=" + incomingNumber + ", state=CALL_STATE_IDLE", null);
				// A call has just ended: bring the app back to the foreground
				if (ActivityMain.isPhoneCalling) {
					ActivityMain.isPhoneCalling = false;
					notificationIntent = new Intent(context.getApplicationContext(), ActivityMain.class);
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// The intent is launched from the application context rather than an activity,
					// so FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP with SINGLE_TOP reuses a
					// running ActivityMain instead of stacking a new copy.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// START THE ACTIVITY
					context.getApplicationContext().startActivity(notificationIntent);
				}
				// Cleared on every idle event, so the relaunch happens at most once for each call.
				ActivityMain.isPhoneCalling = false;
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				// Both off-hook and ringing count as calling, so a call that rings and is never
				// answered still triggers the relaunch when it returns to idle.
				ActivityMain.isPhoneCalling = true;
				ActivityMain.runFunction.logDebug("LordeDor - ClassCallStateListener", "incomingNumber=" + incomingNumber + ", state=CALL_STATE_OFFHOOK", null);
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				ActivityMain.isPhoneCalling = true;
				ActivityMain.runFunction.logDebug("LordeDor - ClassCallStateListener", "incomingNumber=" + incomingNumber + ", state=CALL_STATE_RINGING", null);
				break;
			}
		}
		super.onCallStateChanged(state, incomingNumber);
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		if (mStrength != asu) {
			mStrength = asu;
		}
		ActivityMain.runFunction.logDebug("LordeDor - ClassCallStateListener", "Signal Strength = " + String.valueOf(mStrength), null);
		super.onSignalStrengthChanged(asu);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		if (signalStrength.isGsm()) {
			// On GSM the raw value is already on the ASU scale, so it is stored unchanged.
			mStrength = signalStrength.getGsmSignalStrength();
		} else {
			// 0 marks no reading. Only negative dBm values are used, EVDO first, then CDMA. If
			// neither is negative, mStrength keeps its previous value.
			int dbm = 0;
			if (signalStrength.getEvdoDbm() < 0) {
				dbm = signalStrength.getEvdoDbm();
			} else if (signalStrength.getCdmaDbm() < 0) {
				dbm = signalStrength.getCdmaDbm();
			}
			if (dbm < 0) {
				// convert dBm to an ASU-like value
				dbm = Math.round((dbm + 113.0F) / 2.0F);
				// With dbm at -93, the result is round(20/2.0) = 10; -113 gives 0 and -51 gives
				// 31.
				mStrength = dbm;
			}
		}
		ActivityMain.runFunction.logDebug("LordeDor - ClassCallStateListener", "Signal Strength = " + String.valueOf(mStrength), null);
		super.onSignalStrengthsChanged(signalStrength);
	}

}
