/*
 * Binds a caller's context to DialerService and lets the caller block until the connection
 * arrives. bind() sends the request once, BinderConnection sets service and notifies bindLock, and
 * getService() waits for that notify. unbind() releases the binding, and the bound flag keeps
 * repeated calls from acting twice.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public final class DialerServiceBinder
{
	private Context context = null;
	volatile DialerService service 	= null;
	volatile boolean bound 	= false;
	Object bindLock					= new Object();
	private ServiceConnection connection = new BinderConnection(this);
	
	public DialerServiceBinder(Context serviceContext)
	{
		context = serviceContext;
	}
	
	public final DialerServiceBinder bind()
	{
		if(!bound)
		{
			Log.d("DialerServiceBinder", "Requested for binding service");
			context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
			// bound is set as soon as the request is made, before the connection callback, so
			// getService can be entered while service is still null.
			bound = true;
			Log.d("DialerServiceBinder", "Requested for binding service");
		}
		return this;
	}
	
	public final void unbind()
	{
		if(bound)
		{
			context.unbindService(connection);
			bound = false;
			Log.d("DialerServiceBinder", "Service unbinded");
		}
	}
	
	public final DialerService getService()
	{
		if(bound)
		{
			Log.d("DialerServiceBinder", "Get bounded service");
			int attempt = 0;
			// Waits for at most 20 rounds of up to one second each, about 20 s in total, then
			// returns whatever service holds, which may be null; a notify ends a round early.
			while(service == null)
			{
				Log.d("DialerServiceBinder", "Service not yet connected");
				synchronized (bindLock)
				{
					try{
						bindLock.wait(1000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				attempt++;
				if(attempt==20) return service;
			}
			if(service != null)
			{
				Log.d("DialerServiceBinder", "Returning service object");
				return service;
			}
			else
				return service;
		}
		else
			return null;
	}
}
