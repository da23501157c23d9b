/*
 * Keeps the static DialerService.gsmCallActive flag in step with the phone's cellular call state.
 * While a SIP call is answered (callState _200_OK), it marks the SIP provider as interrupted when
 * the cellular line goes off-hook and clears that mark when the line returns to idle.
 */
package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

final class CallStateListener extends PhoneStateListener {
	final DialerService service;
	
	CallStateListener(final DialerService instance) {
		this.service = instance;
	}
	
	@Override
	public final void onCallStateChanged(final int state, final String incomingNumber){
		super.onCallStateChanged(state, incomingNumber);
		// Any state other than idle, ringing included, counts as an active cellular call.
		if (state == TelephonyManager.CALL_STATE_IDLE)
			DialerService.gsmCallActive = false;
		else
			DialerService.gsmCallActive = true;
		if ( state == TelephonyManager.CALL_STATE_OFFHOOK && service.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
			service.sipProvider.interruptedByGsm = true;
		} else if ( state == TelephonyManager.CALL_STATE_IDLE && service.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
			service.sipProvider.interruptedByGsm = false;
		}
	}
}
