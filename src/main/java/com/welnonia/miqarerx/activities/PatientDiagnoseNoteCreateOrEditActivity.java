/*
 * Creates a note on a diagnose or edits an existing one, chosen by whether the intent carries a
 * note. Each text change invalidates the options menu, so the save item appears only when the
 * content differs from its starting value. Saving validates the content and sends it to
 * App.content. The screen finishes with RESULT_OK only when a DiagnoseNoteSavedEvent arrives.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.DiagnoseNoteSavedEvent;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.utils.Validator;

public class PatientDiagnoseNoteCreateOrEditActivity extends BaseActivity {

    /**
     * Id of the diagnose a new note is created on; it defaults to 0 when the intent lacks it.
     */
    private int diagnoseId;
    /**
     * Null means create mode; otherwise this is the note being edited and the baseline for change
     * detection.
     */
    private Diagnose.Note note;

    private EditText editContent;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_diagnose_note_create_or_edit);
        showBackButton();

        diagnoseId = getIntent().getIntExtra("diagnose", 0);
        note = getIntent().getParcelableExtra("patient.note");

        editContent = (EditText) findViewById(R.id.edit_patient_diagnose_note_create_or_edit_content);
        if (null == note) {
            setTitle("New Diagnose Note");
        } else {
            setTitle("Edit Diagnose Note");
            editContent.setText(note.content);
        }

        editContent.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* empty */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* empty */ }
            @Override public void afterTextChanged(Editable s) {
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_patient_diagnose_note_create_or_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSave = menu.findItem(R.id.menu_patient_diagnose_note_create_or_edit_save);

        // A new note needs any content, while an existing note needs content different from the
        // stored text. Retyping the same text therefore keeps save hidden.
        boolean modified;
        if (null == note) {
            modified = editContent.length() > 0;
        } else {
            modified = !editContent.getText().toString().equals(note.content);
        }
        itemSave.setVisible(modified);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_patient_diagnose_note_create_or_edit_save: goSave(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    private void goSave() {
        try {
            processSave();
        } catch (Validator.Error error) {
            error.process();
        }
    }

    private void processSave() throws Validator.Error {
        // Empty content throws here and goSave reports it, so nothing is sent.
        String content = Validator.Helper.getNotEmpty(editContent, "Please, enter note's content");
        // Create sends the diagnose id; edit sends only the note's own id.
        if (null == note) {
            App.content.diagnoseNoteCreate(diagnoseId, content);
        } else {
            App.content.diagnoseNoteEdit(note.getId(), content);
        }
    }

    //
    // DiagnoseNoteSavedEvent

    public void onEvent(DiagnoseNoteSavedEvent event) {
        // Finishing here rather than in processSave keeps the form open until the save is
        // confirmed.
        setResult(Activity.RESULT_OK);
        finish();
    }

}
