/*
 * Shows an alert dialog with one text field and reports the entered text to the hosting Context,
 * which must implement Listener, tagged with the integer type passed to newInstance. The type
 * travels through the fragment arguments and is read in onCreateDialog. It is handed back on both
 * confirm and cancel. Button handlers are installed in onShow, so the positive button can refuse
 * empty input while the dialog stays open.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Validator;

public class AddCustomDialogFragment extends DialogFragment {

    public static final String TAG = AddCustomDialogFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the type and onCreateDialog reads it back.
     */
    private static final String ARG_CUSTOM_TYPE = "custom_type";
    private EditText editCustom;

    private int customType;
    private Listener listener;

    //region Factory

    public static AddCustomDialogFragment newInstance(int type) {

        AddCustomDialogFragment fragment = new AddCustomDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onAttach(Context context) {

        // A host that does not implement Listener fails here, at attach time, rather than later on
        // the first button click.
        if (!(context instanceof Listener))
            throw new RuntimeException(
                context.getClass().getSimpleName()
                    + " must implements "
                    + Listener.class.getSimpleName());

        this.listener = (Listener) context;

        super.onAttach(context);
    }

    //endregion

    //region Dialog

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {

        // The type is read again on every dialog creation, and it lives in the arguments, so it
        // survives the fragment being recreated.
        customType = getArguments().getInt(ARG_CUSTOM_TYPE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_add_custom, null);
        editCustom = (EditText) root.findViewById(R.id.edit_custom);

        builder.setView(root);
        builder.setTitle(R.string.title_dialog_custom_input);
        // Passing null listeners only makes the buttons appear. The real handlers are attached in
        // onShow, because the builder's default handling would close the dialog even when
        // validation fails.
        builder.setPositiveButton(R.string.btn_save_custom, null);
        builder.setNegativeButton(R.string.btn_cancel_saving_custom, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                buttonPos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // An empty field throws Validator.Error, which skips the dismiss and
                            // the callback below, so the user can correct the text.
                            String content = Validator.Helper.getNotEmpty(editCustom, R.string.err_valid_input_custom);

                            dismiss();

                            listener.onAddCustomConfirmed(customType, content);
                        }
                        catch (Validator.Error e) {
                            e.process();
                        }
                    }
                });

                buttonNeg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dismiss();
                        listener.onAddCustomCanceled(customType);
                    }
                });
            }
        });

        return alertDialog;
    }

    //endregion

    //region Interface

    public interface Listener {

        void onAddCustomConfirmed(int type, String value);

        void onAddCustomCanceled(int type);
    }

    //endregion
}
