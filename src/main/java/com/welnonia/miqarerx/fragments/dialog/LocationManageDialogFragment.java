/*
 * A dialog fragment with no members, behaving exactly as DialogFragment.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.support.v4.app.DialogFragment;

public class LocationManageDialogFragment extends DialogFragment {
}
