/*
 * Tests the result page's actions on a saved classic record scored 120, which is opened view-only
 * before each test. The pick helper clicks an item in the latest dialog and runs the main looper.
 * The share helper opens the share dialog, where items 0 to 3 lead to Facebook, Twitter, Sina
 * Weibo and logout. Purchases depend on Billing's paid flags, which are reset after each test, and
 * Twitter posts go to a local TwitterApi server.
 */
package com.garsaro.androidiqtest.free;

import static com.garsaro.androidiqtest.free.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import billing.Billing;
import stubserver.TwitterApi;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    /**
     * Static, so the server starts once and serves every test in the class; this is why its status
     * count is read before each post.
     */
    private static TwitterApi twitterApi;

    private ActivityController<TestActivity> controller;
    private TestActivity activity;
    private ResultSubview result;

    @Before
    public void resultOfClassicTest() throws Exception {
        restartProcess();
        IqTestManager.getInstance().init(RuntimeEnvironment.getApplication());
        Record record = new Record(IqTestManager.TestType.kTestTypeClassic, "tester");
        record.setDate(new Date());
        record.setScore(120);
        controller = viewOnly(record);
        activity = controller.get();
        result = result(activity);
    }

    @After
    public void unpaid() {
        Billing.setPaid(TestActivity.PRODUCT_FULL_ACCESS, false);
        Billing.setPaid(TestActivity.PRODUCT_ADVANCED, false);
    }

    private void pick(int item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        // Idling the main looper runs the work the click posted before the test checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void share(int network) {
        result.shareButton.performClick();
        pick(network);
    }

    @Test
    public void moreFeaturesUnpaidThenPaidUnlocksAndSurvivesRestart() throws Exception {
        IqTestManager manager = IqTestManager.getInstance();
        result.moreFeaturesButton.performClick();
        pick(0);
        assertEquals("The purchase was not completed; nothing was unlocked.", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isFullAccess());

        // Advanced pairs with Mensa, so on this classic record showAnswers stays false; full
        // access then opens classic review.
        Billing.setPaid(TestActivity.PRODUCT_ADVANCED, true);
        result.moreFeaturesButton.performClick();
        pick(1);
        assertTrue(manager.isAdvancedUnlocked());
        assertFalse(activity.isShowAnswers());

        Billing.setPaid(TestActivity.PRODUCT_FULL_ACCESS, true);
        result.moreFeaturesButton.performClick();
        pick(0);
        assertTrue(activity.testSubview.reviewMode);

        // Both unlocks must survive a restart, but a replaced Encrypted3 value must not give full
        // access.
        restartProcess();
        start();
        assertTrue(IqTestManager.getInstance().isFullAccess());
        assertTrue(IqTestManager.getInstance().isAdvancedUnlocked());

        prefs("IQTest_Pref").edit().putString("Encrypted3", "copied from another device").commit();
        restartProcess();
        start();
        assertFalse(IqTestManager.getInstance().isFullAccess());
    }

    @Test
    public void facebookGoesToItsAppOrSaysNone() {
        // At first no activity handles the Facebook send intent, so only a toast appears. After
        // one is registered, the started intent must carry the text and a non-empty image file.
        share(0);
        assertEquals("No Facebook app takes the post.", ShadowToast.getTextOfLatestToast());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage("com.facebook.katana");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, facebook);
        share(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith("Wow, my IQ is 120"));
        File image = new File(((Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
    }

    @Test
    public void twitterSignsInOnceThenPostsWithStoredToken() throws Exception {
        if (twitterApi == null) {
            // The server's properties are set as system properties once, when the server is first
            // started.
            twitterApi = new TwitterApi();
            for (Map.Entry<String, String> property : twitterApi.properties().entrySet()) {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
        int posted = twitterApi.statuses().size();
        share(1);
        final Intent[] browser = new Intent[1];
        // waitFor is needed because the request token comes from a background task.
        assertTrue(waitFor(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null));
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are turned off so the Location header, the callback URI with its verifier, can
        // be read and passed to onNewIntent through the controller.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        assertTrue(callback.startsWith(TestActivity.TWITTER_CALLBACK));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        assertTrue(waitFor(() -> "Posted to Twitter.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(twitterApi.statuses().get(posted).startsWith("Wow, my IQ is 120"));
        assertNotNull(TokenStore.loadTwitterToken(activity));

        // The second share finds the stored token, so it posts without opening the browser.
        share(1);
        assertTrue(waitFor(() -> twitterApi.statuses().size() == posted + 2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weiboSignsInWhenTokenMissingOrExpired() {
        share(2);
        assertEquals("Posted to Sina Weibo.", ShadowToast.getTextOfLatestToast());
        assertTrue(TokenStore.loadSinaToken(activity).isSessionValid());

        Oauth2AccessToken expired = new Oauth2AccessToken();
        expired.setToken("expired");
        // An expiry time of 1 makes the session invalid, so the share must sign in again and
        // replace the token.
        expired.setExpiresTime(1);
        TokenStore.saveSinaToken(activity, expired);
        share(2);
        assertEquals("Posted to Sina Weibo.", ShadowToast.getTextOfLatestToast());
        assertNotEquals("expired", TokenStore.loadSinaToken(activity).getToken());
    }

    @Test
    public void logoutClearsBothTokens() {
        TokenStore.saveTwitterToken(activity, new AccessToken("token", "secret"));
        // A Weibo share stores a Weibo token, so logout has both kinds of token to clear.
        share(2);
        assertNotNull(TokenStore.loadSinaToken(activity));
        share(3);
        assertEquals("Logged out of each social network.", ShadowToast.getTextOfLatestToast());
        assertNull(TokenStore.loadTwitterToken(activity));
        assertNull(TokenStore.loadSinaToken(activity));
    }
}
