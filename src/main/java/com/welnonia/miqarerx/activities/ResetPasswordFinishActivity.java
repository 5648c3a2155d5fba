/*
 * Collects a new password twice and sends it with the "session" extra from the launching intent.
 * process checks that both entries have at least 6 characters and are equal, then calls
 * App.content.resetPasswordFinish. A completion event shows a toast and closes the screen. An
 * "e_invalid_session" error also closes it with a message, and other errors go to the base
 * handler. Tapping the logo fills both fields from the debug credentials.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonia.debugcredentials.RegisterCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.ResetPasswordCompleteEvent;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

public class ResetPasswordFinishActivity extends BaseActivity
        implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Starts at -1 so the first logo tap selects index 0.
     */
    private int helperIndex = -1;
    private LinearLayout llPasswords;
    private EditText editPassword;
    private EditText editConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_finish);
        getSupportActionBar().hide();

        llPasswords = (LinearLayout) findViewById(R.id.ll_passwords);
        editPassword = (EditText) findViewById(R.id.edit_password);
        editConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);

        // Only the confirm field listens for the keyboard action; pressing GO there submits.
        editConfirmPassword.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_logo:
                inputHelper();
                break;
        }
    }

    // Cycles through the debug credentials to prefill the password fields
    private void inputHelper() {
        helperIndex++;
        // Wraps back to the first entry after the last one.
        if (helperIndex == RegisterCredentials.values().length) {
            helperIndex = 0;
        }

        RegisterCredentials credentials = RegisterCredentials.values()[helperIndex];

        editPassword.setText(credentials.password);
        editConfirmPassword.setText(credentials.password);
    }

    public void onResetPasswordClicked(final View btn) {
        done();
    }

    private void done() {
        try {
            process();
        } catch (Validator.Error e) {
            e.process();
        }
    }

    private void process() throws Validator.Error {
        // Each field has its own empty and too-short messages, with a minimum of 6 characters.
        final String password = Validator.Helper.getLargeText(editPassword, R.string.err_valid_input_password, Validator.PASSWORD_MIN_LENGTH, R.string.err_valid_password_too_small);
        final String confirmPassword = Validator.Helper.getLargeText(editConfirmPassword, R.string.err_valid_input_confirm_password, Validator.PASSWORD_MIN_LENGTH, R.string.err_valid_input_confirm_password_too_small);

        if (!password.equals(confirmPassword)) {
            throw new Validator.SingleError(editConfirmPassword, R.string.err_valid_passwords_not_equals);
        }

        // The session string comes from the intent extra that opened this screen.
        App.content.resetPasswordFinish(getIntent().getStringExtra("session"), password);
    }

    public void onEvent(ResetPasswordCompleteEvent event) {
        Toast.makeText(this, "Your password has been reset", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onEvent(Api.Re e) {
        // An invalid session cannot be retried here, so the screen closes; all other API errors
        // use the base handling.
        if (e.is("e_invalid_session")) {
            Toast.makeText(this, "Reset password link invalid", Toast.LENGTH_LONG).show();
            finish();
        } else {
            super.onEvent(e);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        final boolean consumed;
        // The listener is only set on the confirm field, so any other view is unexpected.
        if (editConfirmPassword != v) {
            throw Utils.wtf();
        }
        if (EditorInfo.IME_ACTION_GO == actionId) {
            done();
            consumed = true;
        } else {
            consumed = false;
        }
        return consumed;
    }
}
