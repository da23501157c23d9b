/*
 * Fetches a push registration token off the main thread. Back on the main thread, it stores the
 * token in the MobileDialer shared preferences under gcm_registration_id.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GcmTokenTask extends AsyncTask {
  final GcmTokenManager owner;

  public GcmTokenTask(GcmTokenManager owner) {
    this.owner = owner;
  }

  private String fetchRegistrationId() {
    String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    String token = "";
    // An IOException or NullPointerException leaves the token empty, and onPostExecute treats an
    // empty token as nothing to store.
    try {
      token = GoogleCloudMessaging.getInstance(owner.context).register(GOOGLE_PROJECT_ID);
    } catch (IOException | NullPointerException e) {}
    return token;
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return fetchRegistrationId();
  }

  @Override
  protected final void onPostExecute(Object result) {
    String token = (String) result;
    String currentRegToken = owner.context.getSharedPreferences("MobileDialer", 0).getString("gcm_registration_id", "");
    // Only a non-empty token that differs from the stored one is written, so an unchanged token
    // causes no preference write.
    if (!token.isEmpty() && !currentRegToken.equals(token))
      owner.context.getSharedPreferences("MobileDialer", 0).edit().putString("gcm_registration_id", token).commit();
  }
}
