/*
 * Pauses SIP registration through the service and, if an alarm manager exists, cancels the
 * service's pending alarm. Any exception is printed and swallowed, so the thread that runs the
 * task keeps going.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

final class PauseRegistrationTask implements Runnable {
	final DialerService service;

	PauseRegistrationTask(final DialerService instance) {
		this.service = instance;
	}

	@Override
	public final void run() {
		try {
			Log.i("DialerService", "PauseRegistration pausing registration now...");
			service.pauseRegistration();
			if (this.service.alarmManager != null)
				this.service.alarmManager.cancel(this.service.alarmIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
