/*
 * Reports whether a Wi-Fi or mobile network is connected, checking every network the
 * ConnectivityManager lists.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stato della rete: connessa se lo è una rete Wi-Fi o una rete mobile.
 */
public class ClassNetwork {
	private final Activity context;

	public ClassNetwork(Activity context) {
		this.context = context;
	}

	/**
	 * Networks of any other type count as not connected, so a device on neither Wi-Fi nor mobile
	 * gets false; the loop always visits every network.
	 */
	public boolean haveNetworkConnection() {
		boolean haveWifi = false;
		boolean haveMobile = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()) {
				haveWifi = true;
			}
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnected()) {
				haveMobile = true;
			}
		}
		return haveWifi || haveMobile;
	}
}
