/*
 * Reacts to content changes by queuing a SubscriptionSyncTask on the service handler. It does so
 * only when the profile does not turn IM off and the SIP provider exists and is registered, and at
 * most once per syncInterval.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class ContactsObserver extends ContentObserver{
	final DialerService service;

	ContactsObserver(DialerService dialerService) {
		super( null );
		this.service = dialerService;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return true;
	}
	
	@Override
	public final void onChange(final boolean selfChange){
		super.onChange(selfChange);
	    if( service.profile!=null && service.profile.IM==false )
	    	return; // no IM at all
	    if( service.sipProvider==null )
	    	return;
		if (SIPProvider.registered) {
			service.lastChangeTime = System.currentTimeMillis();
			// With a syncInterval of 30000 ms, a change 10 s after the last sync is skipped and
			// one 40 s after queues a sync; lastChangeTime is recorded in both cases.
			if (service.lastChangeTime - service.lastSyncTime > service.syncInterval) {
				service.handler.post( new SubscriptionSyncTask( ContactsObserver.this ) );
				service.lastSyncTime = System.currentTimeMillis();
			}
		}
	}
}
