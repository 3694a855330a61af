/*
 * Posts the manager's token as JSON to the URL built by GcmManager.registerWithServer on a
 * background thread, then handles the outcome on the UI thread. postRegistration fills a
 * RegisterResult with the response body on 200 or 201, or with error text otherwise. onPostExecute
 * stores a non-empty body as the MnsInstallationId preference and marks the manager registered. It
 * logs an analytics event for every outcome.
 */
package com.selbelix.engine.helpers;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ConfigManager;

final class ServerRegisterTask extends AsyncTask {
    final GcmManager manager;
    /**
     * Kept in a field so the finally block can disconnect it.
     */
    HttpURLConnection connection;

    ServerRegisterTask(GcmManager manager, String url) {
        super();
        this.manager = manager;
        this.url = url;
    }

    private RegisterResult postRegistration() {
        // A fresh result has both fields null.
        RegisterResult result = new RegisterResult(manager);

        try {

            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 30000 ms, a 30-second read timeout.
            int timeout = 30000;
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            // The body is, for example, {"androidRegistrationId":"abc"}.
            jsonParam.put("androidRegistrationId", manager.registrationId);

            DataOutputStream outStream = new DataOutputStream(connection
                    .getOutputStream());
            outStream.write(jsonParam.toString().getBytes("UTF8"));

            outStream.flush();
            outStream.close();

            // Waits for the server's reply after the body has been written.
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
            // 201 and 200 both count as success. Body lines are joined without line breaks, so "a"
            // and "b" become "ab".
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_OK: {
                StringBuffer buffer = new StringBuffer();
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                reader = null;
                result.data = buffer.toString();
                break;
            }
            default:
                // Any other code becomes error text such as "404 Not Found", and data stays null.
                result.error = (new StringBuilder(String
                        .valueOf(responseCode))).append(" ")
                        .append(connection.getResponseMessage()).toString();
            }
        } catch (IOException e) {
            // Connection, stream and JSON failures all end up as error text.
            result.error = e.getLocalizedMessage();
        } catch (JSONException e) {
            result.error = e.getLocalizedMessage();
        } finally {
            // Runs on every path, including after a caught exception.
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    protected final Object doInBackground(Object params[]) {
        return postRegistration();
    }

    /**
     * Runs on the UI thread. An error is logged as registeredForPushError with its text. An empty
     * body is logged as empty_data and leaves registered false, so a later canRegister check still
     * allows a new post.
     */
    protected final void onPostExecute(Object registerResultObj) {
        RegisterResult result = (RegisterResult) registerResultObj;
        if (result.error == null) {
            if (!TextUtils.isEmpty(result.data)) {
                ConfigManager.getInstance().setPreference(result.data,
                        "MnsInstallationId", String.class);
                // canRegister now returns false, so no further posts are made.
                manager.registered = true;
                Analytics
                        .getInstance()
                        .logEvent(
                                "registeredForPush",
                                String
                                        .format(Locale.US,
                                                "mnsInstallationId=%s&token=%s",
                                                StringUtils
                                                        .sanitize(result.data),
                                                StringUtils
                                                        .sanitize(manager.registrationId)));
            } else {
                Analytics
                        .getInstance()
                        .logEvent(
                                "registeredForPushError",
                                String
                                        .format(
                                                Locale.US,
                                                "error=empty_data&token=%s",
                                                StringUtils
                                                        .sanitize(manager.registrationId)));
            }
        } else {
            Analytics.getInstance().logEvent(
                    "registeredForPushError",
                    String.format(Locale.US, "error=%s&token=%s",
                            StringUtils.sanitize(result.error),
                            StringUtils.sanitize(manager.registrationId)));

        }
    }

    private final String url;
}
