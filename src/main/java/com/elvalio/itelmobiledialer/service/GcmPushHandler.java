/*
 * Runs when a push message arrives and holds a screen-dim wake lock throughout. If a SIP provider
 * exists, it first sends a registration with argument 60. It then restarts the provider when the
 * provider is missing or not running, or resumes registration when a running provider has it
 * paused.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

final class GcmPushHandler implements Runnable {
	final DialerService service;

	GcmPushHandler(final DialerService dialerService) {
		this.service = dialerService;
	}

	@Override
	public final void run() {
		try {
			final PowerManager pm = (PowerManager) this.service.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM");
			wakeLock.acquire();
			try {
			
				if( this.service.sipProvider != null ) {
					Log.i("DialerService", "GCM GOT_PUSH sending registration");
					this.service.sipProvider.sendRegistration(60);
				}

				if (this.service.sipProvider == null || this.service.sipProvider.isRunning()==false) {
					// no running provider, so it is restarted
				
					Log.i("DialerService", "GCM GOT_PUSH restarting SIPProvider");
					service.restartSipProvider();
				} else { // we have a provider already
					if (this.service.sipProvider.isRegistrationPaused()) {

						Log.i("DialerService", "GCM GOT_PUSH resuming registration");
						this.service.sipProvider.resumeRegistration();
					
					}
				}
			} finally {
				// Released in finally, so the lock is dropped even when a provider call throws;
				// the outer catch then only prints the error.
				wakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
