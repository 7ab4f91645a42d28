/*
 * Registers this device with a backend over HTTP and keeps the server's device id, UDID, app
 * version and push token in the default SharedPreferences. getInstance builds one shared engine,
 * whose constructor prepares the AsyncHttpClient and, for an https base URL, a TLS socket factory.
 * init must run before registerDevice, because it loads the stored values that choose the request.
 * registerDevice posts a new-device request when no id is stored, an update when the app version
 * or push token differs, and nothing otherwise. The success handlers then write the accepted
 * values back to preferences.
 */
package com.garsaro.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

public class NetworkEngine {

    private static NetworkEngine instance;

    protected Context context;
    protected SharedPreferences preferences;

    /**
     * Sent as api_secret in both kinds of request.
     */
    final String apiSecret = "YOUR_API_SECRET";

    /**
     * Preference keys that loadPreferences reads and the success handlers write.
     */
    final String keyDeviceId = "DEVICE_ID";
    final String keyUdid = "UDID";
    final String keyAppVersion = "APP_VERSION";
    final String keyPushToken = "PUSH_TOKEN";
    final String paramApiSecret = "api_secret";

    /**
     * Form field names for the POST bodies. paramId is also the JSON field read from the
     * registration answer.
     */
    final String paramUdid = "udid";
    final String paramAppId = "ApplicationId";
    final String paramId = "id";
    final String paramAppVersion = "appVersion";
    final String paramLanguageCode = "languageCode";
    final String paramTimeDifference = "timeDifference";
    final String paramTimeZone = "timeZone";
    final String paramName = "name";
    final String paramPushToken = "pushToken";
    final String paramOs = "os";
    final String paramModel = "model";

    /**
     * Zero means the server has not assigned an id yet, which makes registerDevice send the full
     * registration.
     */
    protected int deviceId;
    protected String udid, appVersion, pushToken, appId;

    // loopj 1.4.4 holds a response handler only weakly, so the one in flight is kept here until it has answered
    protected JsonHttpResponseHandler pendingHandler;

    /**
     * Taken from the system property push.baseUrl when it is set. The constructor installs the TLS
     * factory only when this starts with "https".
     */
    protected String baseUrl = System.getProperty("push.baseUrl", "https://backend.example");

    /**
     * Called from PushTokenHandler.setAppId. The value is sent as ApplicationId only in the
     * new-device request.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Apache socket factory that does TLS through its own SSLContext, built from the default
     * TrustManagerFactory. It checks the host name on sockets layered over an existing connection.
     */
    public class SystemTrustSocketFactory extends SSLSocketFactory {
        /**
         * This field initializer runs before the constructor body, so the context exists when
         * sslContext.init is called below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SystemTrustSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(keyStore);
            // Server certificates are checked against the platform's trusted CAs
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            // Both createSocket overrides build sockets from this context, not from the one the
            // superclass set up with keyStore.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // verify throws when the server certificate does not match host, so the layered socket
            // is not returned in that case.
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // An unconnected socket from the same context, connected later by its caller.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    private NetworkEngine() {
        httpClient = new AsyncHttpClient();
        // For an http URL the client keeps all its default settings, including the timeout.
        if (baseUrl.startsWith("https")) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls yields an empty keystore, which the superclass constructor
                // requires as an argument.
                trustStore.load(null, null);

                SSLSocketFactory sf = new SystemTrustSocketFactory(trustStore);
                // This is the verifier that getHostnameVerifier returns inside createSocket.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                // The 30-second timeout is set only on this https path. If an earlier step throws,
                // neither the timeout nor the factory is applied.
                httpClient.setTimeout(30 * 1000);
                httpClient.setSSLSocketFactory(sf);
            } catch (Exception e) {
                e.printStackTrace();
                // Setup failure is only logged, and the engine goes on with the client's default
                // socket handling.
                Log.e("PHNetworkEngine", "Failed to setup https: " + e.toString());
            }
        }
    }
    protected AsyncHttpClient httpClient;

    public static NetworkEngine getInstance() {
        if (instance == null) {
            instance = new NetworkEngine();
        }
        return instance;
    }

    /**
     * Must run before registerDevice, which compares against the loaded fields and whose handlers
     * write through preferences.
     */
    public void init(Context c) {
        context = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadPreferences();
    }

    protected void loadPreferences() {
        // Defaults on first run are id 0, no UDID, version "1.0" and no push token, so the first
        // registerDevice call takes the registration branch.
        deviceId = preferences.getInt(keyDeviceId, 0);
        udid = preferences.getString(keyUdid, null);
        appVersion = preferences.getString(keyAppVersion, "1.0");
        pushToken = preferences.getString(keyPushToken, null);
    }

    /**
     * Chooses one of three paths: repost to the main thread, full registration when deviceId is 0,
     * or an update of only the changed version or token.
     */
    public void registerDevice(final String udid, final String appVersion, final String language, final int hoursOffset, final String zone, final String model, final String pushToken) {
        // The repost runs this method again on the main thread with the same arguments, so the
        // same checks decide what is sent.
        if (Looper.myLooper() == null) {
            // loopj hands its answers on through the calling thread's looper, so requests start on the main one
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    registerDevice(udid, appVersion, language, hoursOffset, zone, model, pushToken);
                }
            });
        } else if (deviceId == 0) {
            RequestParams params = new RequestParams();
            params.put(paramApiSecret, apiSecret);
            params.put(paramAppId, appId);
            params.put(paramUdid, udid);
            params.put(paramAppVersion, appVersion);
            params.put(paramLanguageCode, language);
            // The offset is sent as a decimal string, for example -5 becomes "-5".
            params.put(paramTimeDifference, "" + hoursOffset);
            params.put(paramTimeZone, zone);
            // The model is sent under both name and model.
            params.put(paramName, model);
            // The token is added only when it is non-empty, so a device whose token fetch failed
            // (null) still registers.
            if (pushToken != null && pushToken.length() > 0) {
                params.put(paramPushToken, pushToken);
            }
            params.put(paramOs, "android");
            params.put(paramModel, model);

            try {
                // Each request replaces pendingHandler, so only the latest handler in flight is
                // kept.
                httpClient.post(baseUrl + "/api/v1/devices", params, pendingHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.i("PHNetworkEngine", "Got device id: " + jsonObject.toString());
                        try {
                            // If the answer lacks an integer "id", getInt throws before anything
                            // is stored. deviceId then stays 0, and the next call registers again.
                            deviceId = jsonObject.getInt(paramId);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt(keyDeviceId, deviceId);
                            // The UDID and version become the engine's state only once the server
                            // has answered.
                            NetworkEngine.this.udid = udid;
                            editor.putString(keyUdid, NetworkEngine.this.udid);
                            NetworkEngine.this.appVersion = appVersion;
                            editor.putString(keyAppVersion, NetworkEngine.this.appVersion);

                            if (pushToken != null && pushToken.length() > 0) {
                                NetworkEngine.this.pushToken = pushToken;
                                editor.putString(keyPushToken, NetworkEngine.this.pushToken);
                            }
                            // commit writes synchronously before returning.
                            editor.commit();
                        } catch (Exception e) {
                            Log.e("PHNetworkEngine", "Failed to parse " + jsonObject.toString() + " Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        // A failure leaves the stored state unchanged, so the next registerDevice
                        // call takes this same branch again.
                        Log.e("PHNetworkEngine", "Failed to get device id: " + throwable.toString());
                    }
                });
            } catch (Exception e) {
                Log.e("PHNetworkEngine", "Error: " + e.toString());
            }
        } else if (!NetworkEngine.this.appVersion.equalsIgnoreCase(appVersion) || (pushToken != null && pushToken.length() > 0 && !pushToken.equalsIgnoreCase(NetworkEngine.this.pushToken))) {
            RequestParams params = new RequestParams();
            params.put(paramApiSecret, apiSecret);
            params.put(paramId, "" + deviceId);
            // Only fields that differ from the stored values are sent.
            if (!NetworkEngine.this.appVersion.equalsIgnoreCase(appVersion)) {
                params.put(paramAppVersion, appVersion);
            }
            if (pushToken != null && pushToken.length() > 0 && (!pushToken.equalsIgnoreCase(NetworkEngine.this.pushToken))) {
                params.put(paramPushToken, pushToken);
            }
            httpClient.post(baseUrl + "/api/v1/updatedevice", params, pendingHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.i("PHNetworkEngine", "Updated app version or pushToken: " + jsonObject.toString());
                    try {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The values saved are the call's own final parameters, the same ones the
                        // request was built from.
                        NetworkEngine.this.appVersion = appVersion;
                        editor.putString(keyAppVersion, NetworkEngine.this.appVersion);
                        if (pushToken != null && pushToken.length() > 0) {
                            NetworkEngine.this.pushToken = pushToken;
                            editor.putString(keyPushToken, NetworkEngine.this.pushToken);
                        }
                        editor.commit();
                    } catch (Exception e) {
                        Log.e("PHNetworkEngine", "Failed to parse " + jsonObject.toString() + " Error: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Throwable throwable, JSONObject jsonObject) {
                    // On failure the stored values stay as they were, so the same difference
                    // triggers a new update on the next call.
                    Log.e("PHNetworkEngine", "Failed to update app version or pushToken: " + throwable.toString());
                }
            });
        }
    }
}
