/*
 * Tests scoring, answer storage and choice selection. Most tests open a view-only result page for
 * a blank record, fill the record's answer array directly, call computeScore again and read score,
 * correctCount and wrongCount. The rest drive the question pages through TestActivity.
 */
package com.garsaro.androidiqtest.free;

import static com.garsaro.androidiqtest.free.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Record record;

    @Before
    public void newProcess() throws Exception {
        restartProcess();
        IqTestManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** The result screen of a saved record of the given type, with all answers blank. */
    private ResultSubview resultOf(IqTestManager.TestType type) {
        // Kept in a field so tests can change its answers after the result page is built.
        record = new Record(type, "tester");
        record.setDate(new Date());
        return result(viewOnly(record).get());
    }

    @Test
    public void classicPairsAreAllOrNothingAndCaseSensitive() {
        ResultSubview result = resultOf(IqTestManager.TestType.kTestTypeClassic);
        assertEquals(0, result.score);
        // Blank answers count as wrong, so all 33 classic questions are wrong.
        assertEquals(33, result.wrongCount);

        String[] answers = record.getAnswers();
        // Slots 25 and 26 hold question 26's pair. One right half scores nothing; both halves give
        // one correct question and a score of 5.
        answers[25] = "A";
        result.computeScore();
        assertEquals(0, result.score);
        assertEquals(0, result.correctCount);

        answers[26] = "D";
        result.computeScore();
        assertEquals(5, result.score);
        assertEquals(1, result.correctCount);

        // The lowercase pair no longer matches. With only slot 0 filled as well, the test expects
        // one correct question and a score of 3.
        answers[25] = "a";
        answers[26] = "d";
        answers[0] = "m";
        result.computeScore();
        assertEquals(1, result.correctCount);
        assertEquals(3, result.score);
    }

    @Test
    public void classicRawScoreConversion() {
        ResultSubview result = resultOf(IqTestManager.TestType.kTestTypeClassic);
        String[] answers = record.getAnswers();
        // The first 14 slots are copied from the answer key, so 14 questions are right. The two
        // "A" answers count as wrong, giving 33 - 14 = 19 wrong and a score of 67.
        System.arraycopy(IqTestManager.getInstance().getAnswers(), 0, answers, 0, 14);
        answers[14] = "A";
        answers[15] = "A";
        result.computeScore();
        assertEquals(67, result.score);
        assertEquals(19, result.wrongCount);
    }

    @Test
    public void mensaLaterQuestionsWeighMoreAndWrongCostsOne() {
        ResultSubview result = resultOf(IqTestManager.TestType.kTestTypeMensa);
        String[] answers = record.getAnswers();
        // Ten answers from the key give a score of 11. A wrong "A" in the last slot lowers it to
        // 10, while the 28 blank answers do not; wrongCount is 39 - 10 = 29.
        System.arraycopy(IqTestManager.getInstance().getAnswers(), 0, answers, 0, 10);
        result.computeScore();
        assertEquals(11, result.score);
        answers[38] = "A";
        result.computeScore();
        assertEquals(10, result.score);
        assertEquals(29, result.wrongCount);
    }

    @Test
    public void percentileBrackets() {
        ResultSubview result = resultOf(IqTestManager.TestType.kTestTypeClassic);
        // Checks percentileFor at the given raw values: 0, 55, 100, 120 and 150 must map to the
        // asserted percentiles.
        assertEquals(0f, result.percentileFor(0), 0.001f);
        assertEquals(0.5f, result.percentileFor(55), 0.001f);
        assertEquals(50f, result.percentileFor(100), 0.001f);
        assertEquals(90.8175f, result.percentileFor(120), 0.001f);
        assertEquals(99.9f, result.percentileFor(150), 0.001f);
    }

    @Test
    public void answerSlotsAndPreviousKeepsAnswers() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeClassic);
        View next = activity.findViewById(R.id.buttonNext);
        answer(activity, "m");
        // 25 clicks move from question 1 to 26, and four more reach question 30. Its answer sits
        // in slot 33 because questions 26 to 29 take two slots each. The test expects "m" to be
        // stored as "M" and the pair "D","A" to be stored in order as "A","D".
        for (int number = 1; number < 26; number++) {
            next.performClick();
        }
        answer(activity, "D", "A");
        for (int number = 26; number < 30; number++) {
            next.performClick();
        }
        answer(activity, "B");
        next.performClick();
        String[] answers = IqTestManager.getInstance().getCurrentRecord().getAnswers();
        assertEquals("M", answers[0]);
        assertEquals(Arrays.asList("A", "D"), Arrays.asList(answers[25], answers[26]));
        assertEquals("B", answers[33]);

        // Five Previous clicks from question 31 land on 26, whose two choices must still show as
        // selected.
        for (int number = 31; number > 26; number--) {
            activity.findViewById(R.id.buttonPrevious).performClick();
        }
        assertEquals(26, activity.testSubview.getTestNumber());
        int selected = 0;
        for (AnswerButton button : activity.testSubview.answerButtons5) {
            selected += button.isSelected() ? 1 : 0;
        }
        assertEquals(2, selected);
    }

    @Test
    public void choiceSelectionLimits() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeClassic);
        activity.testSubview.loadQuestion(26);
        AnswerButton[] buttons = activity.testSubview.answerButtons5;
        buttons[0].performClick();
        buttons[1].performClick();
        assertTrue(buttons[0].isSelected() && buttons[1].isSelected());
        // A third pick on a two-choice question clears both earlier picks and keeps only the new
        // one.
        buttons[2].performClick();
        assertFalse(buttons[0].isSelected() || buttons[1].isSelected());
        assertTrue(buttons[2].isSelected());

        activity.testSubview.loadQuestion(9);
        // On a one-choice question a new pick replaces the old one, and the fifth button is
        // hidden.
        buttons[0].performClick();
        buttons[1].performClick();
        assertFalse(buttons[0].isSelected());
        assertTrue(buttons[1].isSelected());
        assertEquals(View.GONE, buttons[4].getVisibility());
    }

    @Test
    public void reviewGatesPerTestType() {
        IqTestManager manager = IqTestManager.getInstance();
        // grantCorrectAnswers(1) opens classic review only. Mensa stays locked until
        // unlockEncrypted4, and its review keeps infoButton invisible.
        manager.grantCorrectAnswers(1);
        ResultSubview mensa = resultOf(IqTestManager.TestType.kTestTypeMensa);
        mensa.viewAnswersButton.performClick();
        assertEquals("More features", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(mensa.activity.isShowAnswers());
        manager.unlockEncrypted4();
        mensa.viewAnswersButton.performClick();
        assertTrue(mensa.activity.testSubview.reviewMode);
        assertEquals(View.INVISIBLE, mensa.activity.testSubview.infoButton.getVisibility());

        // A grant of -1 takes the access away again, so classic review is locked once more.
        manager.grantCorrectAnswers(-1);
        assertFalse(manager.isFullAccess());
        ResultSubview classic = resultOf(IqTestManager.TestType.kTestTypeClassic);
        classic.viewAnswersButton.performClick();
        assertFalse(classic.activity.isShowAnswers());
    }
}
