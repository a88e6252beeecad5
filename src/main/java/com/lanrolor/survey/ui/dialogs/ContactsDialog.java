/*
 * Declares a dialog fragment that adds nothing to DialogFragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.support.v4.app.DialogFragment;

public class ContactsDialog extends DialogFragment
{
}
