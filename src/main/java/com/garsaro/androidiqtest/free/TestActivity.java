/*
 * Drives one test run for the record IqTestManager holds as current. onCreate opens question 1, or
 * the result page when EXTRA_VIEW_ONLY is set, and Next and Previous move one TestSubview through
 * questionCount questions before a ResultSubview replaces it. Only one page sits in pageLayout at
 * a time, and the navigation buttons show only on questions. The result page calls back into
 * showMoreFeatures, the three share methods and logout, and a matching purchase switches on
 * showAnswers and reopens the questions in review mode. Twitter sign-in spans shareToTwitter and a
 * later onNewIntent, which share the four twitter fields.
 */
package com.garsaro.androidiqtest.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsaro.androidiqtest.free.IqTestManager.TestType;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.openapi.StatusesAPI;

import java.io.File;

import billing.Billing;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Takes the current record through its questions (TestSubview), then shows its result
 * (ResultSubview); with EXTRA_VIEW_ONLY it opens on the result of a saved record. It also holds
 * what the result screen offers: the unlocks, sharing and logging out.
 */
public class TestActivity extends Activity {
    static final String EXTRA_VIEW_ONLY = "viewOnly";
    static final String PRODUCT_FULL_ACCESS = "full_access";
    static final String PRODUCT_ADVANCED = "advanced";
    static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String TWITTER_CALLBACK = "iqtest-free://twitter";
    static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * When true, the next TestSubview is built in review mode; buy sets it after an unlock that
     * matches the current test type.
     */
    protected boolean showAnswers = false;
    protected boolean viewOnly;
    /**
     * Taken from the manager for the current record's type; the tests expect 33 for classic and 39
     * for Mensa.
     */
    protected int questionCount;
    protected ViewGroup pageLayout;
    protected View previousButton;
    protected View nextButton;
    protected TestSubview testSubview;

    protected Twitter twitter;
    protected RequestToken twitterRequestToken;
    protected String twitterText;
    protected File twitterImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        pageLayout = (ViewGroup) findViewById(R.id.layoutPage);
        previousButton = findViewById(R.id.buttonPrevious);
        nextButton = findViewById(R.id.buttonNext);

        IqTestManager manager = IqTestManager.getInstance();
        // Requires a current record to be set before this activity starts; both start paths in
        // MainActivity set it.
        questionCount = manager.getQuestionCount(manager.getCurrentRecord().getType());
        viewOnly = getIntent().getBooleanExtra(EXTRA_VIEW_ONLY, false);
        if (viewOnly) {
            showResult();
        } else {
            showQuestion(1);
        }
    }

    public boolean isShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers) {
        this.showAnswers = showAnswers;
    }

    protected void showPage(View page, boolean onQuestion) {
        // removeAllViews detaches the previous page, which is what lets clickButtonPrevious tell
        // whether the TestSubview is still showing.
        pageLayout.removeAllViews();
        pageLayout.addView(page);
        previousButton.setVisibility(onQuestion ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(onQuestion ? View.VISIBLE : View.GONE);
    }

    protected void showQuestion(int number) {
        // Review needs a subview made in review mode; otherwise the one subview loads each question.
        if (testSubview == null || testSubview.reviewMode != showAnswers) {
            testSubview = new TestSubview(this, this, number, showAnswers);
        } else {
            testSubview.loadQuestion(number);
        }
        showPage(testSubview, true);
        // On question 1, Previous stays visible but is disabled.
        previousButton.setEnabled(number > 1);
    }

    protected void showResult() {
        showPage(new ResultSubview(this, this, viewOnly), false);
    }

    public void clickButtonNext(View view) {
        // Answers are saved before moving on, so the record holds them both when the next question
        // loads and when the result page is built.
        testSubview.saveAnswers();
        int number = testSubview.getTestNumber();
        // With 33 questions, for example, Next on question 32 opens 33 and Next on 33 opens the
        // result.
        if (number < questionCount) {
            showQuestion(number + 1);
        } else {
            showResult();
        }
    }

    /**
     * On a question this goes one question back; from the result screen it opens the last question.
     */
    public void clickButtonPrevious(View view) {
        // The subview's parent is pageLayout only while a question shows. This check separates the
        // two pages, including the null subview of a saved record that opened straight on its
        // result.
        if (testSubview != null && testSubview.getParent() == pageLayout) {
            testSubview.saveAnswers();
            // On question 1 the answers are still saved, but the page stays where it is.
            if (testSubview.getTestNumber() > 1) {
                showQuestion(testSubview.getTestNumber() - 1);
            }
        } else {
            // From the result page this opens the last question, rebuilt in review mode if
            // showAnswers changed since the subview was made.
            showQuestion(questionCount);
        }
    }

    protected void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Offers the two unlocks. Both callers pass false; the offer is the same either way.
     */
    public void showMoreFeatures(boolean fromMenu) {
        CharSequence[] products = new CharSequence[]{
                getString(R.string.full_access),
                getString(R.string.advanced_unlock),
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.more_features)
                .setItems(products, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is full access and item 1 is advanced; this mapping must follow
                        // the order of the products array.
                        buy(which == 0 ? PRODUCT_FULL_ACCESS : PRODUCT_ADVANCED);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void buy(String product) {
        // When Billing.purchase returns false, nothing is unlocked and the current page stays.
        if (!Billing.purchase(this, product)) {
            toast(getString(R.string.purchase_not_completed));
            return;
        }
        IqTestManager manager = IqTestManager.getInstance();
        TestType unlockedType;
        // Full access is paired with the classic test and any other product with Mensa, which
        // decides whether review opens below.
        if (PRODUCT_FULL_ACCESS.equals(product)) {
            manager.unlockEncrypted3();
            unlockedType = TestType.kTestTypeClassic;
        } else {
            manager.unlockEncrypted4();
            unlockedType = TestType.kTestTypeMensa;
        }
        toast(getString(R.string.unlocked));
        // The review of this test opens when the unlock is the one it needs.
        if (manager.getCurrentRecord().getType() == unlockedType) {
            // Setting showAnswers first makes clickButtonPrevious rebuild the last question in
            // review mode; the method never reads its view argument, so null is passed.
            setShowAnswers(true);
            clickButtonPrevious(null);
        }
    }

    /** No Facebook token is kept, so the post goes to the Facebook app. */
    public void shareToFacebook(String text, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        // Without an activity that resolves the intent, startActivity would throw
        // ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            toast(getString(R.string.no_facebook_app));
        }
    }

    /**
     * Runs a network step off the main thread; a failure ends in a message.
     */
    protected abstract class NetworkTask extends AsyncTask<Void, Void, Object> {
        protected abstract Object run() throws Exception;

        protected abstract void done(Object result);

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return run();
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                toast(getString(R.string.post_failed, ((Exception) result).getMessage()));
            } else {
                done(result);
            }
        }
    }

    /**
     * Posts with the stored token; without one, the browser signs in first and the callback
     * (onNewIntent) finishes the post.
     */
    public void shareToTwitter(String text, File image) {
        // The text and image are kept in fields because, without a token, the post happens later
        // from onNewIntent.
        twitterText = text;
        twitterImage = image;
        // A new client is made for each share, and the request and access tokens used afterwards
        // belong to it.
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        AccessToken token = TokenStore.loadTwitterToken(this);
        if (token != null) {
            twitter.setOAuthAccessToken(token);
            // A null verifier tells tweet to post with the token just set, with no token exchange.
            tweet(null);
        } else {
            new NetworkTask() {
                protected Object run() throws Exception {
                    return twitter.getOAuthRequestToken(TWITTER_CALLBACK);
                }

                protected void done(Object result) {
                    // The request token stays in the field until the browser's callback comes back
                    // with a verifier.
                    twitterRequestToken = (RequestToken) result;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterRequestToken.getAuthorizationURL())));
                }
            }.execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Only a callback that starts with TWITTER_CALLBACK while a sign-in is pending is handled.
        // Clearing the field afterwards stops a repeated callback from posting twice.
        if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK) && twitterRequestToken != null) {
            tweet(uri.getQueryParameter("oauth_verifier"));
            twitterRequestToken = null;
        }
    }

    /** With a verifier, the access token is fetched and saved before the post. */
    protected void tweet(final String verifier) {
        // Copied into a local variable because onNewIntent clears the field as soon as this method
        // returns, before the background run reads it.
        final RequestToken requestToken = twitterRequestToken;
        new NetworkTask() {
            protected Object run() throws Exception {
                if (verifier != null) {
                    // The access token is saved before posting, so it is kept even if the post
                    // fails.
                    TokenStore.saveTwitterToken(TestActivity.this, twitter.getOAuthAccessToken(requestToken, verifier));
                }
                StatusUpdate update = new StatusUpdate(twitterText);
                update.setMedia(twitterImage);
                return twitter.updateStatus(update);
            }

            protected void done(Object result) {
                toast(getString(R.string.posted_to, getString(R.string.twitter)));
            }
        }.execute();
    }

    public void shareToWeibo(final String text, final File image) {
        Oauth2AccessToken token = TokenStore.loadSinaToken(this);
        // A stored token that is no longer valid goes through sign-in just like a missing one, and
        // the new token replaces it.
        if (token != null && token.isSessionValid()) {
            uploadToWeibo(token, text, image);
        } else {
            new WeiboAuth(this, WEIBO_APP_KEY).authorize(new WeiboAuth.AuthListener() {
                public void onComplete(Oauth2AccessToken token) {
                    TokenStore.saveSinaToken(TestActivity.this, token);
                    uploadToWeibo(token, text, image);
                }
            });
        }
    }

    protected void uploadToWeibo(Oauth2AccessToken token, String text, File image) {
        new StatusesAPI(token).upload(text, image.getPath(), new StatusesAPI.RequestListener() {
            public void onComplete(String response) {
                toast(getString(R.string.posted_to, getString(R.string.sina_weibo)));
            }

            public void onError(Exception e) {
                toast(getString(R.string.post_failed, e.getMessage()));
            }
        });
    }

    public void logout() {
        // Both stored tokens are removed; the toast is shown whether or not any token was stored.
        TokenStore.clearTwitterToken(this);
        TokenStore.clearSinaToken(this);
        toast(getString(R.string.logged_out));
    }
}
