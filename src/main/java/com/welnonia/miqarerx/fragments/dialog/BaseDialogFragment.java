/*
 * Common base for dialog fragments that stay registered with App.event from onStart to onStop and
 * stretch the dialog window to full width. RetrofitError events are routed to onF, which
 * subclasses may override along with onEvent(Api.Re).
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.managers.Api;

import retrofit.RetrofitError;

public class BaseDialogFragment extends DialogFragment implements Api.FKeep {

    //region Lifecycle

    @Override
    public void onStart() {

        super.onStart();

        App.event.register(this);

        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is shown as a plain embedded view rather than
        // as a dialog, and then there is no window to resize.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStop() {

        App.event.unregister(this);

        super.onStop();
    }

    //endregion

    //region Events

    public void onEvent(RetrofitError error) {
        this.onF(error);
    }

    public void onEvent(Api.Re e) { /* stub */ }

    @Override
    public void onF(RetrofitError error) { /* stub */ }

    //endregion
}
