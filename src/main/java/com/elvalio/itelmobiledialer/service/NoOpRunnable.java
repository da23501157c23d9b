/*
 * A Runnable whose run method does nothing, holding a DialerService reference.
 */
package com.elvalio.itelmobiledialer.service;

final class NoOpRunnable implements Runnable
{
  final DialerService	service;
  
  NoOpRunnable(final DialerService dialerService)
  {
    this.service = dialerService;
  }
  
  @Override
  public final void run()
  {
  }
}
