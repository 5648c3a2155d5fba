/*
 * Shows a SignView for drawing a signature and returns it to the caller. The title depends on int
 * extras: "patient" equal to 102 is checked first, then "pharmacy" equal to 101, otherwise a
 * generic title. Clear wipes the drawing, and Done returns the signature bytes as a Base64 string
 * under "signature" with RESULT_OK.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.views.SignView;

public class ReviewSignatureActivity extends BaseActivity {

    private SignView signView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_signature);
        showBackButton();
        if (getIntent() != null) {
            // If both extras match, the patient title wins because it is checked first.
            if (getIntent().getIntExtra("patient", 0) == 102) {
                setTitle("Patient signature");
            } else if (getIntent().getIntExtra("pharmacy", 0) == 101) {
                setTitle("Pharmacist signature");
            } else {
                setTitle("Signature");
            }
        } else {
            setTitle("Signature");
        }

        signView = (SignView) findViewById(R.id.sign_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_sign, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_sign_clear:
                // Clearing keeps the screen open for a new signature.
                signView.clear();
                break;

            case R.id.menu_sign_done:
                sendRequestAndFinish();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void sendRequestAndFinish() {
        final Intent in = new Intent();
        // Android's Base64.DEFAULT wraps output with line breaks, so the receiver gets a
        // multi-line string.
        in.putExtra("signature", Base64.encodeToString(signView.getSignBitmap(), Base64.DEFAULT));
        setResult(RESULT_OK, in);
        finish();
    }
}
