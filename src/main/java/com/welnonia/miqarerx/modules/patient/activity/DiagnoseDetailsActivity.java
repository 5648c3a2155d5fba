/*
 * Shows one diagnosis read from the "diagnose" intent extra: its name, a date line, goal, plan and
 * status name. Everything is filled once in setUpUi from that single object, and nothing is edited
 * or sent back.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Date;

public class DiagnoseDetailsActivity extends BaseActivity {

    private TextView diagnoseName;
    private TextView diagnoseDate;

    private TextView diagnoseGoal;
    private TextView diagnosePlan;
    private TextView diagnoseStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_details);
        setUpUi();
    }

    private void setUpUi() {
        Diagnose diagnose = getIntent().getParcelableExtra("diagnose");

        showBackButton();
        setTitle(getString(R.string.diagnose_details));

        diagnoseName = (TextView) findViewById(R.id.diagnose_name_text_view);
        diagnoseDate = (TextView) findViewById(R.id.diagnose_date_text_view);
        diagnosePlan = (TextView) findViewById(R.id.plan_text_view);
        diagnoseGoal = (TextView) findViewById(R.id.goal_text_view);
        diagnoseStatus = (TextView) findViewById(R.id.status_text_view);

        diagnoseName.setText(diagnose.getDisplayedName());
        // getModifiedAt is passed to Date as milliseconds since the epoch, so the "Diagnosed" line
        // shows the last modification time formatted by Utils.date.
        diagnoseDate.setText(
                "Diagnosed " + Utils.date(new Date(diagnose.getModifiedAt()))
        );
        diagnoseGoal.setText(diagnose.getGoal());
        diagnosePlan.setText(diagnose.getPlan());
        diagnoseStatus.setText(diagnose.getStatus().getDisplayedName());

    }
}
