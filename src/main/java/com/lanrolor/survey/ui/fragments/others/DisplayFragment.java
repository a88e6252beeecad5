/*
 * Display settings screen with radio buttons for font size, for whether the interview count is
 * shown, and for resetting interview counts. onCreateView checks the buttons that match the stored
 * theme style and count flag. Pressing validate stores the choices in Preferences, applies the
 * chosen font style to the activity theme, optionally zeroes the interview count of each
 * downloaded survey, and returns to MainActivity.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.fragments.BaseFragment;

import java.util.List;

public class DisplayFragment extends BaseFragment implements AppConstants, View.OnClickListener
{
    private RadioButton mUiRadioFontSmall;
    private RadioButton mUiRadioFontMedium;
    private RadioButton mUiRadioFontBig;
    private RadioButton mUiRadioInterviewsCountOn;
    private RadioButton mUiRadioInterviewsCountOff;
    private RadioButton mUiRadioResetInterviewsCountYes;
    private Button mUiButtonValidate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_display, null);

        mUiRadioFontSmall = (RadioButton) view.findViewById(R.id.radio_font_small);
        mUiRadioFontMedium = (RadioButton) view.findViewById(R.id.radio_font_medium);
        mUiRadioFontBig = (RadioButton) view.findViewById(R.id.radio_font_big);
        mUiRadioInterviewsCountOn = (RadioButton) view.findViewById(R.id.radio_interviews_count_on);
        mUiRadioInterviewsCountOff = (RadioButton) view.findViewById(R.id.radio_interviews_count_off);
        mUiRadioResetInterviewsCountYes = (RadioButton) view.findViewById(R.id.radio_reset_interviews_count_yes);
        mUiButtonValidate = (Button) view.findViewById(R.id.button_validate);
        mUiButtonValidate.setOnClickListener(this);

        // Preferences holds the theme as a style resource id. A stored value matching none of the
        // three font styles leaves every font button unchecked.
        switch(Preferences.getTheme(getActivity()))
        {
            case R.style.FontBig:
                mUiRadioFontBig.setChecked(true);
                break;
            case R.style.FontMedium:
                mUiRadioFontMedium.setChecked(true);
                break;
            case R.style.FontSmall:
                mUiRadioFontSmall.setChecked(true);
                break;
        }

        // The stored flag checks exactly one of the two count buttons, so a saved choice is always
        // shown.
        if( Preferences.getShowInterviewsCount(getActivity()) )
            mUiRadioInterviewsCountOn.setChecked(true);
        else
            mUiRadioInterviewsCountOff.setChecked(true);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.button_validate :
                // validate user parameters
                Preferences.setShowInterviewsCount(getActivity(), mUiRadioInterviewsCountOn.isChecked());
                // The font branches are exclusive. If no font button is checked, neither the
                // stored theme nor the current theme changes. applyStyle with force true overrides
                // matching attributes of the activity's current theme immediately.
                if( mUiRadioFontSmall.isChecked() )
                {
                    Preferences.setTheme(getActivity(), R.style.FontSmall);
                    getActivity().getTheme().applyStyle(R.style.FontSmall, true);
                }
                else if( mUiRadioFontMedium.isChecked() )
                {
                    Preferences.setTheme(getActivity(), R.style.FontMedium);
                    getActivity().getTheme().applyStyle(R.style.FontMedium, true);
                }
                else if( mUiRadioFontBig.isChecked() )
                {
                    Preferences.setTheme(getActivity(), R.style.FontBig);
                    getActivity().getTheme().applyStyle(R.style.FontBig, true);
                }

                // reset interviews count
                if ( mUiRadioResetInterviewsCountYes.isChecked() )
                {
                    List<Survey> surveys = Survey.getDownloadedSurveys(getActivity());
                    for( Survey s : surveys )
                    {
                        s.setInterviewCount(0);
                        s.update(getActivity());
                    }
                }

                // and go back to main menu
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                // activities above it are closed, so Back does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }
}
