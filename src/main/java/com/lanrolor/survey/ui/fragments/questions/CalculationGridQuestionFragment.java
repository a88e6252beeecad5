/*
 * Shows one numeric field per subquestion and a disabled total row beneath them. The total is
 * recomputed whenever a field gains or loses focus or gets an editor action. saveAnswer checks
 * each subquestion for mandatory input, mask format and range, and saves the ones that pass
 * through ScriptAction. It then checks the total against the grid bounds and joins all failures
 * into one message. onResume warns when external storage is not mounted.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculate total of all input fields
 */
public class CalculationGridQuestionFragment extends QuestionFragment {

    /**
     * One field per subquestion, at the same index as getSubquestions.
     */
    private EditText[] mEtArray;
    /**
     * Actually an EditText taken from the same row layout, disabled so it can't be edited.
     */
    private TextView mTvTotal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_calculation_grid, null);
        findViews(view);

        LinearLayout uiRowQuestion;
        EngineAnswer answer;

        LinearLayout layoutContent = (LinearLayout) view.findViewById(R.id.layout_content); 

        TextView uiTextQuestion;

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        // Sized to the subquestion count; getTotal and saveAnswer(int) both index into it.
        mEtArray = new EditText[mQuestion.getSubquestions().size()];

        // generate questions and answers
        for (int i = 0; i < mQuestion.getSubquestions().size(); i++) {
            uiRowQuestion = (LinearLayout) inflater.inflate(R.layout.fragment_question_calculation_grid_row, null);

            uiTextQuestion = (TextView) uiRowQuestion.findViewById(R.id.calculation_row_question);
            if(!mQuestion.getSubquestions().get(i).getLabels().isEmpty()){
                // The last label of the subquestion is used as its text.
                int index = (mQuestion.getSubquestions().get(i).getLabels().size() - 1);
                // Newlines become <br /> because Html.fromHtml treats plain newlines as spaces.
                uiTextQuestion.setText(Html.fromHtml(mQuestion.getSubquestions().get(i).getLabels().get(index).replace("\n", "<br />")));
            }

            // Prefills the field from the answer saved under the subquestion's name, if any.
            answer = ScriptAction.getInstance().getAnswer(mQuestion.getSubquestions().get(i).getName());

            mEtArray[i] = (EditText) uiRowQuestion.findViewById(R.id.calculation_row_answer);
            if (answer != null && answer.getValue() != null) {
                mEtArray[i].setText(Html.fromHtml(answer.getValue().replace("\n", "<br />")));
            }

            // Fires on both gaining and losing focus, so leaving an edited field refreshes the
            // total.
            mEtArray[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setTotal();
                }
            });

            mEtArray[i].setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    setTotal();
                    // Returning false lets the editor action's default behaviour, such as moving
                    // to the next field, still happen.
                    return false;
                }
            });

            layoutContent.addView(uiRowQuestion);
        }

        // One extra row with the same layout shows the total.
        uiRowQuestion = (LinearLayout) inflater.inflate(R.layout.fragment_question_calculation_grid_row, null);

        uiTextQuestion = (TextView) uiRowQuestion.findViewById(R.id.calculation_row_question);
        uiTextQuestion.setText(Html.fromHtml(getString(R.string.total)));

        mTvTotal = (EditText) uiRowQuestion.findViewById(R.id.calculation_row_answer);
        mTvTotal.setEnabled(false);

        layoutContent.addView(uiRowQuestion);

        // total amount should be answers total
        setTotal();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(getActivity())
            .setTitle("")
            .setMessage(R.string.toast_sd_card_required)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        }
    }

    /**
     * Set amount to total
     */
    public void setTotal() {
        double total = getTotal();

        // A whole total shows with no decimal, so 7.0 shows "7" and 7.5 shows "7.5". A total
        // beyond int range differs from its int cast and so takes the decimal form.
        if (total - (int) total != 0.0) {
            mTvTotal.setText(String.valueOf(total));
        } else {
            mTvTotal.setText(String.valueOf((int) total));
        }
    }

    /**
     * Add all inputs to calculate total
     * 
     * @return total of all input fields
     */
    private double getTotal() {
        double total = 0.0;

        // Empty fields count as zero, and so does text that is no number, such as a lone "-",
        // which saveAnswer(int) reports.
        for (int i = 0; i < mEtArray.length; i++) {
            if (mEtArray[i].getText() != null && !mEtArray[i].getText().toString().equals("")) {
                try {
                    total += Double.valueOf(mEtArray[i].getText().toString());
                } catch (NumberFormatException e) {
                }
            }
        }

        return total;
    }

    @Override
    public String saveAnswer() {
        String message = "";

        // Each failing subquestion adds its bold title and its message, and a total out of range
        // adds its own. A null result means every subquestion and the total passed.
        for(int i = 0; i < mQuestion.getSubquestions().size(); i++) {
            String tmpMsg = saveAnswer(i);
            if (tmpMsg != null) {
                 message += "\n<b>" + mQuestion.getSubquestions().get(i).getTitle() + "</b><br>" + tmpMsg;
            }
        }

        // Either bound may be absent; a null bound is not checked.
        Number min = (Number) mQuestion.getProperty("gridValueMin");
        Number max = (Number) mQuestion.getProperty("gridValueMax");

        // Recomputed from the fields, so text that does not parse counts as zero here even though
        // saveAnswer(int) rejects it.
        Double numericAnswer = getTotal();

        String tmpMsg = checkMinMax(min, max, numericAnswer, R.string.toast_total_min_max, R.string.toast_total_min, R.string.toast_total_max);
        if (tmpMsg != null) {
            message += "\n" + tmpMsg; 
        }

        // An empty message means everything passed, which is reported as null.
        return TextUtils.isEmpty(message) ? null : message;
    }

    /**
     * Returns null when the field passes, otherwise a message. Only a non-empty answer that passes
     * every check is saved, so nothing is saved for an empty optional field.
     */
    private String saveAnswer(int index) {
        String msg = null;
        // retrieve question and user answer
        EngineQuestion subQuestion = mQuestion.getSubquestions().get(index);

        String answer = mEtArray[index].getText().toString();

        // fail if answer is mandatory but answer is empty
        Boolean mandatory = (Boolean) subQuestion.getProperty("mandatory");

        // Unboxing needs the mandatory property to be set on every subquestion.
        if (mandatory && answer.length() == 0) {
            msg = getString(R.string.toast_answer_mandatory);
        } else {
            // fail if answer is not correctly formatted
            String mask = (String) subQuestion.getProperty("mask");

            if (mask != null && answer.length() > 0) {
                // The mask has to match the whole answer: a mask of \d{1,3} accepts "42" but
                // rejects "42.5".
                Pattern pattern = Pattern.compile(mask);
                Matcher matcher = pattern.matcher(answer);

                if (!matcher.matches()) {
                    // Returns at once, so a badly formatted answer skips the range check and is
                    // not saved.
                    return getString(R.string.toast_answer_wrong_format);
                }
            }

            // fail if does not meet minimum or maximum set
            if (answer.length() > 0) {
                // only if an answer was entered
                Number min = (Number) subQuestion.getProperty("valueMin");
                Number max = (Number) subQuestion.getProperty("valueMax");

                Double numericAnswer;
                try {
                    // Text that passes the mask but is not a number, such as a lone "-", is
                    // reported as wrong format here.
                    numericAnswer = Double.parseDouble(answer);
                } catch (NumberFormatException e) {
                    return getString(R.string.toast_answer_wrong_format);
                }
                msg = checkMinMax(min, max, numericAnswer);

                // Saved only after it falls within range.
                if (msg == null) {
                    // save answer
                    ScriptAction.getInstance().saveAnswer(subQuestion, answer);
                }
            }
        }

        return msg;
    }

    private String checkMinMax(Number min, Number max, Double numericAnswer) {
        // Per-answer wording; the total uses the same check with its own messages.
        return checkMinMax(min, max, numericAnswer, R.string.toast_answer_min_max, R.string.toast_answer_min, R.string.toast_answer_max);
    }

    /**
     * Bounds are inclusive. With min 0 and max 10, an answer of 10 passes, and 10.5 gets minMaxLbl
     * filled with 0.0 and 10.0.
     */
    private String checkMinMax(Number min, Number max, Double numericAnswer, int minMaxLbl, int minLbl, int maxLbl) {
        String msg = null;

        if (min != null && max != null) {
            // if both min and max are set
            if (numericAnswer < min.doubleValue() || numericAnswer > max.doubleValue()) {
                msg = getString(minMaxLbl, min.doubleValue(), max.doubleValue());
            }
        } else if (min != null) {
            // if only min is set
            if (numericAnswer < min.doubleValue()) {
                msg = getString(minLbl, min.doubleValue());
            }
        } else if (max != null) {
            // if only max is set
            if (numericAnswer > max.doubleValue()) {
                msg = getString(maxLbl, max.doubleValue());
            }
        }

        return msg;
    }

}
