/*
 * Intercepts outgoing calls when dialer integration is enabled in preferences (the default) and
 * interception is switched on. It cancels the native call, shows the number in the service and
 * opens OutgoingCallDialogue. If the ignore flag is set, it lets that one call through and clears
 * the flag.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

final class OutgoingCallReceiver extends BroadcastReceiver {
	final DialerService	service;
	
	OutgoingCallReceiver(final DialerService service){
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent){
    	if(service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes){
	    	if(DialerService.ignoreNextOutgoingCall == false && DialerService.interceptOutgoingCalls){
		         final String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		         // Setting the result data to null cancels the outgoing call in the ordered
		         // broadcast.
		         setResultData(null);
		         
		         final Intent myIntent = new Intent(context, OutgoingCallDialogue.class);
		         myIntent.putExtra("phonenumber",phoneNumber);
		         
		         service.showNumber( phoneNumber );
		         // NEW_TASK is required to start an activity from a non-activity context such as
		         // the service.
		         myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         service.startActivity(myIntent);
	    	}
	    	else
	    		DialerService.ignoreNextOutgoingCall = false;
    	}
	}
}
