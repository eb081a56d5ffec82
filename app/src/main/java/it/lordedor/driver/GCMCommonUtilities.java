/*
 * Relays a push message's text to the app's UI as a broadcast with DISPLAY_MESSAGE_ACTION and the
 * text under EXTRA_MESSAGE. When the originating intent is given, its type, rif_corsa and badge
 * extras are copied along.
 */
package it.lordedor.driver;

import android.content.Context;
import android.content.Intent;

/**
 * Helper classes.
 */
public final class GCMCommonUtilities {

    // Broadcast receiver
    static final String EXTRA_MESSAGE = "alert";
    /**
     * Receivers must register for this action string to get the messages.
     */
    static final String DISPLAY_MESSAGE_ACTION = "it.lordedor.driver.DISPLAY_MESSAGE";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message, Intent intent) {
        // A null intent sends only the text.
        if (intent==null) { // OLD VERSION
            ActivityMain.runFunction.logDebug("LordeDor - GCMCommonUtilities", "displayMessage OLD - " + message, null);
            Intent msg_intent = new Intent(DISPLAY_MESSAGE_ACTION);
            msg_intent.putExtra(EXTRA_MESSAGE, message);
            context.sendBroadcast(msg_intent);

        } else { // NEW VERSION
            ActivityMain.runFunction.logDebug("LordeDor - GCMCommonUtilities", "displayMessage NEW - " + message, null);
            Intent msg_intent = new Intent(DISPLAY_MESSAGE_ACTION);
            msg_intent.putExtra(EXTRA_MESSAGE, message);
            // getExtras() must be non-null here or this line throws. Missing rif_corsa or badge
            // values become the string "null" through String.valueOf, while a missing type is put
            // as null.
            msg_intent.putExtra("type", intent.getExtras().getString("type"));
            msg_intent.putExtra("rif_corsa", String.valueOf( intent.getExtras().getString("rif_corsa")) );
            msg_intent.putExtra("badge", String.valueOf( intent.getExtras().getString("badge")) );
            context.sendBroadcast(msg_intent);
        }
    }
}
