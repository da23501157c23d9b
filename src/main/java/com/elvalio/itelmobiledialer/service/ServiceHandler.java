/*
 * Dispatches messages on the given looper to DialerService.instance according to message.what. It
 * can stop the service, start voice or video calls, reject a call, start registration, or pass
 * text, status and SMS strings along. Codes 3 and 12 are consumed without action, and unknown
 * codes go to the base Handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ServiceHandler extends Handler
{
  public ServiceHandler(Looper looper)
  {
    super(looper);
  }

  @Override
  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
      case 7:
        // Only the stop case checks that an instance exists; every other case expects it to be
        // set.
        if (DialerService.instance != null)
        {
          DialerService.instance.stopSelf();
          Log.i("MobileDialer", "service stopped");
        }
        break;

      case 12:
      case 3:
        break;
      case 1:
        // obj must be the target String; 0 here selects a voice call and 1 below selects a video
        // call.
        DialerService.instance.startCall((String) message.obj, 0);
        break;

      case 15:
        DialerService.instance.startCall((String) message.obj, 1);
        break;

      case 10:
        DialerService.instance.rejectCall();
        break;

      case 11:
        DialerService.instance.startRegistration();
        break;

      case 13:
        DialerService.instance.handleTextEvent((String) message.obj);
        break;

      case 14:
        DialerService.instance.handleStatusEvent((String) message.obj);
        break;

      case 2:
        DialerService.instance.startSms((String) message.obj);
        break;

      default:
        super.handleMessage(message);
    }
  }
}
