/*
 * Any broadcast it receives runs the service's sync on the receiver's thread; the intent's content
 * is never read.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SyncReceiver extends BroadcastReceiver{
	final DialerService	service;
	
	SyncReceiver(final DialerService service)
	{
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent){
		service.sync();
	}
}
