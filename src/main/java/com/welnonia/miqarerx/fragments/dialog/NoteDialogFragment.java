/*
 * Shows one text-entry dialog for both adding a note to a patient and editing an existing note,
 * choosing the mode by whether a note was passed in. The positive button validates the text and
 * hands it to App.content. The dialog then stays open until PatientNoteCreatedEvent or
 * PatientNoteEditedEvent arrives through the App.event registration inherited from
 * BaseDialogFragment. Only then is the hosting Context notified through Listener.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.PatientNoteCreatedEvent;
import com.welnonia.miqarerx.events.PatientNoteEditedEvent;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Validator;

/**
 * use single method for creating note dialog during creation or editing
 */
public class NoteDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    //region Defs

    public static final String TAG = NoteDialogFragment.class.getSimpleName();

    private static final String ARG_PATIENT = "patient";
    private static final String ARG_NOTE = "patient.note";

    //endregion

    //region Fields

    private int patientId;
    /**
     * Null in creation mode. In edit mode it is the note read from the arguments, and its content
     * is changed in place before it is sent.
     */
    private Patient.Note note;

    private EditText editNoteContent;

    private Listener listener;

    //endregion

    //region Factory

    // use for note creation
    public static NoteDialogFragment newInstance(int patientId) {
        return newInstance(patientId, null);
    }

    // use for note editing
    public static NoteDialogFragment newInstance(Patient.Note note) {
        // Edit mode passes patient id 0, which is never read, because processNoteText uses only
        // the note in that mode.
        return newInstance(0, note);
    }

    private static NoteDialogFragment newInstance(int patientId, Patient.Note note) {

        NoteDialogFragment fragment = new NoteDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PATIENT, patientId);
        // A null note stored here is what later marks creation mode when the note is read back.
        args.putParcelable(ARG_NOTE, note);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onAttach(Context context) {

        if (!(context instanceof Listener))
            throw new RuntimeException(
                context.getClass().getSimpleName()
                    + " must implements "
                    + Listener.class.getSimpleName());

        this.listener = (Listener) context;

        super.onAttach(context);
    }

    //endregion

    //region Methods

    private boolean isCreationMode() {

        // without a note, a new one is being created
        return note == null;
    }

    //endregion

    //region Dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_note_input, null);
        editNoteContent = (EditText) root.findViewById(R.id.edit_note_content);

        builder.setView(root);
        // Null listeners create the buttons. The positive button gets its real handler in onShow,
        // so a failed validation or a pending save does not close the dialog. The negative button
        // keeps the default close-on-click behaviour.
        builder.setPositiveButton(R.string.btn_save_note, null);
        builder.setNegativeButton(R.string.btn_cancel_saving_note, null);

        patientId = getArguments().getInt(ARG_PATIENT);
        // These are read here, before isCreationMode is consulted, because onCreateDialog is where
        // note is first assigned.
        note = getArguments().getParcelable(ARG_NOTE);

        if (isCreationMode()) {
            builder.setTitle(R.string.title_dialog_note_input);
        }
        else {
            builder.setTitle(R.string.title_dialog_note_input_edit);
            editNoteContent.setText(note.getContent());
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(NoteDialogFragment.this);
            }
        });

        return alertDialog;
    }

    @Override
    public void onClick(View view) {
        try {
            String content = Validator.Helper.getNotEmpty(editNoteContent, R.string.err_valid_input_content);
            // An empty field throws Validator.Error, and nothing is sent.
            processNoteText(content);
        }
        catch (Validator.Error e) {
            e.process();
        }
    }

    private void processNoteText(String content) {

        if (isCreationMode())
            App.content.patientNoteCreate(patientId, content);
        else {
            // The note object is updated before the edit request is made, so its content holds the
            // new text even if the request later fails.
            note.setContent(content);
            App.content.patientNoteEdit(note);
        }
    }

    //endregion

    //region Events

    public void onEvent(PatientNoteCreatedEvent event) {
        // The dialog closes only once the save is reported, which requires this fragment to be
        // registered between onStart and onStop.
        dismiss();
        listener.onNoteSave();
    }

    public void onEvent(PatientNoteEditedEvent event) {
        dismiss();
        listener.onNoteSave();
    }

    //endregion

    //region Interface

    public interface Listener {

        void onNoteSave();
    }

    //endregion
}
