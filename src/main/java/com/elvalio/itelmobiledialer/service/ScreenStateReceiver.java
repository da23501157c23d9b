/*
 * Reacts to screen-on and screen-off broadcasts. On screen-on it cancels the pending alarm, then
 * resumes paused registration on a running provider or restarts a stopped one. Screen-off is
 * handed to handleScreenOff.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenStateReceiver extends BroadcastReceiver {
	final DialerService	service;

	ScreenStateReceiver(final DialerService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.d("DialerService", "Screen is ON: android.intent.action.SCREEN_ON");

			if (this.service.alarmManager != null)
				this.service.alarmManager.cancel(this.service.alarmIntent);

			// A running provider whose registration is not paused is left alone, and nothing
			// happens when there is no provider.
			if (this.service.sipProvider != null && this.service.sipProvider.isRegistrationPaused() && this.service.sipProvider.isRunning() ) {
				this.service.sipProvider.resumeRegistration();
			} else if( this.service.sipProvider!=null && this.service.sipProvider.isRunning()==false) {
				service.restartSipProvider();
			}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d("DialerService", "Screen is OFF: android.intent.action.SCREEN_OFF");
			service.handleScreenOff();
		}
	}
}
