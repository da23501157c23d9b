/*
 * Turns broadcast intents into service actions by reading the extras bundle and acting on the
 * first recognised key, checked in a fixed order, so an intent that carries several keys triggers
 * only the earliest one. Requests named by requesttype are queued on the service handler as
 * prepared tasks. Call, SMS, audio-routing and registration commands call DialerService or its SIP
 * provider directly on the receiver's thread. Intents without extras do nothing.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

import java.io.File;

final class CommandReceiver extends BroadcastReceiver{
	final DialerService	service;
	
	CommandReceiver(final DialerService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// getExtras returns null when the intent carries no extras, which the next check covers.
		final Bundle bundle = intent.getExtras();
		if (bundle != null) 
		{
			if (bundle.containsKey("requesttype")) {
				// getString still yields null when the key holds a non-string value, hence the
				// null check below.
				final String reqType = bundle.getString("requesttype");
				if (reqType != null) {
					// Matching ignores case, so SIGNUP and signup both post signupTask; an unknown
					// request type does nothing.
					if (reqType.equalsIgnoreCase("signup"))
						service.handler.post( service.signupTask );
					else if (reqType.equalsIgnoreCase("voicecall"))
						service.handler.post( service.voiceCallTask );
					else if (reqType.equalsIgnoreCase("pinverification"))
						service.handler.post( service.pinVerificationTask);
				}
			} else if (bundle.containsKey("shownumber")) {
				final String target = bundle.getString("shownumber");
				service.showNumber( target );
			} else if (bundle.containsKey("startcall")) {
				final String target = bundle.getString("startcall");
				// The second argument of startCall picks the call type: 0 here for voice, 1 below
				// for video.
				service.startCall(target, 0);
			} else if (bundle.containsKey("startvideocall")) {
				final String target = bundle.getString("startvideocall");
				service.startCall(target, 1);
			} else if (bundle.containsKey("callivr")) {
				// A zero-length extension means none is configured, and no call is placed.
				if (service.profile.IVR_EXTENSION.length != 0) {
					final String target = service.profile.IVR_EXTENSION.toString();
					service.startCall(target, 0);
				}
			} else if (bundle.containsKey("callvoicemail")) {
				if (service.profile.VOICE_MAIL_EXTENSION.length != 0) {
					final String target = service.profile.VOICE_MAIL_EXTENSION.toString();
					service.startCall(target, 0);
				}
			} else if (bundle.containsKey("callsupport")) {
				if (service.profile.SUPPORT_EXTENSION.length != 0) {
					final String target = service.profile.SUPPORT_EXTENSION.toString();
					service.startCall(target, 0);
				}
			} else if (bundle.containsKey("acceptcall")) {
				// Accepting passes an empty target together with the call type recorded for the
				// pending incoming call.
				service.startCall("", service.sipProvider.incomingCallType);
			} else if (bundle.containsKey("rejectcall")) {
				service.rejectCall();
			} else if (bundle.containsKey("sendsms")) {
				final String[] to1 = bundle.getStringArray("to1");
				final String compose = bundle.getString("compose");
                // The message is dropped without notice while no provider exists or it is not
                // registered, and also when no recipient array is given.
                if( service.sipProvider==null || SIPProvider.registered==false )
                	return;
                if( to1==null )
                	return;
				for( int i=0; i != to1.length; i++ ) {
					// Each recipient is normalised with the service's country code and gets its
					// own sendSms call, all carrying the same compose text.
					service.sipProvider.sendSms(com.elvalio.itelmobiledialer.util.NumberUtil.normalize(to1[i], service.getCountryCode()), compose);
				}
			} else if (bundle.containsKey("startsms")) {
				final String target = bundle.getString("startsms");
                service.startSms( target );
			} else if (bundle.containsKey("creategroup")) {
				final String[] to1 = bundle.getStringArray("creategroup");
			} else if (bundle.containsKey("startims")) {
				final String displayname = bundle.getString("startims");
			} else if (bundle.containsKey("outgoingmessage")) {
				final String[] data = bundle.getStringArray("outgoingmessage");
			} else if (bundle.containsKey("outgoingfile")) {
				final String[] fileinformation = bundle.getStringArray("outgoingfile");
                // Index 0 must hold at least two characters, and index 1 is read as the file path;
                // the file must exist, be readable and be non-empty, or a toast says it can't be
                // sent.
                if (fileinformation == null || fileinformation[0] == null || fileinformation[0].length() <= 1)
                    return;
                final File file = new File(fileinformation[1]);
                if (!file.exists() || !file.canRead() || file.length() <= 0L)
                	Toast.makeText( service, R.string.invalid_file_can_not_send, Toast.LENGTH_LONG).show();
			} else if (bundle.containsKey("outgoinggroupmessage")) {
				final String[] data = bundle.getStringArray("outgoinggroupmessage");
                if (data == null || data[0] == null || data[0].length() == 0) 
                	return;
			} else if (bundle.containsKey("changegroupname")) {
				final String[] data = bundle.getStringArray("changegroupname");
			} else if (bundle.containsKey("addgroupmember")) {
				final String[] data = bundle.getStringArray("addgroupmember");
			} else if (bundle.containsKey("removegroupmember")) {
				final String[] data = bundle.getStringArray("removegroupmember");
			} else if (bundle.containsKey("leavegroup")) {
				final String target = bundle.getString("leavegroup");
			} else if (bundle.containsKey("changestatus")) {
                if (service.sipProvider != null && SIPProvider.registered) {
                }
			} else if (bundle.containsKey("get_rate_duration")) {
				final String callNumber = bundle.getString("get_rate_duration");
				// A null number is skipped, so requestRateDuration only gets a real value.
				if (callNumber != null) 
					service.requestRateDuration( callNumber);
            } else if (bundle.containsKey("from_call")) {
                final String data = bundle.getString("from_call");

                // Putting the constant first in equals keeps a null from_call value from throwing,
                // and null matches no branch.
                if ("accept".equals(data)) {
                    service.startCall("", service.sipProvider.incomingCallType);
                } else if ("reject".equals(data)) {
                    service.rejectCall();
                } else if ("start_bluetooth".equals(data)) {
                	service.sipProvider.audioRouter.startBluetooth();
                } else if ("stop_bluetooth".equals(data)) {
                	service.sipProvider.audioRouter.stopBluetooth();
                } else if ("start_speaker".equals(data)) {
                	service.sipProvider.audioRouter.startSpeaker();
                } else if ("stop_speaker".equals(data)) {
                	service.sipProvider.audioRouter.stopSpeaker();
                } else if ("start_mute".equals(data)) {
                	service.sipProvider.callController.mute();
                } else if ("stop_mute".equals(data)) {
                	service.sipProvider.callController.unmute();
                } else if ("start_sound".equals(data)) {
                	final com.elvalio.itelmobiledialer.media.AudioRouteManager router = service.sipProvider.audioRouter;
                } else if ("stop_sound".equals(data)) {
                	final com.elvalio.itelmobiledialer.media.AudioRouteManager router = service.sipProvider.audioRouter;
                }
            } else if (bundle.containsKey("send_dtmf")) {
                final String key = bundle.getString("send_dtmf");
                // Only the first character of the send_dtmf string is sent as the DTMF digit.
                service.sipProvider.callController.sendDtmf(key.charAt(0));
            } else if (bundle.containsKey("restart_sip_provider")) {
                service.restartSipProvider();
            } else if (bundle.containsKey("start_registration")) {
                service.startRegistration();
            } else if( bundle.containsKey("GET_REGISTRATION_STATUS") ) {
            	// Stays empty while unregistered, so the balance line receives an empty string
            	// instead of an old balance.
            	String current_credit = "";
            	if( SIPProvider.registered ) {
            		// For example, a balance of 5.20 with currency USD gives the balance_colon
            		// text followed by "5.20 USD".
            		current_credit = service.getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            	}
            	// Balance and registration state are pushed before the status text, each through
            	// its own service method.
            	service.updateBalanceText( current_credit );
            	service.updateRegistrationState( SIPProvider.registered );
            	
            	
            	final String registrationMsg;
            	if( SIPProvider.registered ) {
            		registrationMsg = service.getString(R.string.registered);
            	} else {
            		registrationMsg = service.getString(R.string.registering);
            	}
            	service.updateStatusText( registrationMsg );
            	// The status is passed on through forwardStatusUpdate only when forwardStatus is
            	// set.
            	if( service.forwardStatus ) {
                	service.forwardStatusUpdate();
                }
            }
		}
	}
}
