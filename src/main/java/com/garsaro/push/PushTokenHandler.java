/*
 * Gets a GCM registration token and passes it, with facts about the device, to NetworkEngine for
 * registration with the backend. The one shared instance needs setContext, setSenderId and
 * setAppId before register is called. register checks Google Play Services, then either fetches a
 * token on an AsyncTask or registers without one. Both paths end in registerWithServer, which
 * gathers UDID, app version, locale, UTC offset, zone name and model and calls
 * NetworkEngine.registerDevice.
 */
package com.garsaro.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

public class PushTokenHandler {

    private static PushTokenHandler instance;

    private Context context;

    private String senderId, appId;

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Forwards the id to NetworkEngine, which sends it in its registration request.
     */
    public void setAppId(String appId) {
        this.appId = appId;
        NetworkEngine.getInstance().setAppId(appId);
    }

    private PushTokenHandler() {
    }

    public static PushTokenHandler getInstance() {
        if (instance == null) {
            instance = new PushTokenHandler();
        }
        return instance;
    }

    public void setContext(Context c) {
        context = c;
    }

    /**
     * Needs context to be set. pushToken may be null, and then the device registers without a
     * token.
     */
    public void registerWithServer(String pushToken) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String appVersion = "1.0";
        try {
            // If the package is not found, "1.0" is kept, which matches the default that
            // NetworkEngine stores.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Locale.toString gives forms such as "en_US".
        String language = Locale.getDefault().toString();
        // The raw offset ignores daylight saving, and integer division truncates toward zero.
        // UTC+5:30 (19,800,000 ms) gives 5, and UTC-3:30 gives -3.
        int hoursOffset = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
        String zone = TimeZone.getDefault().getDisplayName(Locale.US);
        String model = Build.MODEL;

        NetworkEngine.getInstance().registerDevice(udid, appVersion, language, hoursOffset, zone, model, pushToken);
    }

    private boolean isPlayServicesAvailable(Activity activity) {
        boolean isAvailable = false;
        switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)) {
            case ConnectionResult.SUCCESS:
                isAvailable = true;
                break;
            // There is no break here, so this case logs both messages and returns false.
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Log.i("PHPushTokenHandler", "Need to update Google Play Services.");
            default:
                Log.i("PHPushTokenHandler", "Problems in Google Play Services.");
        }
        return isAvailable;
    }

    private void registerInBackground() {
        // Runs on an AsyncTask because gcm.register is a blocking network call.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return performRegistration(params);
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute runs on the main thread and only logs the outcome.
                logResult(msg);
            }

            protected String performRegistration(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regId = gcm.register(senderId);
                    msg = "Device registered, registration ID: " + regId;

                    // This runs on the worker thread, so NetworkEngine.registerDevice reposts
                    // itself to the main looper.
                    registerWithServer(regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // A failed token fetch still registers the device, just without a push token.
                    registerWithServer(null);
                }
                return msg;
            }

            protected void logResult(String msg) {
                Log.i("PHPushTokenHandler", msg + "\n");
            }
        }.execute(null, null, null);
    }

    public void register(Activity activity) {
        if (isPlayServicesAvailable(activity)) {
            registerInBackground();
        } else {
            Log.i("PHPushTokenHandler", "No valid Google Play Services APK found.");
            // Without Play Services the device is still registered, but with no push token.
            registerWithServer(null);
        }
    }
}
