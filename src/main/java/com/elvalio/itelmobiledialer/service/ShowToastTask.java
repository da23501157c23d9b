/*
 * Shows the stored text as a long toast; it is posted as a Runnable so the toast is made on the
 * handler's thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class ShowToastTask implements Runnable{
	final DialerService	service;
	final String	text;
	
	ShowToastTask(final DialerService service, final String text){
		this.service = service;
		this.text = text;
	}
	
	@Override
	public final void run(){
		Toast.makeText(service, text, Toast.LENGTH_LONG).show();
	}
}
