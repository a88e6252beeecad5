/*
 * Shows one help page. onCreate reads a raw resource chosen by the FILE argument (default
 * R.raw.help) into a UTF-8 string and resolves the TITLE argument's string (default title_help).
 * onCreateView then shows the title and renders the content as HTML.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

import java.io.IOException;
import java.io.InputStream;

public class HelpContentFragment extends Fragment implements AppConstants
{
    private String mContent;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        InputStream is = null;
        try
        {
            is = getActivity().getResources().openRawResource(getArguments().getInt("com.sypiens.arg.FILE", R.raw.help));
            // available() is taken as the whole resource size, and the buffer of that size is
            // filled by a single read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            mContent = new String(buffer, "UTF-8");
            mTitle = getString(getArguments().getInt("com.sypiens.arg.TITLE", R.string.title_help));
        }
        catch(Exception e)
        {
            // A failure is only printed. mContent, mTitle or both may then stay null and are
            // passed to onCreateView as they are.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if( is != null )
                    is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_help, null);

        TextView text = (TextView) view.findViewById(R.id.text_title);
        text.setText(mTitle);

        text = (TextView) view.findViewById(R.id.text_content);
        text.setText(Html.fromHtml(mContent));

        return view;
    }
}
