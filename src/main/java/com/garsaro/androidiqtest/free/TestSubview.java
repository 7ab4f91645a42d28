/*
 * Shows one IQ test question in a single inflated layout and keeps its answer in step with the
 * record held by the shared IqTestManager. The constructor binds the child views and wires the
 * click and focus listeners, then calls loadQuestion. loadQuestion picks the question type from
 * the record's test type and the question number, loads images by building resource names, and
 * shows either the text-input panel or a choice panel. It then calls markAnswers, which copies the
 * stored answers back into the widgets and, in review mode, locks them and shows correct or wrong
 * marks. saveAnswers writes the widgets' state back into the record's answer array, and does
 * nothing in review mode.
 */
package com.garsaro.androidiqtest.free;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsaro.androidiqtest.free.IqTestManager.TestType;

import java.util.Locale;

/**
 * Holds both the text-input panel and the choice panels; loadQuestion leaves only the one that
 * matches questionType visible.
 */
public class TestSubview extends LinearLayout {
    /**
     * The question type decides which panel loadQuestion shows, how answerOnClickListener limits
     * selection, and how getUserAnswer reads the answer.
     */
    public enum QuestionType {
        kQuestionTypeInputText,
        kQuestionTypeChoose1From4,  // with 4 choices (a/b/c/d) already displayed
        kQuestionTypeChoose2From5,  // with 5 choices displayed but the user is supposed to choose 2 of them
        /**
         * Used for every question of a non-classic test, shown with the eight-button layout.
         */
        kQuestionTypeChoose1From8,
    }

    protected Context context;
    protected TestActivity activity;

    /**
     * The shared singleton; its current record supplies the test type and the user's answer array
     * that saveAnswers and markAnswers use.
     */
    protected IqTestManager testData;

    /**
     * A 1-based question number. It builds image names and, through the mappings in saveAnswers
     * and markAnswers, indexes the answer arrays.
     */
    protected int testNumber = 0;
    /**
     * When true, saveAnswers writes nothing, and markAnswers disables the widgets and shows the
     * correct and wrong marks.
     */
    protected boolean reviewMode = false;
    /**
     * Stays null until loadQuestion runs; the four-argument constructor always calls loadQuestion
     * before returning.
     */
    protected QuestionType questionType;

    protected ImageView questionImage;
    protected ImageView questionInfoImage;
    protected ImageButton infoButton;

    protected TextView descriptionText;

    // For input text questions
    protected RelativeLayout inputLayout;
    protected EditText answerInput;
    /**
     * The marks with suffix 1 belong to the text-input panel; the marks with suffix 2 belong to
     * the choice panel.
     */
    protected ImageView correctMark1;
    protected ImageView wrongMark1;
    /**
     * In review mode, shows the expected answer after a wrong text answer.
     */
    protected TextView correctAnswerText;

    // For choice questions
    // Classic tests use the layout with 5 buttons, advanced tests the layout with 8 buttons
    protected RelativeLayout chooseLayout;
    protected LinearLayout chooseLayout5;
    protected LinearLayout chooseLayout8;
    protected ImageView correctMark2;
    protected ImageView wrongMark2;

    // Layout with 5 answers for the user to choose
    protected AnswerButton[] answerButtons5;

    // Layout with 8 choices
    protected AnswerButton[] answerButtons8;

    /**
     * Only calls the superclass: it inflates no layout and binds no views, so the other methods
     * depend on the four-argument constructor.
     */
    public TestSubview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates test_subview into this view, binds the child views, wires the listeners, and shows
     * question questionNumber of the current record.
     */
    public TestSubview(Context context, TestActivity activity, int questionNumber, boolean isReviewMode) {
        super(context);

        this.context = context;
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view, so the lookups
        // below find them in the returned view.
        View viewLayout = inflater.inflate(R.layout.test_subview, this);

        testData = IqTestManager.getInstance();

        questionImage = (ImageView)viewLayout.findViewById(R.id.imageViewQuestion);
        questionInfoImage = (ImageView)viewLayout.findViewById(R.id.imageViewQuestionInfo);
        infoButton = (ImageButton)viewLayout.findViewById(R.id.imageButtonInfo);
        descriptionText = (TextView)viewLayout.findViewById(R.id.textViewDescription);

        inputLayout = (RelativeLayout)viewLayout.findViewById(R.id.layoutInputText);
        answerInput = (EditText)viewLayout.findViewById(R.id.editTextAnswer);
        correctMark1 = (ImageView)viewLayout.findViewById(R.id.imageViewCorrect1);
        wrongMark1 = (ImageView)viewLayout.findViewById(R.id.imageViewWrong1);
        correctAnswerText = (TextView)viewLayout.findViewById(R.id.textViewCorrectAnswer);

        chooseLayout = (RelativeLayout)viewLayout.findViewById(R.id.layoutChoose);

        chooseLayout5 = (LinearLayout)viewLayout.findViewById(R.id.layoutChooseFrom5);
        chooseLayout8 = (LinearLayout)viewLayout.findViewById(R.id.layoutChooseFrom8);
        correctMark2 = (ImageView)viewLayout.findViewById(R.id.imageViewCorrect2);
        wrongMark2 = (ImageView)viewLayout.findViewById(R.id.imageViewWrong2);

        // Toggles the explanation image between VISIBLE and INVISIBLE; INVISIBLE keeps its space,
        // so the layout does not shift.
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionInfoImage.getVisibility() == View.VISIBLE) {
                    questionInfoImage.setVisibility(View.INVISIBLE);
                } else {
                    questionInfoImage.setVisibility(View.VISIBLE);
                }
            }
        });

        // Index 4 of this array is hidden for single-choice classic questions and shown for
        // two-of-five questions.
        answerButtons5 = new AnswerButton[5];
        answerButtons5[0] = (AnswerButton)viewLayout.findViewById(R.id.answerButton5_0);
        answerButtons5[1] = (AnswerButton)viewLayout.findViewById(R.id.answerButton5_1);
        answerButtons5[2] = (AnswerButton)viewLayout.findViewById(R.id.answerButton5_2);
        answerButtons5[3] = (AnswerButton)viewLayout.findViewById(R.id.answerButton5_3);
        answerButtons5[4] = (AnswerButton)viewLayout.findViewById(R.id.answerButton5_4);

        answerButtons8 = new AnswerButton[8];
        answerButtons8[0] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_0);
        answerButtons8[1] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_1);
        answerButtons8[2] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_2);
        answerButtons8[3] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_3);
        answerButtons8[4] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_4);
        answerButtons8[5] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_5);
        answerButtons8[6] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_6);
        answerButtons8[7] = (AnswerButton)viewLayout.findViewById(R.id.answerButton8_7);

        // Both button sets share one listener, which reads questionType to decide which array it
        // limits.
        for (AnswerButton answerButton : answerButtons5) {
            answerButton.setOnClickListener(answerOnClickListener);
        }
        for (AnswerButton answerButton : answerButtons8) {
            answerButton.setOnClickListener(answerOnClickListener);
        }

        answerInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hide keyboard when the input text loses its focus
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Must be set before loadQuestion, because loadQuestion and markAnswers read reviewMode.
        reviewMode = isReviewMode;
        loadQuestion(questionNumber);
    }

    /**
     * Toggles the tapped button first, then limits the selection. In single-choice types every
     * other button in the array is cleared. In the two-of-five type, a tap that would make a third
     * selection clears the others. For example, with A and C selected, tapping E leaves only E
     * selected.
     */
    private View.OnClickListener answerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            if (questionType == QuestionType.kQuestionTypeChoose1From4 || questionType == QuestionType.kQuestionTypeChoose1From8) {
                // Only allow one of the buttons to be selected.
                AnswerButton[] answerButtons = (questionType == QuestionType.kQuestionTypeChoose1From4) ? answerButtons5 : answerButtons8;
                for (AnswerButton vi : answerButtons) {
                    if (vi != v) {
                        if (vi.isSelected()) {
                            vi.setSelected(false);
                        }
                    }
                }
            } else if (questionType == QuestionType.kQuestionTypeChoose2From5) {
                // Counts only the other buttons, so tapping an already selected button to deselect
                // it never clears the rest.
                int count = 0;
                // Counting currently selected buttons. If reaches 2, select no more.
                for (AnswerButton vi : answerButtons5) {
                    if ((vi != v) && vi.isSelected()) {
                        ++ count;
                    }
                }
                if (count >= 2) {
                    // Make sure only less than 2 selected buttons existed
                    for (AnswerButton vi : answerButtons5) {
                        if (vi != v && vi.isSelected()) {
                            vi.setSelected(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Sets the question number and type, loads the images, and switches panels, then restores the
     * saved answers through markAnswers. In a classic test, question 12 becomes a single choice
     * from four with image "iq12". Every question of a non-classic test becomes a single choice
     * from eight, so question 5 gives "iq2_05".
     */
    public void loadQuestion(int index) {
        testNumber = index;

        TestType testType = testData.getCurrentRecord().getType();
        String imageFilePrefix = "";
        if (testType == TestType.kTestTypeClassic) {
            // Questions 1 to 8 take text input; 9 to 25 and 30 to 33 are single choice from four.
            // Any other number, including 26 to 29, falls to two-of-five.
            if (testNumber >= 1 && testNumber <= 8) {
                questionType = QuestionType.kQuestionTypeInputText;
            } else if ((testNumber >= 9 && testNumber <= 25) || (testNumber >= 30 && testNumber <= 33)) {
                questionType = QuestionType.kQuestionTypeChoose1From4;
            } else {
                questionType = QuestionType.kQuestionTypeChoose2From5;
            }
        } else {
            questionType = QuestionType.kQuestionTypeChoose1From8;
            imageFilePrefix = "2_";
        }

        // %02d pads to two digits, so question 7 gives "iq07" and question 7 of a non-classic test
        // gives "iq2_07".
        String questionFileName = String.format(Locale.US, "iq%s%02d", imageFilePrefix, testNumber);
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws
        // Resources.NotFoundException, so each question number needs a matching drawable.
        questionImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("drawable/" + questionFileName, "drawable", getContext().getPackageName())));

        if (testType == TestType.kTestTypeClassic) {
            // The explanation image has the question name plus "i", for example "iq12i". Only
            // classic tests load one, which is why the info button appears only for them.
            questionInfoImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("drawable/" + questionFileName + "i", "drawable", getContext().getPackageName())));
        }

        if (questionType == QuestionType.kQuestionTypeInputText) {
            // Only question 1 asks for a letter; every other text question asks for numbers, and
            // only the description text differs.
            if (testNumber == 1) {
                descriptionText.setText(R.string.input_a_letter_to_replace_the_question_mark);
            } else {
                descriptionText.setText(R.string.input_numbers_to_replace_the_question_mark);
            }
            inputLayout.setVisibility(View.VISIBLE);
            chooseLayout.setVisibility(View.GONE);
        } else if (questionType == QuestionType.kQuestionTypeChoose1From4) {
            descriptionText.setText(R.string.choose_one_item_to_replace_the_question_mark);
            inputLayout.setVisibility(View.GONE);
            chooseLayout.setVisibility(View.VISIBLE);
            chooseLayout5.setVisibility(View.VISIBLE);
            chooseLayout8.setVisibility(View.GONE);
            // Only 4 choices in classic tests
            answerButtons5[4].setVisibility(View.GONE);
            populateChoices(4);
        } else if (questionType == QuestionType.kQuestionTypeChoose2From5) {
            descriptionText.setText(R.string.choose_two_items_to_replace_the_question_marks);
            inputLayout.setVisibility(View.GONE);
            chooseLayout.setVisibility(View.VISIBLE);
            chooseLayout5.setVisibility(View.VISIBLE);
            chooseLayout8.setVisibility(View.GONE);
            // Show 5 choices in classic tests
            answerButtons5[4].setVisibility(View.VISIBLE);
            populateChoices(5);
        } else {
            // kQuestionTypeChoose1From8
            descriptionText.setText(R.string.choose_one_item_to_replace_the_question_mark);
            inputLayout.setVisibility(View.GONE);
            chooseLayout.setVisibility(View.VISIBLE);
            chooseLayout5.setVisibility(View.GONE);
            chooseLayout8.setVisibility(View.VISIBLE);
            populateChoices(8);
        }

        // Hide additional information by default
        questionInfoImage.setVisibility(View.INVISIBLE);

        // Hide all correct/wrong marks by default
        correctMark1.setVisibility(View.INVISIBLE);
        wrongMark1.setVisibility(View.INVISIBLE);
        correctAnswerText.setVisibility(View.INVISIBLE);
        correctMark2.setVisibility(View.INVISIBLE);
        wrongMark2.setVisibility(View.INVISIBLE);

        // Show/hide additional question information button
        if (reviewMode) {
            if (testType == TestType.kTestTypeClassic) {
                infoButton.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.INVISIBLE);
            }
        } else {
            infoButton.setVisibility(View.INVISIBLE);
        }

        // Runs last because it matches stored letters against the button values that
        // populateChoices has just assigned.
        markAnswers();
    }

    public int getTestNumber() {
        return testNumber;
    }

    /**
     * Changes only the number; the images and widgets still show the question loaded before, and
     * saveAnswers writes to the new number's slot.
     */
    public void setTestNumber(int iqTestNumber) {
        testNumber = iqTestNumber;
    }

    // Fill the answer buttons with the choice images of the current question.
    protected void populateChoices(int numberOfChoices) {
        String imageFilePrefix = "";
        AnswerButton[] buttons;
        // Only the first numberOfChoices entries are read. With five choices no swap happens, so
        // the five buttons keep the order A to E.
        int randomChoices[] = {0, 1, 2, 3, 4, 5, 6, 7};  // Use Max number of choices
        if (testData.getCurrentRecord().getType() == TestType.kTestTypeClassic) {
            buttons = answerButtons5;
        } else {
            buttons = answerButtons8;
            imageFilePrefix = "2_";
        }
        String questionFileName = String.format(Locale.US, "iq%s%02d_", imageFilePrefix, testNumber);

        if (numberOfChoices == 4 || numberOfChoices == 8) {
            // shuffle the order of the pictures for these two types of questions
            for (int i = 0; i < numberOfChoices; ++ i) {
                // r is drawn from 0 to numberOfChoices - 1, so swaps never reach an entry beyond
                // the shown choices.
                int r = (int)(Math.random() * numberOfChoices);
                if (r != i) {
                    int temp = randomChoices[i];
                    randomChoices[i] = randomChoices[r];
                    randomChoices[r] = temp;
                }
            }
        }

        // Set image and value of the buttons according to the number of choices
        for (int i = 0; i < numberOfChoices; ++ i) {
            buttons[i].setImageDrawable(getResources().getDrawable(getResources().getIdentifier("drawable/" + questionFileName + (randomChoices[i] + 1),"drawable", getContext().getPackageName())));
            // 'A' plus the 0-based index gives the letter, for example 2 gives "C".
            buttons[i].setValue(String.format("%c", randomChoices[i] + 'A'));
        }
    }

    // Get the answer input by the user for the current question
    protected String getUserAnswer() {
        String answer = "";
        if (questionType == QuestionType.kQuestionTypeInputText) {
            Editable ed = answerInput.getText();
            if (ed != null && ed.length() > 0) {
                answer = ed.toString().toUpperCase(Locale.US);
            } else {
                answer = "";
            }
        } else if (questionType == QuestionType.kQuestionTypeChoose1From4 || questionType == QuestionType.kQuestionTypeChoose2From5 || questionType == QuestionType.kQuestionTypeChoose1From8) {
            int count = 0;
            AnswerButton[] answerButtons = (questionType == QuestionType.kQuestionTypeChoose1From8) ? answerButtons8 : answerButtons5;
            for (AnswerButton vi : answerButtons) {
                if (vi.isSelected()) {
                    answer = vi.getValue();
                    break;
                }
                // count runs 0 to 3 over the first four buttons, so the hidden fifth button is
                // never read in the four-choice type.
                if (questionType == QuestionType.kQuestionTypeChoose1From4 && count == 3) {
                    break;  // only check the first 4 buttons
                }
                ++ count;
            }
        }
        return answer;
    }

    // In case there are 2 choices for the answer
    protected String getSecondAnswer() {
        String answer = "";
        if (questionType == QuestionType.kQuestionTypeChoose2From5) {
            boolean found = false;
            for (AnswerButton vi : answerButtons5) {
                if (vi.isSelected()) {
                    if (found) {
                        answer = vi.getValue();
                        break;
                    } else {
                        found = true;
                    }
                }
            }
        }
        return answer;
    }

    /**
     * Maps the question to slots in the array from getAnswers. Classic questions 1 to 25 use index
     * n-1. Questions 26 to 29 each take two slots starting at 25, 27, 29 and 31. Questions from 30
     * on use n+3, so question 33 lands at 36. Non-classic questions use n-1.
     */
    public void saveAnswers() {
        if (!reviewMode) {
            // The current answers are saved to the current record.
            String[] answers = IqTestManager.getInstance().getCurrentRecord().getAnswers();
            if (testData.getCurrentRecord().getType() == TestType.kTestTypeClassic) {
                if (testNumber >= 1 && testNumber <= 25) {
                    answers[testNumber - 1] = getUserAnswer();
                } else if (testNumber == 26) {
                    answers[25] = getUserAnswer();
                    answers[26] = getSecondAnswer();
                } else if (testNumber == 27) {
                    answers[27] = getUserAnswer();
                    answers[28] = getSecondAnswer();
                } else if (testNumber == 28) {
                    answers[29] = getUserAnswer();
                    answers[30] = getSecondAnswer();
                } else if (testNumber == 29) {
                    answers[31] = getUserAnswer();
                    answers[32] = getSecondAnswer();
                } else if (testNumber >= 30) {
                    // The four two-slot questions shift later indexes by four: question 30 is
                    // stored at index 33.
                    answers[testNumber - 1 + 4] = getUserAnswer();
                }
            } else {
                answers[testNumber - 1] = getUserAnswer();
            }
        }
    }

    /**
     * Reads back the same slots that saveAnswers writes. For text questions it refills the input.
     * For choice questions it collects the stored and valid letters and lets updateChoiceButtons
     * restore the selection. correct starts true and only the choice branches clear it. Outside
     * review mode no marks change.
     */
    protected void markAnswers() {
        boolean correct = true;
        String[] inputAnswers = IqTestManager.getInstance().getCurrentRecord().getAnswers(); // The answers we got from the user for the last test.
        String[] correctAnswers = IqTestManager.getInstance().getAnswers(); // The correct answers for the current test
        if (testData.getCurrentRecord().getType() == TestType.kTestTypeClassic) {
            // Classic test
            if (testNumber >= 1 && testNumber <= 8) {
                // Question type #1, input text
                String userInput = inputAnswers[testNumber - 1];
                answerInput.setText(userInput);
                if (reviewMode) {
                    // Disable editing the text and mark the answers with correct/wrong
                    answerInput.setEnabled(false);
                    String validAnswer = IqTestManager.getInstance().getAnswers()[testNumber - 1];
                    // The comparison ignores case, so a stored "b" matches a valid "B".
                    if (validAnswer.equalsIgnoreCase(userInput)) {
                        // Correct answer
                        correctMark1.setVisibility(View.VISIBLE);
                        wrongMark1.setVisibility(View.INVISIBLE);
                        correctAnswerText.setVisibility(View.INVISIBLE);
                    } else {
                        // Wrong answer
                        correctMark1.setVisibility(View.INVISIBLE);
                        wrongMark1.setVisibility(View.VISIBLE);
                        correctAnswerText.setVisibility(View.VISIBLE);
                        // The expected answer is appended straight after the localized label text.
                        correctAnswerText.setText(context.getResources().getText(R.string.correct_answer) + validAnswer);
                    }
                }
            } else if (testNumber >= 9 && testNumber <= 25) {
                // Question type #2, choose 1 out of 4
                String[] selectedAnswers = new String[1];
                String[] validAnswers = new String[1];
                selectedAnswers[0] = inputAnswers[testNumber - 1];
                validAnswers[0] = correctAnswers[testNumber - 1];
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else if (testNumber == 26) {
                // Question type #3, choose 2 out of 5
                String[] selectedAnswers = new String[2];
                String[] validAnswers = new String[2];
                selectedAnswers[0] = inputAnswers[25];
                selectedAnswers[1] = inputAnswers[26];
                validAnswers[0] = correctAnswers[25];
                validAnswers[1] = correctAnswers[26];
                // Both letters must match in position; because pairs are stored in letter order,
                // the valid pair must be in letter order too.
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0]) || !selectedAnswers[1].equalsIgnoreCase(validAnswers[1])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else if (testNumber == 27) {
                // Question type #3, choose 2 out of 5
                String[] selectedAnswers = new String[2];
                String[] validAnswers = new String[2];
                selectedAnswers[0] = inputAnswers[27];
                selectedAnswers[1] = inputAnswers[28];
                validAnswers[0] = correctAnswers[27];
                validAnswers[1] = correctAnswers[28];
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0]) || !selectedAnswers[1].equalsIgnoreCase(validAnswers[1])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else if (testNumber == 28) {
                // Question type #3, choose 2 out of 5
                String[] selectedAnswers = new String[2];
                String[] validAnswers = new String[2];
                // Question 28 uses slots 29 and 30, following the two-slots-per-question layout of
                // questions 26 to 29.
                selectedAnswers[0] = inputAnswers[29];
                selectedAnswers[1] = inputAnswers[30];
                validAnswers[0] = correctAnswers[29];
                validAnswers[1] = correctAnswers[30];
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0]) || !selectedAnswers[1].equalsIgnoreCase(validAnswers[1])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else if (testNumber == 29) {
                // Question type #3, choose 2 out of 5
                String[] selectedAnswers = new String[2];
                String[] validAnswers = new String[2];
                selectedAnswers[0] = inputAnswers[31];
                selectedAnswers[1] = inputAnswers[32];
                validAnswers[0] = correctAnswers[31];
                validAnswers[1] = correctAnswers[32];
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0]) || !selectedAnswers[1].equalsIgnoreCase(validAnswers[1])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else if (testNumber >= 30) {
                // Question type #2, choose 1 out of 4
                String[] selectedAnswers = new String[1];
                String[] validAnswers = new String[1];
                selectedAnswers[0] = inputAnswers[testNumber - 1 + 4];
                validAnswers[0] = correctAnswers[testNumber - 1 + 4];
                if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0])) correct = false;
                updateChoiceButtons(selectedAnswers, validAnswers);
            } else {
                // Reached only for a question number below 1, which then counts as wrong.
                correct = false;
            }

            // Question type #2 and 3 in classic test (question #9 - #33) are using the second mark.
            if (testNumber >= 9 && testNumber <= 33 && reviewMode) {
                if (correct) {
                    correctMark2.setVisibility(View.VISIBLE);
                    wrongMark2.setVisibility(View.INVISIBLE);
                } else {
                    correctMark2.setVisibility(View.INVISIBLE);
                    wrongMark2.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Advanced test
            String[] selectedAnswers = new String[1];
            String[] validAnswers = new String[1];
            selectedAnswers[0] = inputAnswers[testNumber - 1];
            validAnswers[0] = correctAnswers[testNumber - 1];
            if (!selectedAnswers[0].equalsIgnoreCase(validAnswers[0])) correct = false;
            updateChoiceButtons(selectedAnswers, validAnswers);

            if (reviewMode) {
                if (correct) {
                    correctMark2.setVisibility(View.VISIBLE);
                    wrongMark2.setVisibility(View.INVISIBLE);
                } else {
                    correctMark2.setVisibility(View.INVISIBLE);
                    wrongMark2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Resets every button to unselected with the plain background, then selects those whose value
     * equals a stored answer; this match is case-sensitive, unlike the correctness checks. In
     * review mode it disables each button and gives every button that matches a valid answer the
     * correct background, selected or not, so the right choice shows beside the user's pick.
     */
    protected void updateChoiceButtons(String[] selectedAnswers, String[] validAnswers) {
        AnswerButton[] buttons;
        if (testData.getCurrentRecord().getType() == TestType.kTestTypeClassic) {
            buttons = answerButtons5;
        } else {
            buttons = answerButtons8;
        }
        int count = 0;
        for (AnswerButton vi : buttons) {
            vi.setSelected(false);
            vi.setBackgroundResource(R.drawable.btn_bg_answer);
            for (String s : selectedAnswers) {
                if (vi.getValue().equals(s)) {
                    vi.setSelected(true);
                    break;
                }
            }

            if (reviewMode) {
                vi.setEnabled(false);
                boolean correct = false;
                for (String s : validAnswers) {
                    if (s.equalsIgnoreCase(vi.getValue())) {
                        correct = true;
                        break;
                    }
                }
                if (correct) {
                    vi.setBackgroundResource(R.drawable.btn_bg_answer_correct);
                }
            }
            // Stops after the fourth button in the four-choice type, leaving the hidden fifth
            // button untouched.
            if (questionType == QuestionType.kQuestionTypeChoose1From4 && count == 3) {
                break;
            }
            ++ count;
        }
    }
}
