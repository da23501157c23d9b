/*
 * Receives the bind result for a DialerServiceBinder. On connect it stores the service from
 * ServiceRegistry, not from the IBinder argument, and wakes a thread waiting in getService. On
 * disconnect it clears the service and the bound flag, so a later bind() asks again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BinderConnection implements ServiceConnection
{
	final DialerServiceBinder owner;

	BinderConnection(DialerServiceBinder owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		this.owner.service = ServiceRegistry.getDialerService();
		Log.d("DialerServiceBinder", "Service connected");
		synchronized (owner.bindLock)
		{
			try
			{
				// notify must be called while holding bindLock, and it wakes only one waiter.
				owner.bindLock.notify();
				Log.d("DialerServiceBinder", "Releasing Service Lock");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		Log.d("DialerServiceBinder", "Service disconnected");
		this.owner.service = null;
		owner.bound = false;
	}
}
