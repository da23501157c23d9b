/*
 * An AsyncTask that runs the SIP provider's performBackgroundWork off the main thread, reaching
 * the provider through its BackgroundTaskLauncher's service.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

final class ProviderBackgroundTask extends AsyncTask<Object, Object, Object> {

	final BackgroundTaskLauncher	owner;

	ProviderBackgroundTask(BackgroundTaskLauncher launcher) {
		this.owner = launcher;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		owner.service.sipProvider.performBackgroundWork();

		return null;
	}
}
