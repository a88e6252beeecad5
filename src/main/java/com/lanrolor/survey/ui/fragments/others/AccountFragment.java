/*
 * Account screen where the user signs in again with a login, password and client id. Pressing
 * validate opens a LoginAlertDialog whose wording depends on how many interviews are not yet
 * synced. Its OK result comes back through onActivityResult, which fills empty fields with
 * defaults, clears the stored isLoginValid value, shows a CheckLoginDialog and starts
 * CheckLoginTask. The task sends the check-login request off the main thread and saves the
 * credentials on HTTP_OK. It then either finishes the activity and starts SyncService, or shows a
 * failure toast, and it removes the checkLogin dialog in both cases. The login field also accepts
 * typed keywords that change MainActivity debug settings.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrolor.survey.R;
import com.lanrolor.survey.common.FragmentUtils;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.Request;
import com.lanrolor.survey.network.RequestBuilder;
import com.lanrolor.survey.network.RequestManager;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.dialogs.CheckLoginDialog;
import com.lanrolor.survey.ui.dialogs.LoginAlertDialog;
import com.lanrolor.survey.ui.fragments.BaseFragment;

import org.json.JSONException;

import java.net.HttpURLConnection;

public class AccountFragment extends BaseFragment implements AppConstants, ServicesConstants, View.OnClickListener, TextView.OnEditorActionListener
{
    private Button mUiButtonValidate;
    private EditText mUiEditLogin;
    private EditText mUiEditPassword;
    private EditText mUiEditClientId;
    /**
     * Client id read from the theme's clientId attribute in onCreateView. onActivityResult falls
     * back to it when the client id field is empty and this value is greater than zero.
     */
    private int mClientId;

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Kept across a rotation, so a login check still running ends on the recreated screen.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_account, null);

        mUiEditLogin = (EditText) view.findViewById(R.id.edit_login);
        // A stored login or password equal to "demo" is the value onActivityResult sends for an
        // empty field, so it is not shown and the field stays blank.
        if( !Preferences.getUserLogin(getActivity()).equals("demo") )
            mUiEditLogin.setText(Preferences.getUserLogin(getActivity()));
        // Only the login field gets this listener, so onEditorAction always reads the login
        // field's text.
        mUiEditLogin.setOnEditorActionListener(this);
        mUiEditPassword = (EditText) view.findViewById(R.id.edit_password);
        if( !Preferences.getUserPassword(getActivity()).equals("demo") )
            mUiEditPassword.setText(Preferences.getUserPassword(getActivity()));
        mUiEditClientId = (EditText) view.findViewById(R.id.edit_client_id);
        // Likewise, a stored client id of "81" matches the last fallback in onActivityResult and
        // is not shown.
        if( !Preferences.getClientId(getActivity()).equals("81") )
            mUiEditClientId.setText(Preferences.getClientId(getActivity()));
        mUiButtonValidate =(Button) view.findViewById(R.id.button_validate);
        mUiButtonValidate.setOnClickListener(this);

        // When logout is not allowed, the no_logout view is shown and every input and the validate
        // button are disabled, so onClick can't be triggered from this screen.
        if( !Preferences.getAllowLogout(getActivity()))
        {
            view.findViewById(R.id.no_logout).setVisibility(View.VISIBLE);
            mUiEditLogin.setEnabled(false);
            mUiEditPassword.setEnabled(false);
            mUiEditClientId.setEnabled(false);
            mUiButtonValidate.setEnabled(false);
        }

        // With resolveRefs true, references are followed and tv.data holds the attribute's raw
        // int. The boolean result of resolveAttribute is not checked, so tv.data is used whether
        // or not the attribute resolved.
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.clientId, tv, true);
        mClientId = tv.data;

        return view;
    }

    // result of the login alert dialog
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // REQUEST_CODE_LOGIN_ALERT is the one set on LoginAlertDialog in onClick. Other codes go
            // to the superclass.
            case REQUEST_CODE_LOGIN_ALERT :
                if(resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        String login = mUiEditLogin.getText().toString();
                        String password = mUiEditPassword.getText().toString();
                        String clientId = mUiEditClientId.getText().toString();
                        // Empty fields get defaults. Login and password become "demo". The client
                        // id becomes mClientId when it is positive, otherwise "81". Example: an
                        // empty client id field with mClientId 0 sends "81".
                        if( login.length() == 0 )
                            login = "demo";
                        if( password.length() == 0 )
                            password = "demo";
                        if( clientId.length() == 0 )
                        {
                            if( mClientId > 0 )
                                clientId = String.valueOf(mClientId);
                            else
                                clientId = "81";
                        }
                        Preferences.setAppDataPrefByKey(getActivity(), "isLoginValid", null);
                        // Tagged checkLogin so that onPostExecute can find it by that tag and
                        // remove it with FragmentUtils.removeDialog.
                        new CheckLoginDialog().show(getFragmentManager(), "checkLogin");
                        // Argument order matters, because doInBackground reads params[0],
                        // params[1] and params[2] as login, password and client id.
                        new CheckLoginTask(AccountFragment.this).execute(login,password,clientId);
                    }
                    catch (Exception e)
                    {
                        // Any exception while starting the check is caught here and shows the same
                        // failure toast as a rejected login.
                        Toast.makeText(getActivity(), R.string.toast_service_check_login_ko, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode,resultCode,data);
        }
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.button_validate :
                String title = getString(R.string.dialog_login_alert_title);
                String text = getString(R.string.dialog_login_alert_text);

                // The count picks the dialog wording. With 0, the default title and text are kept.
                // With exactly 1, the one-interview strings are used. With any larger count, the
                // multiple-interview strings are used. Each chosen string is formatted with the
                // count, so 3 unsynced interviews select the multiple strings filled with "3".
                final int interviewsNotSynced = Interview.findAllNotSynced(getActivity()).size();
                if( interviewsNotSynced == 1 )
                {
                    title = String.format(getString(R.string.dialog_login_alert_title_one_interview_lost), String.valueOf(interviewsNotSynced));
                    text = String.format(getString(R.string.dialog_login_alert_text_one_interview_lost), String.valueOf(interviewsNotSynced));
                }
                else if( interviewsNotSynced > 0 )
                {
                    title = String.format(getString(R.string.dialog_login_alert_title_multiple_interview_lost), String.valueOf(interviewsNotSynced));
                    text = String.format(getString(R.string.dialog_login_alert_text_multiple_interview_lost), String.valueOf(interviewsNotSynced));
                }

                LoginAlertDialog dialog = LoginAlertDialog.newInstance(title, text);
                // REQUEST_CODE_LOGIN_ALERT routes the dialog result to its case in onActivityResult.
                dialog.setTargetFragment(AccountFragment.this, REQUEST_CODE_LOGIN_ALERT);
                // Tagged loginAlert. The user's choice returns through onActivityResult and not
                // through this call.
                dialog.show(getFragmentManager(), "loginAlert");
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the outer instance. Params must be login,
     * password and client id, in that order. The fragment may be detached before the check ends
     * (its screen gone), so the work uses the application context.
     */
    private static class CheckLoginTask extends AsyncTask<String, Void, Boolean>
    {
        Fragment fragment;
        Context context;

        public CheckLoginTask(Fragment fragment)
        {
            this.fragment = fragment;
            // getActivity() must be non-null here, so the task can only be built while the
            // fragment is attached. The application context it stores outlives the activity.
            this.context = fragment.getActivity().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                Request login = RequestBuilder.getCheckLogin(context, params[0], params[1], params[2], null);
                // doRequest runs synchronously on the background thread. The returned Result
                // carries the HTTP status that is checked below.
                RequestManager.Result status = RequestManager.getInstance(context).doRequest(login);
                // Only status HTTP_OK saves the credentials and returns true. Any other status, or a
                // JSONException, returns false and leaves the stored values as they were.
                if( status.status == HttpURLConnection.HTTP_OK )
                {
                    Preferences.saveUser(context, params[0], params[1], params[2]);
                    return true;
                }
            }
            catch (JSONException e){e.printStackTrace();}

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // doInBackground returns only true or false, so unboxing here never sees null.
            if( result )
            {
                // The application context lets the toast show even if the activity has already
                // gone.
                Toast.makeText(context, R.string.toast_service_check_login_ok, Toast.LENGTH_LONG).show();
                // getActivity() returns null once the fragment is detached. In that case finish is
                // skipped, but the sync service still starts.
                if( fragment.getActivity() != null )
                    fragment.getActivity().finish();
                // Sync service
                context.startService(new Intent(context, SyncService.class));
            }
            else
                Toast.makeText(context, R.string.toast_service_check_login_ko, Toast.LENGTH_LONG).show();

            // The check dialog is removed on both success and failure; a detached fragment has no
            // manager, and removeDialog then does nothing.
            FragmentUtils.removeDialog(fragment.getFragmentManager(), "checkLogin");
        }
    }

    /**
     * Runs on every editor action from the login field. The text debugon or debugoff, in any
     * letter case, sets MainActivity.DEBUG_MODE. The text packet sets MainActivity.PACKET_SIZE
     * from the client id field parsed as an integer. Example: login "packet" with client id 64
     * gives the toast "Packet size:64kb". Returning false lets the keyboard's default action run
     * as well.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(v.getText().toString().equalsIgnoreCase("debugon"))
        {
            MainActivity.DEBUG_MODE = true;
            Toast toast = Toast.makeText(v.getContext(), "Debug mode on", Toast.LENGTH_SHORT);
            toast.show();
        }
        else if(v.getText().toString().equalsIgnoreCase("debugoff"))
        {
            MainActivity.DEBUG_MODE = false;
            Toast toast = Toast.makeText(v.getContext(), "Debug mode off", Toast.LENGTH_SHORT);
            toast.show();
        }
        else if(v.getText().toString().equalsIgnoreCase("packet"))
        {
            try
            {
                // If the client id is not a number, parseInt throws and the empty catch drops the
                // exception, so PACKET_SIZE keeps its old value and no toast appears.
                MainActivity.PACKET_SIZE = Integer.parseInt(mUiEditClientId.getText().toString());
                Toast toast = Toast.makeText(v.getContext(), "Packet size:" + MainActivity.PACKET_SIZE + "kb", Toast.LENGTH_SHORT);
                toast.show();
            }
            catch( Exception e ) {}
        }
        return false;
    }
}
