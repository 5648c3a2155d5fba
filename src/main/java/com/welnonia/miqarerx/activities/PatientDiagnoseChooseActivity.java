/*
 * Reuses the full diagnosis history screen as a picker: choosing one returns it under "diagnose"
 * with RESULT_OK and closes.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;

import com.welnonia.miqarerx.models.Diagnose;

public class PatientDiagnoseChooseActivity extends PatientDiagnosisFullHistoryActivity {

    @Override
    public void onModelChoose(Diagnose diagnose) {
        Intent intent = new Intent();
        intent.putExtra("diagnose", diagnose);
        setResult(RESULT_OK,intent);
        finish();
    }
}
