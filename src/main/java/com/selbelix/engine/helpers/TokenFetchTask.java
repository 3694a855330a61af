package com.selbelix.engine.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import com.selbelix.engine.general.ConfigManager;

/**
 * Fetches a token for senderId off the UI thread, then stores it together with the app version.
 */
final class TokenFetchTask extends AsyncTask {

    private final Context context;

    TokenFetchTask(GcmManager manager, Context context) {
        super();
        this.manager = manager;
        this.context = context;
    }

    private String fetchToken() {
        String s = null;
        try {
            if (manager.gcmClient == null)
                manager.gcmClient = com.google.android.gms.b.a.a(context);
            s = manager.gcmClient.a(manager.senderId);
        } catch (IOException ex) {
            String msg;
            msg = "Error registering for GCM: " + ex.getLocalizedMessage();

        }
        return s;
    }

    protected final Object doInBackground(Object params[]) {
        return fetchToken();
    }

    /**
     * Token and version are saved together so start can spot a stale token after an upgrade. The
     * post to the server still waits for canRegister, for example until configure has supplied
     * baseUrl.
     */
    protected final void onPostExecute(Object obj) {
        String token = (String) obj;
        if (token != null) {
            manager.registrationId = token;
            int version = GcmManager.getAppVersion(context);
            ConfigManager.getInstance().setPreference(token,
                    "GcmRegistrationId", String.class);
            ConfigManager.getInstance().setPreference(Integer.valueOf(version),
                    "GcmRegIdAppVersion", Integer.class);
            String msg = (new StringBuilder(
                    "Saving GCM registration Id: ")).append(token).append(
                    " for app version: ").append(version)
                    .toString();
            if (manager.canRegister())
                manager.registerWithServer();
        } else {
            String error = "";
            String msg = (new StringBuilder(
                    "Failed to get token, error: ")).append(error).toString();

        }
    }

    final GcmManager manager;
}
