/*
 * Shows the payment method layout with a back button and a localized title; no input handling is
 * wired here.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;

public class PaymentMethodActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        showBackButton();
        setTitle(getString(R.string.payment_method));
    }
}
