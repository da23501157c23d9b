/*
 * Reads the account's settings from SharedPreferences once, into final fields. Later preference
 * changes are not seen until a new Profile is built, which is what DialerServiceTest does after
 * turning "im" off.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class Profile {
	public final ByteArray IVR_EXTENSION;
	public final ByteArray VOICE_MAIL_EXTENSION;
	public final ByteArray SUPPORT_EXTENSION;
	public final boolean IM;

	public Profile(final SharedPreferences preferences) {
		IVR_EXTENSION = new ByteArray(preferences.getString("ivr_extension", ""));
		VOICE_MAIL_EXTENSION = new ByteArray(preferences.getString("voicemail_extension", ""));
		SUPPORT_EXTENSION = new ByteArray(preferences.getString("support_extension", ""));
		// When the "im" key is absent, instant messaging counts as on.
		IM = preferences.getBoolean("im", true);
	}
}
