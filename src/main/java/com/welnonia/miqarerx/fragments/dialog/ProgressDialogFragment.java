package com.welnonia.miqarerx.fragments.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Busy indicator BaseActivity shows while a job runs: an indeterminate spinner the user cannot
 * cancel, removed when the job completes.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    //region Factory

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
    }

    //endregion

    //region Dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * BaseActivity hides the dialog from onSaveInstanceState, which since Android 9 runs after
     * onStop, when a plain dismiss would throw because the state is already saved.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    //endregion
}
