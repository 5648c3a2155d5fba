/*
 * Takes the user's login as an email address and requests a password reset with
 * App.content.resetPasswordStart. The GO key or the reset button runs process, which validates the
 * email first. A completion event shows that instructions were sent and closes the screen. An
 * unknown-email error is shown on the login field, and other API errors go to the base handler.
 * Tapping the logo fills the field from the debug credentials.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonia.debugcredentials.RegisterCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.ResetPasswordCompleteEvent;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

public class ResetPasswordStartActivity extends BaseActivity
        implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Starts at -1 so the first logo tap picks the first credential.
     */
    private int helperIndex = -1;

    private EditText editLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_start);
        getSupportActionBar().hide();

        editLogin = (EditText) findViewById(R.id.edit_login);
        editLogin.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_logo:
                inputHelper();
                break;
        }
    }

    // Cycles through the debug credentials to prefill the login field
    private void inputHelper() {
        helperIndex++;
        // Wraps to the first entry once past the last one.
        if (helperIndex == RegisterCredentials.values().length) {
            helperIndex = 0;
        }

        RegisterCredentials credentials = RegisterCredentials.values()[helperIndex];

        editLogin.setText(credentials.login);
    }

    public void onResetPasswordClicked(final View btn) {
        go();
    }

    private void go() {
        try {
            process();
        } catch (Validator.Error e) {
            e.process();
        }
    }

    private void process() throws Validator.Error {
        // Fails with separate messages for an empty field and for text that does not pass the
        // email check.
        final String login = Validator.Helper.getEmail(editLogin, R.string.err_valid_input_email, R.string.err_valid_invalid_login);
        App.content.resetPasswordStart(login);
    }

    public void onEvent(ResetPasswordCompleteEvent event) {
        Toast.makeText(this, "Email with instructions has been sent", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onEvent(Api.Re e) {
        // An unknown email is shown as an error on the login field and the screen stays open for
        // another try.
        if (e.is("e_email_not_exists")) {
            new Validator.SingleError(editLogin, "Email not fount").process();
        } else {
            super.onEvent(e);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        final boolean consumed;
        // Only the login field registers this listener, so any other view is unexpected.
        if (editLogin != v) {
            throw Utils.wtf();
        }
        if (EditorInfo.IME_ACTION_GO == actionId) {
            go();
            consumed = true;
        } else {
            consumed = false;
        }
        return consumed;
    }
}
