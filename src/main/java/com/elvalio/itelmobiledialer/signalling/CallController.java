/*
 * Controls during a call: microphone mute through AudioManager, and DTMF digits sent as SIP INFO
 * requests in the provider's current call dialog.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.media.AudioManager;

public final class CallController {
	final SIPProvider provider;
	final AudioManager audioManager;

	CallController(final SIPProvider provider, final Context context) {
		this.provider = provider;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public final void mute() {
		audioManager.setMicrophoneMute(true);
	}

	public final void unmute() {
		audioManager.setMicrophoneMute(false);
	}

	public final void sendDtmf(final char digit) {
		// Uses the current call's URI, To and Call-ID, so it only makes sense while a call exists.
		// Each tone is reported as lasting 160 ms.
		provider.request("INFO", provider.callUri, provider.callTo, provider.callId,
				"Content-Type: application/dtmf-relay\r\n", "Signal=" + digit + "\r\nDuration=160\r\n");
	}
}
