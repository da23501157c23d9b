/*
 * A Runnable that sends text to the stored number through the SIP provider when it runs; the
 * provider must exist by then.
 */
package com.elvalio.itelmobiledialer.service;

final class SendTextTask implements Runnable
{
  final DialerService	service;
  final String number;

  SendTextTask(final DialerService service, final String number)
  {
    this.service = service;
    this.number = number;
  }

  @Override
  public final void run()
  {
    service.sipProvider.sendText(this.number);
  }
}
