/*
 * Shows a static layout and nothing else; it extends AppCompatActivity directly rather than
 * BaseActivity.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welnonia.miqarerx.R;

public class PatientCareCircleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptient_care_circle);
    }
}
