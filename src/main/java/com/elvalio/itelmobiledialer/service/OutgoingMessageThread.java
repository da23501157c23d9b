/*
 * Sends one message, wrapped in a ByteArray, through the SIP provider on its own thread; nothing
 * is sent when the provider is null.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class OutgoingMessageThread extends Thread{
	final DialerService	service;
	final String message;
	
	OutgoingMessageThread(DialerService service, final String message){
		this.service = service;
		this.message = message;
	}
	
	@Override
	public final void run(){
		if( service.sipProvider != null )
			service.sipProvider.sendMessage( new ByteArray(message) );
	}	
}
