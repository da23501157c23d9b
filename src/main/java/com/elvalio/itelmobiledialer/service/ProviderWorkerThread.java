/*
 * Runs the SIP provider's process method on its own thread; with no provider the thread ends at
 * once, and any exception is printed.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderWorkerThread extends Thread{
	final DialerService service;

	ProviderWorkerThread(DialerService service){
		this.service = service;
	}

	@Override
	public final void run(){
		try{
			if(service.sipProvider!=null){
				service.sipProvider.process();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
