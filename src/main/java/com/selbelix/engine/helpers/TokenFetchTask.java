/*
 * Gets a token for the manager's sender id on a background thread. The token is then saved with
 * the current versionCode in ConfigManager preferences, and registration is posted if canRegister
 * holds.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import com.selbelix.engine.general.ConfigManager;

final class TokenFetchTask extends AsyncTask {

    private final Context context;

    TokenFetchTask(GcmManager manager, Context context) {
        super();
        this.manager = manager;
        this.context = context;
    }

    /**
     * Creates the client here if start has not. An IOException gives null, and onPostExecute then
     * changes nothing.
     */
    private String fetchToken() {
        String s = null;
        try {
            if (manager.gcmClient == null)
                manager.gcmClient = com.google.android.gms.b.a.a(context);
            s = manager.gcmClient.a(manager.senderId);
        } catch (IOException ex) {
        }
        return s;
    }

    protected final Object doInBackground(Object params[]) {
        return fetchToken();
    }

    protected final void onPostExecute(Object obj) {
        String token = (String) obj;
        if (token != null) {
            manager.registrationId = token;
            int version = GcmManager.getAppVersion(context);
            ConfigManager.getInstance().setPreference(token,
                    "GcmRegistrationId", String.class);
            // The version is saved beside the token so start can discard the token after an app
            // update.
            ConfigManager.getInstance().setPreference(Integer.valueOf(version),
                    "GcmRegIdAppVersion", Integer.class);
            if (manager.canRegister())
                manager.registerWithServer();
        }
    }

    final GcmManager manager;
}
