package com.garsaro.androidiqtest.free;

import com.garsaro.push.PushIntentService;

/**
 * The app's push service: notifications carry the app's name and open the launcher.
 */
public class IqTestPushService extends PushIntentService {
    public IqTestPushService() {
        super("IqTestPushService", MainActivity.SENDER_ID, MainActivity.class, R.drawable.ic_notification, R.string.app_name);
    }
}
