/*
 * Creates the service's SIP provider on the first run and then starts it, so later runs start the
 * existing provider again instead of replacing it.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class SipProviderStarter implements Runnable
{
  final DialerService	service;

  public SipProviderStarter(DialerService instance)
  {
    this.service = instance;
  }

  @Override
  public final void run()
  {
    if (service.sipProvider == null)
      service.sipProvider = new SIPProvider(service);

    service.sipProvider.start();
  }
}
