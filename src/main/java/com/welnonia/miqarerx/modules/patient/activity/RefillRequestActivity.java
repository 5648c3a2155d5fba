/*
 * Shows the refill request layout with a back button; its title is a fixed English string, not a
 * string resource.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;

public class RefillRequestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refill_request);
        setTitle("Refill Request");
        showBackButton();
    }
}
