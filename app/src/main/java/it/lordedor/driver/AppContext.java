/*
 * Keeps one Context in a static field: getAppContext returns null until setAppContext is called,
 * and each call replaces the previous value.
 */
package it.lordedor.driver;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static void setAppContext(Context appcontext) {
        context = appcontext;
    }

    public static Context getAppContext() {
        return context;
    }
}
