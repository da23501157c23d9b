/*
 * On a separate thread, shuts down the SIP provider, closes the DataHelper instance and resets
 * presence. All three steps are skipped when no provider exists.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.data.DataHelper;

final class ProviderShutdownThread extends Thread{
	final DialerService	service;
	
	ProviderShutdownThread(final DialerService service){
		this.service = service;
	}
	
	@Override
	public final void run(){
		if(service.sipProvider!=null){
			service.sipProvider.shutdown(false);
            DataHelper.getInstance(service).close();
			service.presenceManager.reset();
		}
	}
}
