/*
 * Wraps the system AudioManager to switch in-call audio to a Bluetooth SCO headset or to the
 * speakerphone, and back.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

public final class AudioRouteManager {
	final AudioManager audioManager;

	public AudioRouteManager(final Context context) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The SCO link is started before routing is turned on; stopBluetooth reverses the order,
	 * turning routing off before it closes the link.
	 */
	public final void startBluetooth() {
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}

	public final void stopBluetooth() {
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	public final void startSpeaker() {
		audioManager.setSpeakerphoneOn(true);
	}

	public final void stopSpeaker() {
		audioManager.setSpeakerphoneOn(false);
	}
}
