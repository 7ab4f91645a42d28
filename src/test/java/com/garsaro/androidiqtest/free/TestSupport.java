package com.garsaro.androidiqtest.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.garsaro.push.NetworkEngine;
import com.garsaro.push.PushTokenHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the app as a user would, and drives its screens. */
public class TestSupport {
    /** A new run of the app: the process-wide singletons are made anew. */
    public static void restartProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{IqTestManager.class, NetworkEngine.class, PushTokenHandler.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The TestActivity that the given activity started. */
    public static TestActivity opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
    }

    /** A saved record's TestActivity, opened view-only on its result screen. */
    public static ActivityController<TestActivity> viewOnly(Record record) {
        IqTestManager.getInstance().setCurrentRecord(record);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra(TestActivity.EXTRA_VIEW_ONLY, true);
        return Robolectric.buildActivity(TestActivity.class, intent).setup();
    }

    public static TestActivity startTest(IqTestManager.TestType type) {
        MainActivity main = start();
        main.findViewById(type == IqTestManager.TestType.kTestTypeClassic ? R.id.buttonClassic : R.id.buttonMensa).performClick();
        return opened(main);
    }

    /** The right answers of the question on screen, one per slot that it fills. */
    public static String[] rightAnswers(int number) {
        String[] answers = IqTestManager.getInstance().getAnswers();
        if (IqTestManager.getInstance().getCurrentRecord().getType() == IqTestManager.TestType.kTestTypeMensa || number <= 25) {
            return new String[]{answers[number - 1]};
        } else if (number <= 29) {
            return new String[]{answers[25 + 2 * (number - 26)], answers[26 + 2 * (number - 26)]};
        }
        return new String[]{answers[number + 3]};
    }

    /** Types or picks the values on the question on screen. */
    public static void answer(TestActivity activity, String... values) {
        TestSubview page = activity.testSubview;
        if (page.questionType == TestSubview.QuestionType.kQuestionTypeInputText) {
            page.answerInput.setText(values[0]);
            return;
        }
        AnswerButton[] buttons = (page.questionType == TestSubview.QuestionType.kQuestionTypeChoose1From8) ? page.answerButtons8 : page.answerButtons5;
        for (String value : values) {
            for (AnswerButton button : buttons) {
                if (button.getVisibility() == View.VISIBLE && button.getValue().equals(value)) {
                    button.performClick();
                }
            }
        }
    }

    /** Answers every question right, through the Next button, up to the result screen. */
    public static void answerAllRight(TestActivity activity) {
        for (int number = 1; number <= activity.questionCount; number++) {
            answer(activity, rightAnswers(number));
            activity.findViewById(R.id.buttonNext).performClick();
        }
    }

    public static ResultSubview result(TestActivity activity) {
        View page = activity.pageLayout.getChildAt(0);
        return (page instanceof ResultSubview) ? (ResultSubview) page : null;
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
