/*
 * Builds one text field per column of the question's query destination and reports the non-empty
 * entries to a target fragment as Intent extras keyed by column name. In dialog mode the fields
 * stack vertically inside the alert_dialog layout, and results go out on the validate button or
 * the GO key. Embedded, the fields sit in one horizontal row and every text change re-sends the
 * full set. setFragmentToCall must be called before any result can be delivered.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.ui.fragments.BaseFragment;

public class AdvancedFilterFragment extends BaseFragment implements TextWatcher {

    /**
     * Taken from the "EngineQuestion" argument when one is given, otherwise the question
     * ScriptAction currently holds.
     */
    private EngineQuestion mQuestion;
    /**
     * Holds every field; sendResult finds them here by their column tag, so onCreateView must have
     * run before any result is sent.
     */
    private LinearLayout content;
    /**
     * While null, sendResult builds the Intent but delivers it nowhere.
     */
    private Fragment fragmentToCall;
    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getArguments() != null && getArguments().getSerializable("EngineQuestion") != null){
            this.mQuestion = (EngineQuestion) getArguments().getSerializable("EngineQuestion");
        } else {
            this.mQuestion = ScriptAction.getInstance().getCurrentQuestion();    
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.filter);

        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return d;
    }
    
    public void setFragmentToCall(Fragment fragment, int requestCode){
        fragmentToCall = fragment;
        this.requestCode = requestCode;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams;
        
        // The dialog stacks full-width fields; the embedded row gives each field a 200-pixel base
        // width plus an equal share (weight 1) of the space left over.
        if(getShowsDialog()){
            content.setOrientation(LinearLayout.VERTICAL);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            content.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new LinearLayout.LayoutParams(200,LinearLayout.LayoutParams.WRAP_CONTENT, 1);    
        }
        
        // After the loop this holds the last field, or stays null when there are no columns.
        EditText editText = null;
        
        for(String column:mQuestion.queryDestination.columns){
            editText = new EditText(getActivity());
            editText.setHint(column);
            editText.setLayoutParams(layoutParams);
            // The column name as tag is what lets sendResult look the field up again.
            editText.setTag(column);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            
            content.addView(editText);
            
            // Only the embedded form reacts to each keystroke; the dialog waits for validate or
            // GO.
            if(!getShowsDialog()){
                editText.addTextChangedListener(this);
            }
        }
        
        // Only the last field gets GO, so earlier fields keep NEXT and move focus forward; with no
        // columns nothing is attached.
        if(editText != null){
            editText.setImeOptions(EditorInfo.IME_ACTION_GO);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        sendResult();
                        handled = true;
                    }
                    return handled;
                }    
            });
        }
        
        View alertView;
        
        if(!getShowsDialog()){
            alertView = content;
        } else {
            alertView = inflater.inflate(R.layout.alert_dialog, null);
            ((TextView) alertView.findViewById(R.id.button1)).setText(R.string.button_validate);
            alertView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    sendResult();
                }
            });
            
            ((TextView) alertView.findViewById(R.id.button2)).setText(android.R.string.cancel);
            alertView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            
            // The generated fields fill the dialog's custom frame, between the title and the two
            // buttons.
            FrameLayout custom = (FrameLayout) alertView.findViewById(R.id.custom);
            custom.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        
        return alertView;
    }
    
    /**
     * The dialog is dismissed first, but content is still held in the field, so the lookups below
     * still find the fields. Empty fields are left out: with columns name and city and only
     * "Paris" typed in city, the Intent carries just city=Paris.
     */
    private void sendResult(){
        if(getShowsDialog()){
            dismiss();    
        }
        
        EditText editText;
        Intent data = new Intent();
        
        for(String column:mQuestion.queryDestination.columns){
            editText = (EditText) content.findViewWithTag(column);
            
            if(editText != null && !TextUtils.isEmpty(editText.getText().toString())){
                data.putExtra(column, editText.getText().toString());
            }
        }
        
        if(fragmentToCall != null){
            // The target's onActivityResult is called directly, always with RESULT_OK and the
            // stored request code.
            fragmentToCall.onActivityResult(requestCode, Activity.RESULT_OK, data);    
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit in the embedded row sends every current value again, not just the changed one.
        sendResult();
    }
}
