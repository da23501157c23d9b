/*
 * Runs the SIP provider's cleanup on a separate thread and does nothing when no provider exists.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderCleanupThread extends Thread{
	final DialerService service;

	ProviderCleanupThread(final DialerService dialerService){
		this.service = dialerService;
	}

	@Override
	public final void run(){
		if( service.sipProvider != null ) {
			service.sipProvider.cleanup();
		}
	}
}
