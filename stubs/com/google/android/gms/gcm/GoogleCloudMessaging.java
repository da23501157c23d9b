/* Stand-in for Google's push registration, which no registry here serves: a new, unique token on each call. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(final Context context) {
		return instance;
	}

	public String register(final String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
