/*
 * Starts fetching a push registration token in the background through GcmTokenTask.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

public final class GcmTokenManager {
  Context  context;

  public GcmTokenManager(Context context) {
    this.context = context;
  }

  public void registerGcm() {
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    Log.d("debug", "device level " + currentapiVersion);

    // On API level 15 and below, a Google account must be present; without one the user sees a
    // toast and no fetch starts.
    if (currentapiVersion <= 15) {
      boolean available = AccountManager.get(context).getAccountsByType("com.google").length > 0;
      if (!available) {
        Toast.makeText(context, R.string.you_need_to_login_to_your_google_account, Toast.LENGTH_LONG).show();
        return;
      }
    }
    // From API 11 the task runs on the thread-pool executor, so it does not queue behind other
    // AsyncTasks; older versions use plain execute.
    if (android.os.Build.VERSION.SDK_INT >= 11)
      new GcmTokenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    else
      new GcmTokenTask(this).execute((Object[]) null);
  }
}
