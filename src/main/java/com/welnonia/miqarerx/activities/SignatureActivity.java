/*
 * Captures a drawn signature in a SignView and returns it to the caller. The intent supplies the
 * signature type, an optional title, an optional starting image, an optional error message and
 * whether an empty signature is accepted. The done menu item finishes with RESULT_OK and the bytes
 * under "signature". If nothing was drawn and an empty signature is allowed, it returns
 * RESULT_EMPTY_IMAGE instead. Otherwise it stays open and shows a toast.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.managers.Content;
import com.welnonia.miqarerx.views.SignView;

public class SignatureActivity extends BaseActivity {
    /**
     * Custom result code equal to RESULT_FIRST_USER, the first value the framework leaves free for
     * applications.
     */
    public static final int RESULT_EMPTY_IMAGE = RESULT_FIRST_USER;

    protected SignView signView;

    private boolean isEmptyAccepting;
    private Content.SignatureType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);
        showBackButton();

        signView = (SignView) findViewById(R.id.sign_view);

        // Defaults to true, so a caller must pass false to make a signature required.
        isEmptyAccepting = getIntent().getBooleanExtra("empty_accepting", true);

        type = (Content.SignatureType) getIntent().getSerializableExtra("signature.type");

        String title = getIntent().getStringExtra("title");
        // When no title is given, the type's own title is used, so "signature.type" must be
        // present in that case.
        if (title == null) setTitle(type.title);
        else setTitle(title);

        // The starting image is applied only on a fresh start, not again when the activity is
        // recreated.
        if (savedInstanceState == null) {
            byte[] signature = getIntent().getByteArrayExtra("signature");
            if (signature != null) signView.setSignBitmap(signature);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_sign, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_sign_clear:
                signView.clear();
                break;
            case R.id.menu_sign_done:
                done();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void done() {
        byte[] signature = signView.getSignBitmap();
        if (isEmptyAccepting || signature != null) {
            Intent intent = new Intent();
            // The type is returned in both outcomes so the caller can tell which signature this
            // result belongs to.
            intent.putExtra("signature.type", type);
            if (signature == null) {
                setResult(RESULT_EMPTY_IMAGE, intent);
            } else {
                intent.putExtra("signature", signature);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            String error = getIntent().getStringExtra("error");
            // A caller-supplied message takes precedence over the default required-signature text.
            if (error == null) error = getString(R.string.err_sign_required);

            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }
}
