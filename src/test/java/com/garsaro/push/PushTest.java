/*
 * Each test starts as a new process against the in-memory PushBackend: the base URL property is
 * set and the singletons are cleared first. The registration tests poll shared preferences for a
 * DEVICE_ID and read that device's fields from the backend. The notification test hands a GCM
 * broadcast to the push service by hand and reads the NotificationManager shadow.
 */
package com.garsaro.push;

import static com.garsaro.androidiqtest.free.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garsaro.androidiqtest.free.IqTestPushService;
import com.garsaro.androidiqtest.free.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.PushBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Static, so that one server on one port serves every test; JUnit makes a new PushTest for
     * each test, so an instance field would start a new server each time.
     */
    private static PushBackend backend;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void newProcess() throws Exception {
        if (backend == null) {
            backend = new PushBackend();
        }
        System.setProperty("push.baseUrl", backend.baseUrl());
        restartProcess();
    }

    @After
    public void playServicesBack() {
        // The stub's status is static and outlives the test, so a test that set SERVICE_MISSING
        // would otherwise leave it set for the next one.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
    }

    private Map<String, String> registeredDevice() throws Exception {
        // Zero is the default when nothing is saved, so a nonzero DEVICE_ID means registration has
        // answered; waitFor gives up after about ten seconds, and then the assertion fails.
        assertTrue(waitFor(() -> prefs.getInt("DEVICE_ID", 0) != 0));
        return backend.device(prefs.getInt("DEVICE_ID", 0));
    }

    @Test
    public void startRegistersDeviceThenUpdatesForNewVersion() throws Exception {
        start();
        Map<String, String> device = registeredDevice();
        assertEquals("YOUR_APP_ID", device.get("ApplicationId"));
        assertTrue(device.get("pushToken").length() > 0);
        assertEquals(device.get("pushToken"), prefs.getString("PUSH_TOKEN", null));

        // device is the very map that the backend stores, so this rewrites the server's record;
        // with the saved APP_VERSION also at 0.9, the next start sees an older version, and the
        // update's fields land in this same map.
        device.put("appVersion", "0.9");
        prefs.edit().putString("APP_VERSION", "0.9").commit();
        restartProcess();
        start();
        assertTrue(waitFor(() -> "1.0".equals(prefs.getString("APP_VERSION", null))));
        assertEquals("1.0", device.get("appVersion"));
    }

    @Test
    public void withoutPlayServicesOrSenderIdRegistersWithoutPushToken() throws Exception {
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
        start();
        assertNull(registeredDevice().get("pushToken"));

        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        // Clearing DEVICE_ID back to 0 makes registeredDevice wait for the second registration
        // instead of returning the first device at once.
        prefs.edit().clear().commit();
        restartProcess();
        NetworkEngine.getInstance().init(app);
        PushTokenHandler.getInstance().setContext(app);
        // An empty sender id makes the GCM stub's register throw INVALID_SENDER, so no token can
        // be had.
        PushTokenHandler.getInstance().setSenderId("");
        PushTokenHandler.getInstance().register(Robolectric.buildActivity(MainActivity.class).get());
        Map<String, String> device = registeredDevice();
        assertNull(device.get("pushToken"));
        assertEquals("android", device.get("os"));
    }

    /** The texts of the notifications shown, each of which opens the launcher. */
    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            texts.add(shadowOf(notification).getContentText().toString());
        }
        return texts;
    }

    @Test
    public void gcmMessageAndLocalNotificationEachNotify() {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new test is out"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(IqTestPushService.class.getName(), delivered.getComponent().getClassName());
        PushIntentService service = Robolectric.buildService(IqTestPushService.class, delivered).create().get();
        // Called directly, because building and creating the service through Robolectric does not
        // deliver the intent to onHandleIntent.
        service.onHandleIntent(delivered);
        assertTrue(notificationTexts().contains("A new test is out"));

        // An intent with no action, for which the GCM stub's getMessageType returns null, is the
        // local-notification case of this test.
        service.onHandleIntent(new Intent().putExtra("message", "Time for a test"));
        assertTrue(notificationTexts().contains("Time for a test"));
    }
}
