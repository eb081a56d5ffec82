// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging,
// with only the members this app calls. There is no push service: register() makes this device's
// registration id itself (a random UUID, kept until unregister()), and a message is an Intent
// whose "message_type" extra tells its kind (a plain message when it has none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static GoogleCloudMessaging instance;

	private String registrationId;

	private GoogleCloudMessaging() {
	}

	/** One instance for the device, whatever the context. */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * This stub never throws the IOException that Play services' register gives when its servers
	 * can't be reached.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (registrationId == null) {
			registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		// Only forgets the id; nothing is sent.
		registrationId = null;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
