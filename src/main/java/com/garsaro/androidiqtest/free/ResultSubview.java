/*
 * Builds the result screen shown after a test. It scores the current record's answers against the
 * manager's answer key, turns the score into a percentile, and fills a certificate layout with the
 * name, score, date and counts. A fresh result (not view-only and not in answer-review mode) is
 * stamped with today's date and score and saved; otherwise the rename button is hidden. Buttons
 * open a share dialog that renders the certificate to a cached JPEG for the activity to post, a
 * rename dialog that persists the name, answer review, and the upgrade screen. The constructor
 * wires everything, and computeScore must run before percentileFor, which reads the score it sets.
 */
package com.garsaro.androidiqtest.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultSubview extends RelativeLayout {

    /**
     * Host activity that receives the share, logout, answer-review and upgrade calls made from
     * this view's buttons.
     */
    protected TestActivity activity;
    /**
     * True when an earlier result is being shown again; it blocks re-saving the record and hides
     * the rename button.
     */
    protected boolean viewOnly;

    protected TextView yourIqText;
    protected TextView scoreText;
    protected TextView descriptionText;
    protected TextView dateText;
    protected TextView correctText;
    protected TextView wrongText;
    protected Button shareButton;
    protected Button changeNameButton;
    protected Button viewAnswersButton;
    protected Button moreFeaturesButton;
    protected RelativeLayout certificateLayout;

    /**
     * Set by computeScore in the range 0 to 150; the three counts below are set by it too and
     * shown on the certificate.
     */
    protected int score;
    protected float percentile;
    protected int correctCount;
    protected int wrongCount;

    /**
     * Built once in the constructor; each share click creates and shows a new dialog from it.
     */
    AlertDialog.Builder shareDialogBuilder;

    /**
     * The two layout-inflation constructors only call super, so fields and listeners stay unset
     * unless the three-argument constructor is used.
     */
    public ResultSubview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResultSubview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultSubview(Context context, final TestActivity activity, boolean viewOnly) {
        super(context);

        this.activity = activity;
        this.viewOnly = viewOnly;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.result_subview, this);
        certificateLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutCertificate);
        // The drawing cache must be enabled so the share handler can copy the certificate's pixels
        // into a bitmap.
        certificateLayout.setDrawingCacheEnabled(true);

        yourIqText = (TextView) view.findViewById(R.id.textViewYourIQ);
        scoreText = (TextView) view.findViewById(R.id.textViewScore);
        descriptionText = (TextView) view.findViewById(R.id.textViewDescription);
        dateText = (TextView) view.findViewById(R.id.textViewDate);
        correctText = (TextView) view.findViewById(R.id.textViewCorrect);
        wrongText = (TextView) view.findViewById(R.id.textViewWrong);
        shareButton = (Button) view.findViewById(R.id.buttonShare);
        changeNameButton = (Button) view.findViewById(R.id.buttonChangeName);
        viewAnswersButton = (Button) view.findViewById(R.id.buttonViewCorrectAnswers);
        moreFeaturesButton = (Button) view.findViewById(R.id.buttonMoreFeatures);

        // computeScore fills score and the counts first; percentileFor then reads that score.
        this.computeScore();
        this.percentile = percentileFor(this.score);
        Record currentRecord = IqTestManager.getInstance().getCurrentRecord();
        // Only a fresh result writes the date and score into the current record and stores it;
        // viewing an old result or coming back from answer review leaves the stored record as it
        // was.
        if (this.viewOnly || this.activity.isShowAnswers()) {
            this.changeNameButton.setVisibility(View.GONE);
        } else {
            currentRecord.setDate(new Date());
            currentRecord.setScore(score);
            IqTestManager.getInstance().addCurrentRecord();
            IqTestManager.getInstance().saveRecords();
        }

        // The date comes from the record, so a view-only result shows the date it was taken, not
        // today.
        yourIqText.setText(String.format(context.getString(R.string.ones_iq_is), currentRecord.getName()));
        scoreText.setText(score + "");
        descriptionText.setText(String.format(context.getString(R.string.higher_than_percent_of_people_in_the_world), percentile));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(currentRecord.getDate());
        dateText.setText(date);
        correctText.setText(correctCount + "");
        wrongText.setText(wrongCount + "");

        // Item order must match the switch in the click handler: 0 to 2 are networks and 3 logs
        // out.
        CharSequence share_networks[] = new CharSequence[]{
                context.getString(R.string.facebook),
                context.getString(R.string.twitter),
                context.getString(R.string.sina_weibo),
                context.getString(R.string.log_out_of_each_social_network),
        };

        this.shareDialogBuilder = new AlertDialog.Builder(this.activity);
        this.shareDialogBuilder.setTitle(context.getString(R.string.share));
        this.shareDialogBuilder.setItems(share_networks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context context = activity.getApplicationContext();
                // Logout sends no request, so it gets no please-wait toast.
                if (which != 3) {
                    Toast.makeText(context, context.getString(R.string.sending_request_please_wait), Toast.LENGTH_SHORT).show();
                }
                File cacheDir = activity.getCacheDir();
                Record currentRecord = IqTestManager.getInstance().getCurrentRecord();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = sdf.format(currentRecord.getDate());
                // The file name depends on the record's date to the second and on the score, so
                // sharing the same result again reuses the cached image and renders the
                // certificate only once.
                File file = new File(cacheDir, "IQTest" + date + "-" + score + ".jpg");
                try {
                    if (!file.exists()) {
                        certificateLayout.buildDrawingCache();
                        // Bitmap.createBitmap copies the drawing cache, so the saved image does
                        // not depend on the cache staying valid.
                        Bitmap bitmap = Bitmap.createBitmap(certificateLayout.getDrawingCache());
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    }
                } catch (Exception e) {
                    Log.d("IQTest", "Failed to create image: " + e.getMessage());
                }

                // The message uses the stored record score and this view's percentile field.
                String text = String.format(
                        context.getString(R.string.wow_my_iq_is),
                        currentRecord.getScore(),
                        percentile
                );
                switch (which) {
                    case 0: // Facebook
                        activity.shareToFacebook(text, file);
                        break;
                    case 1: // Twitter
                        activity.shareToTwitter(text, file);
                        break;
                    case 2: // Weibo
                        activity.shareToWeibo(text, file);
                        break;
                    case 3:
                        activity.logout();
                        break;
                }
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialogBuilder.create().show();
            }
        });
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rename field starts with the saved default name and selects it all on focus,
                // so typing replaces it.
                final EditText nameInput = new EditText(activity);
                nameInput.setText(IqTestManager.getInstance().getDefaultName());
                nameInput.setFocusable(true);
                nameInput.setClickable(true);
                nameInput.setFocusableInTouchMode(true);
                nameInput.setSelectAllOnFocus(true);
                nameInput.setSingleLine(true);
                nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Posting the keyboard request defers it until the view's queue runs
                            // it, after the focus change has been handled.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(v, 0);
                                }
                            });
                        }
                    }
                });
                DialogInterface.OnClickListener nameButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                String name = nameInput.getText().toString();
                                // An empty entry falls back to the localized anonymous name, so
                                // the record never gets a blank name.
                                if (name == null || name.length() == 0) {
                                    name = activity.getString(R.string.anonymous);
                                }
                                // The name is saved as the default for later tests, then applied
                                // to the current record, which is saved, and finally the header
                                // text is refreshed.
                                IqTestManager.getInstance().setDefaultName(name);
                                IqTestManager.getInstance().saveDefaultName();
                                IqTestManager.getInstance().getCurrentRecord().setName(name);
                                IqTestManager.getInstance().saveRecords();
                                yourIqText.setText(String.format(activity.getString(R.string.ones_iq_is), name));
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.name)
                        .setView(nameInput)
                        .setPositiveButton(R.string.done, nameButtonListener)
                        .setNegativeButton(R.string.cancel, nameButtonListener)
                        .create();
                // Pressing Done on the keyboard triggers the dialog's positive button, running the
                // same save path as tapping Done.
                nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });
                dialog.show();
            }
        });
        viewAnswersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Record record = IqTestManager.getInstance().getCurrentRecord();
                // Classic results need full access and Mensa results need the advanced unlock
                // before answers are shown; otherwise the upgrade screen opens, and other test
                // types always pass through.
                if ((record.getType() == IqTestManager.TestType.kTestTypeClassic && !IqTestManager.getInstance().isFullAccess())
                        || (record.getType() == IqTestManager.TestType.kTestTypeMensa && !IqTestManager.getInstance().isAdvancedUnlocked())) {
                    activity.showMoreFeatures(false);
                } else {
                    // Answer-review mode is switched on before going back, so a result view built
                    // later in that mode does not save the record again.
                    activity.setShowAnswers(true);
                    activity.clickButtonPrevious(null);
                }
            }
        });
        moreFeaturesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMoreFeatures(false);
            }
        });
    }

    /**
     * Scores the current record against the manager's answer key, filling score, correctCount and
     * wrongCount; both answer arrays must have an entry for every question scored.
     */
    protected void computeScore() {
        IqTestManager manager = IqTestManager.getInstance();
        Record currentRecord = manager.getCurrentRecord();
        String answers[] = currentRecord.getAnswers();
        String actualAnswers[] = manager.getAnswers();
        int score = 0;
        int correct = 0;
        int wrong = 0;
        if (currentRecord.getType() == IqTestManager.TestType.kTestTypeClassic) {
            // Classic tests have 37 questions; the 29 single ones (1 to 25 and 34 to 37) are
            // compared ignoring case, with +3 for right, -1 for wrong, and no penalty for a blank,
            // which still counts as wrong.
            for (int i = 1; i <= 37; i++) {
                if (i >= 1 && i <= 25 || i >= 34 && i <= 37) {
                    String answer = answers[i - 1];
                    String actualAnswer = actualAnswers[i - 1];
                    if (answer.length() == 0) {
                        wrong++;
                    } else if (answer.equalsIgnoreCase(actualAnswer)) {
                        score += 3;
                        correct++;
                    } else {
                        score--;
                        wrong++;
                    }
                }
            }

            // Questions 26, 27
            String firstAnswer = answers[25];
            String secondAnswer = answers[26];
            String actualFirstAnswer = actualAnswers[25];
            String actualSecondAnswer = actualAnswers[26];
            if (firstAnswer.length() == 0 && secondAnswer.length() == 0) {
                wrong++;
            } else {
                if (firstAnswer.equals(actualFirstAnswer) && secondAnswer.equals(actualSecondAnswer)) {
                    score += 3;
                    correct++;
                } else {
                    score--;
                    wrong++;
                }
            }

            // Questions 28, 29
            firstAnswer = answers[27];
            secondAnswer = answers[28];
            actualFirstAnswer = actualAnswers[27];
            actualSecondAnswer = actualAnswers[28];
            if (firstAnswer.length() == 0 && secondAnswer.length() == 0) {
                wrong++;
            } else {
                if (firstAnswer.equals(actualFirstAnswer) && secondAnswer.equals(actualSecondAnswer)) {
                    score += 3;
                    correct++;
                } else {
                    score--;
                    wrong++;
                }
            }

            // Questions 30, 31
            firstAnswer = answers[29];
            secondAnswer = answers[30];
            actualFirstAnswer = actualAnswers[29];
            actualSecondAnswer = actualAnswers[30];
            if (firstAnswer.length() == 0 && secondAnswer.length() == 0) {
                wrong++;
            } else {
                if (firstAnswer.equals(actualFirstAnswer) && secondAnswer.equals(actualSecondAnswer)) {
                    score += 3;
                    correct++;
                } else {
                    score--;
                    wrong++;
                }
            }

            // Questions 32, 33
            firstAnswer = answers[31];
            secondAnswer = answers[32];
            actualFirstAnswer = actualAnswers[31];
            actualSecondAnswer = actualAnswers[32];
            if (firstAnswer.length() == 0 && secondAnswer.length() == 0) {
                wrong++;
            } else {
                if (firstAnswer.equals(actualFirstAnswer) && secondAnswer.equals(actualSecondAnswer)) {
                    score += 3;
                    correct++;
                } else {
                    wrong++;
                    score--;
                }
            }
            // Positive raw scores are scaled by 1.767 and then shrunk by a factor chosen by band.
            // All 33 right gives 99, then 174.933, then times 0.862 is 150.79, which rounds to 151
            // and is capped to 150. A raw 50 gives 88.35, then times 0.952 is 84.11, which rounds
            // to 84.
            if (score > 0) {
                double converted = score * 1.767;
                if (converted > 135) {
                    converted *= 0.862;
                } else if (converted > 120) {
                    converted *= 0.882;
                } else if (converted > 105) {
                    converted *= 0.902;
                } else if (converted > 97) {
                    converted *= 0.917;
                } else if (converted > 90) {
                    converted *= 0.932;
                } else {
                    converted *= 0.952;
                }
                score = (int) (converted + 0.5);
            }

        } else {
            // Other test types weight a right answer by its position times 0.19231, so later
            // questions count more; a wrong one costs 1 and a blank costs nothing. Right at
            // questions 10 and 20 plus one wrong gives 5.77 minus 1, which is 4.77 and rounds to
            // 5.
            score = 0;

            int questionCount = manager.getQuestionCount(currentRecord.getType());
            float weightedScore = 0.0f;
            for (int i = 1; i <= questionCount; i++) {
                String answer = answers[i - 1];
                String actualAnswer = actualAnswers[i - 1];
                if (answer.length() == 0) {
                    wrong++;
                } else if (answer.equals(actualAnswer)) {
                    weightedScore += i * 0.19231;
                    correct++;
                } else {
                    weightedScore -= 1.0f;
                    wrong++;
                }
            }

            score = (int) (weightedScore + 0.5);
        }

        // Both branches are clamped to 0 to 150, so a negative total shows as 0.
        if (score < 0) {
            score = 0;
        }

        if (score > 150) {
            score = 150;
        }

        this.correctCount = correct;
        this.wrongCount = wrong;
        this.score = score;
    }

    /**
     * Maps a score to a percentile by linear interpolation between anchor points. The pairs are 0
     * to 0, 55 to 0.5, 70 to 2.5, 90 to 15.865, 100 to 50, 110 to 84.135, 130 to 97.5, 145 to 99.5
     * and 150 to 100. Each band sets a and b as its lower score and percentile, and c and d as its
     * upper ones.
     */
    protected float percentileFor(int score) {
        float a = 0;
        float b = 0;
        float c = 0;
        float d = 0;
        if (score <= 55) {
            a = 0;
            b = 0;
            c = 55;
            d = 0.5f;
        } else if (score <= 70) {
            a = 55;
            b = 0.5f;
            c = 70;
            d = 2.5f;
        } else if (score <= 90) {
            a = 70;
            b = 2.5f;
            c = 90;
            d = 15.865f;
        } else if (score <= 100) {
            a = 90;
            b = 15.865f;
            c = 100;
            d = 50;
        } else if (score <= 110) {
            a = 100;
            b = 50;
            c = 110;
            d = 84.135f;
        } else if (score <= 130) {
            a = 110;
            b = 84.135f;
            c = 130;
            d = 97.5f;
        } else if (score <= 145) {
            a = 130;
            b = 97.5f;
            c = 145;
            d = 99.5f;
        } else {
            a = 145;
            b = 99.5f;
            c = 150;
            d = 100;
        }
        // Example with score 105: 50 + (84.135 − 50) × 5 / 10 = 67.07.
        float percentile = b + (d - b) * (score - a) / (c - a);
        // The cap keeps the text below 100 percent; score 150 would give 100 and shows 99.9.
        if (percentile > 99.9f) {
            percentile = 99.9f;
        }
        return percentile;
    }
}
