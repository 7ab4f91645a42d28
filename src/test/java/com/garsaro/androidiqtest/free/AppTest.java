/*
 * Runs the app end to end under Robolectric. Each test begins with TestSupport.restartProcess and
 * then drives MainActivity and TestActivity through helpers such as start, startTest,
 * answerAllRight and result. The tests check screens, scores and what lands in the "IQTest_Pref"
 * preferences. Together they cover a full run of each test type, the records list, renaming, the
 * review gate and the move of older storage into those preferences.
 */
package com.garsaro.androidiqtest.free;

import static com.garsaro.androidiqtest.free.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void newProcess() throws Exception {
        restartProcess();
    }

    @Test
    public void startShowsMainScreen() {
        MainActivity main = start();
        assertTrue(IqTestManager.getInstance().isInitialized());
        assertEquals("Classic test", ((Button) main.findViewById(R.id.buttonClassic)).getText().toString());
        assertEquals("Mensa test", ((Button) main.findViewById(R.id.buttonMensa)).getText().toString());
        // A fresh start has no saved records, so the list is empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.listViewRecords)).getAdapter().getCount());
    }

    @Test
    public void classicTestAllRightScoresAndSaves() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeClassic);
        answerAllRight(activity);
        ResultSubview result = result(activity);
        assertNotNull(result);
        assertEquals("150", result.scoreText.getText().toString());
        // 33 is the classic question count: 37 answer slots, minus one extra slot for each of the
        // four two-choice questions 26 to 29.
        assertEquals(33, result.correctCount);
        assertEquals(1, IqTestManager.getInstance().getRecords().size());
        // Finishing the test saves the record right away, as JSON inside the "Records" preference
        // string.
        assertTrue(prefs("IQTest_Pref").getString("Records", "").contains("\"score\":150"));
    }

    @Test
    public void mensaTestAllRight() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeMensa);
        // Mensa has one slot per question, so its 39 slots make 39 questions.
        assertEquals(39, activity.questionCount);
        answerAllRight(activity);
        ResultSubview result = result(activity);
        assertEquals(39, result.correctCount);
        assertEquals("150", result.scoreText.getText().toString());
    }

    @Test
    public void recordsListNewestFirstAndOpenViewOnly() {
        IqTestManager manager = IqTestManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"older", "newer"}) {
            Record record = new Record(IqTestManager.TestType.kTestTypeClassic, name);
            record.setDate(new Date());
            manager.setCurrentRecord(record);
            // Records are added oldest first and saved before the launcher starts, so the list
            // must show them in reverse order.
            manager.addCurrentRecord();
        }
        manager.saveRecords();

        MainActivity main = start();
        ListView list = (ListView) main.findViewById(R.id.listViewRecords);
        assertEquals("newer", ((Record) list.getAdapter().getItem(0)).getName());
        // Position 1 is the older record. Opening it must make it current, hide renaming and add
        // no third record.
        list.performItemClick(null, 1, 1);
        TestActivity activity = opened(main);
        ResultSubview result = result(activity);
        assertEquals("older", IqTestManager.getInstance().getCurrentRecord().getName());
        assertEquals(View.GONE, result.changeNameButton.getVisibility());
        assertEquals(2, IqTestManager.getInstance().getRecords().size());
    }

    @Test
    public void changeNameEmptyBecomesAnonymous() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeMensa);
        answerAllRight(activity);
        result(activity).changeNameButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText entry = (EditText) shadowOf(dialog).getView();
        entry.setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", IqTestManager.getInstance().getCurrentRecord().getName());

        result(activity).changeNameButton.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        // An empty name becomes "anonymous", which is stored as the default name and written into
        // the saved record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anonymous", prefs("IQTest_Pref").getString("DefaultName", null));
        assertTrue(prefs("IQTest_Pref").getString("Records", "").contains("\"name\":\"anonymous\""));
        assertEquals("anonymous's IQ is", result(activity).yourIqText.getText().toString());
    }

    @Test
    public void reviewAnswersLockedThenUnlocked() {
        TestActivity activity = startTest(IqTestManager.TestType.kTestTypeClassic);
        answerAllRight(activity);
        // With no grant, review is locked, so the unlock offer opens instead and showAnswers stays
        // false.
        result(activity).viewAnswersButton.performClick();
        assertEquals("More features", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(activity.isShowAnswers());

        // After the grant, review opens on the last question, 33, with correctness marks and an
        // info button that shows questionInfoImage.
        IqTestManager.getInstance().grantCorrectAnswers(1);
        result(activity).viewAnswersButton.performClick();
        TestSubview page = activity.testSubview;
        assertTrue(page.reviewMode);
        assertEquals(33, page.getTestNumber());
        assertEquals(View.VISIBLE, page.correctMark2.getVisibility());
        assertEquals(View.VISIBLE, page.infoButton.getVisibility());
        page.infoButton.performClick();
        assertEquals(View.VISIBLE, page.questionInfoImage.getVisibility());

        // Next on the last reviewed question returns to the result page without saving the record
        // a second time.
        activity.findViewById(R.id.buttonNext).performClick();
        assertNotNull(result(activity));
        assertEquals(1, IqTestManager.getInstance().getRecords().size());
    }

    @Test
    public void legacyPreferencesAndRecordsFileMigrateOnStart() throws Exception {
        // Default preferences and a serialized list in the "Records" file are written the older
        // way. On start, both must move into "IQTest_Pref", the file must be deleted and the
        // Encrypted1 value must give full access.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DefaultName", "Bob").putLong("Encrypted1", 4102444800000L).commit();
        ArrayList<Record> old = new ArrayList<Record>();
        Record record = new Record(IqTestManager.TestType.kTestTypeMensa, "Bob");
        record.setDate(new Date());
        record.setScore(101);
        old.add(record);
        ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Records", 0));
        out.writeObject(old);
        out.close();

        MainActivity main = start();
        assertEquals("Bob", prefs("IQTest_Pref").getString("DefaultName", null));
        assertEquals(4102444800000L, prefs("IQTest_Pref").getLong("Encrypted1", 0));
        assertTrue(prefs("IQTest_Pref").getString("Records", "").contains("\"score\":101"));
        assertFalse(main.getFileStreamPath("Records").exists());
        assertEquals(1, ((ListView) main.findViewById(R.id.listViewRecords)).getAdapter().getCount());
        assertTrue(IqTestManager.getInstance().isFullAccess());
    }
}
