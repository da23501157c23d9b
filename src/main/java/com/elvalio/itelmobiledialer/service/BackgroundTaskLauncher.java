/*
 * Runnable that starts a ProviderBackgroundTask for its DialerService on AsyncTask's shared thread
 * pool, so the work runs off the calling thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

final class BackgroundTaskLauncher implements Runnable {
	final DialerService service;

	BackgroundTaskLauncher(final DialerService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		new ProviderBackgroundTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
