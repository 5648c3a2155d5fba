/*
 * Password settings screen whose only action, reached from the options menu, opens the password
 * reset screen.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;

public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        showBackButton();
        setTitle(getString(R.string.password_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Starts ResetPasswordActivity and still falls through to the base handler, so the
            // base class also sees every item.
            case R.id.reset_password:
                Intent in = new Intent(this, ResetPasswordActivity.class);
                startActivity(in);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the reset entry that onOptionsItemSelected reacts to.
        new MenuInflater(this).inflate(R.menu.password_reset_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
