/*
 * Keeps one shared instance that joins a cached push token, an app-version check and a server
 * registration. start reads the token saved in ConfigManager preferences and drops it when it was
 * saved under a different versionCode. If no token is left, it runs TokenFetchTask; otherwise it
 * may post registration. configure supplies the base URL, instance id and sender id. start,
 * configure and TokenFetchTask's completion each call registerWithServer only when canRegister
 * holds, so the post happens once all four values are present, in whatever order they arrive.
 * ServerRegisterTask sets registered on success, which stops later posts.
 */
package com.selbelix.engine.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selbelix.engine.general.ConfigManager;

public final class GcmManager {
    /**
     * Package-private fields are read and written directly by TokenFetchTask and
     * ServerRegisterTask.
     */
    String senderId;
    private String appInstanceId;
    private String baseUrl;
    com.google.android.gms.b.a gcmClient;
    String registrationId;
    boolean registered;

    /**
     * Returns the installed versionCode. A missing package is rethrown unchecked, so callers never
     * receive the zero default.
     */
    static int getAppVersion(Context context) {
        int version = 0;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {

            throw new RuntimeException("Could not get package name: " + ex);
        }
        return version;
    }

    /**
     * Creates the instance on first use. Being synchronized, concurrent first calls get the same
     * object.
     */
    public static synchronized GcmManager getInstance() {
        if (instance == null)
            instance = new GcmManager();
        return instance;
    }

    final void registerWithServer() {
        // For example, baseUrl "api/" and instance id "7" give
        // "api/registrations?app-instance-id=7&version=1.0.0".
        String url = (new StringBuilder(String.valueOf(baseUrl)))
                .append("registrations?app-instance-id=").append(appInstanceId)
                .append("&version=1.0.0").toString();
        (new ServerRegisterTask(this, url)).execute(new Void[] { null, null,
                null });
    }

    final boolean canRegister() {
        // True only when all four strings are non-empty and no post has succeeded yet.
        return !TextUtils.isEmpty(baseUrl)
                && !TextUtils.isEmpty(appInstanceId)
                && !TextUtils.isEmpty(registrationId)
                && !TextUtils.isEmpty(senderId) && !registered;
    }

    public final void start(Activity activity) {
        Context context = activity.getApplicationContext();
        String str = "";
        int status = com.google.android.gms.common.g.a(activity);
        boolean supported = false;
        // A non-zero status counts as unsupported, and start then does nothing more.
        if (status != 0) {
            com.google.android.gms.common.g.a(status);
            str = (new StringBuilder(
                    "GooglePlayServices is not supported. errorCode: ")).append(
                    status).toString();
        } else {
            supported = true;
        }

        if (supported) {
            gcmClient = com.google.android.gms.b.a.a(context);
            str = (String) ConfigManager.getInstance().getPreference(
                    "GcmRegistrationId", String.class);
            if (TextUtils.isEmpty(str)) {
                str = "";
            } else {
                int registeredVersion = ((Integer) ConfigManager.getInstance()
                        .getPreference("GcmRegIdAppVersion", Integer.class))
                        .intValue();
                int currentVersion = getAppVersion(context);
                // A token saved under another versionCode is discarded. For example, stored 3 and
                // current 4 force a fresh fetch.
                if (registeredVersion != currentVersion) {
                    str = "";
                }
            }
            registrationId = str;
            // The fetch runs asynchronously, and its token reaches registration through
            // TokenFetchTask.onPostExecute.
            if (TextUtils.isEmpty(registrationId))
                (new TokenFetchTask(this, context)).execute(new Void[] { null,
                        null, null });
            else if (canRegister())
                registerWithServer();
        }
    }

    /**
     * Can run before or after start, and triggers the post if it supplies the last missing value.
     */
    public final void configure(String baseUrl, String appInstanceId,
            String senderId) {
        this.baseUrl = baseUrl;
        this.appInstanceId = appInstanceId;
        this.senderId = senderId;
        if (canRegister())
            registerWithServer();
    }

    private static GcmManager instance = null;
}
