/*
 * Lets the user pick one kind of vital sign, shows only that kind's input frame, and sends the
 * reading when the save menu item is tapped. onItemSelected records the choice in inputType, and
 * saveVital later switches on that field to decide which fields to check and what to send. Each
 * kind becomes a name, a text value and a unit, which processVital passes to
 * App.content.addPatientVital for the patient id from the intent. The screen closes only when
 * onEvent receives an Api.Rs response. A separate button computes a BMI into the BMI field, which
 * is then saved like any other reading.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.modules.patient.model.VitalToSend;

import java.text.DecimalFormat;

public class AddVitalsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Patient the reading is sent for; read from the "id" intent extra, and 0 when that extra is
     * absent.
     */
    private int patientId;

    private Spinner vitalsTypeSpinner;

    /**
     * Input frames, one per vital kind; resetFrames hides them all so that at most one is visible
     * at a time.
     */
    private View bloodGlucoseFrame;
    private View bloodPressureFrame;
    private View heartRateFrame;
    private View ibmFrame;
    private View ptFrame;
    private View stepsFrame;
    private View weightFrame;

    private View calculateIbmValue;

    /**
     * bloodGlucoseSpinner and weightSpinner pick the unit sent with a reading, while heightSpinner
     * and bmiWeightSpinner only steer the BMI calculation in onClick.
     */
    private Spinner bloodGlucoseSpinner;
    private Spinner weightSpinner;
    private Spinner heightSpinner;
    private Spinner bmiWeightSpinner;

    private EditText bloodGlucoseEditText;
    private EditText pressureSysEditText;
    private EditText pressureDiaEditText;
    private EditText heartRateEditText;
    /**
     * weightEditText and heightEditText feed the BMI calculation only; the weight sent as a vital
     * comes from weightValue instead.
     */
    private EditText weightEditText;
    private EditText heightEditText;
    private EditText ibmEditText;
    private EditText ptEditText;
    private EditText inrEditText;
    private EditText stepsEditText;
    private EditText weightValue;

    /**
     * Kind chosen in the type spinner; saveVital switches on it, so it must be set by
     * onItemSelected before the save item is used.
     */
    private InputType inputType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vitals);
        setTitle(getString(R.string.ny_vitals_title));
        showBackButton();
        setUpUi();

        patientId = getIntent().getIntExtra("id", 0);
    }

    private void setUpUi() {
        vitalsTypeSpinner = (Spinner) findViewById(R.id.vital_type_spinner);

        bloodGlucoseFrame = findViewById(R.id.blood_glucose_frame);
        bloodPressureFrame = findViewById(R.id.blood_pressure_frame);
        heartRateFrame = findViewById(R.id.heart_rate_frame);
        ibmFrame = findViewById(R.id.ibm_frame);
        ptFrame = findViewById(R.id.pt_inr__pressure_frame);
        stepsFrame = findViewById(R.id.steps_frame);
        weightFrame = findViewById(R.id.weight_frame);

        calculateIbmValue = findViewById(R.id.calculate_ibm_button);

        bloodGlucoseSpinner = (Spinner) findViewById(R.id.blood_glucose_units_spinner);
        weightSpinner = (Spinner) findViewById(R.id.weight_units_spinner);
        heightSpinner = (Spinner) findViewById(R.id.height_spinner);
        bmiWeightSpinner = (Spinner) findViewById(R.id.weight_spinner);

        bloodGlucoseEditText = (EditText) findViewById(R.id.blood_glucose_value);
        pressureSysEditText = (EditText) findViewById(R.id.pressure_sys_edit_text);
        pressureDiaEditText = (EditText) findViewById(R.id.pressure_dia_edit_text);
        heartRateEditText = (EditText) findViewById(R.id.heart_rate_edit_text);
        weightEditText = (EditText) findViewById(R.id.weight_edit_text);
        heightEditText = (EditText) findViewById(R.id.height_edit_text);
        ibmEditText = (EditText) findViewById(R.id.ibm_result_edit_text);
        ptEditText = (EditText) findViewById(R.id.pt_edit_text);
        inrEditText = (EditText) findViewById(R.id.inr_edit_text);
        stepsEditText = (EditText) findViewById(R.id.sterps_edit_text);
        weightValue = (EditText) findViewById(R.id.weight_value);

        vitalsTypeSpinner.setOnItemSelectedListener(this);

        calculateIbmValue.setOnClickListener(this);
    }

    /**
     * Hides every frame before onItemSelected shows one, so switching kinds never leaves an
     * earlier frame on screen.
     */
    private void resetFrames() {
        bloodPressureFrame.setVisibility(View.GONE);
        bloodGlucoseFrame.setVisibility(View.GONE);
        heartRateFrame.setVisibility(View.GONE);
        ibmFrame.setVisibility(View.GONE);
        ptFrame.setVisibility(View.GONE);
        stepsFrame.setVisibility(View.GONE);
        weightFrame.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        resetFrames();
        // Spinner positions map to kinds in the order of the spinner's entries, so that list and
        // these cases must stay in the same order; a position outside 0 to 6 hides all frames and
        // leaves inputType unchanged.
        switch (position) {
            case 0:
                bloodGlucoseFrame.setVisibility(View.VISIBLE);
                inputType = InputType.BLOOD_GLUCOSE;
                break;
            case 1:
                bloodPressureFrame.setVisibility(View.VISIBLE);
                inputType = InputType.BLOOD_PRESSURE;
                break;
            case 2:
                heartRateFrame.setVisibility(View.VISIBLE);
                inputType = InputType.HEART_RATE;
                break;
            case 3:
                ibmFrame.setVisibility(View.VISIBLE);
                inputType = InputType.IBM;
                break;
            case 4:
                ptFrame.setVisibility(View.VISIBLE);
                inputType = InputType.PT_INR;
                break;
            case 5:
                stepsFrame.setVisibility(View.VISIBLE);
                inputType = InputType.STEPS;
                break;
            case 6:
                weightFrame.setVisibility(View.VISIBLE);
                inputType = InputType.WEIGHT;
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Save runs saveVital but does not finish the screen here; the result is still passed on to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_filter:
                saveVital();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields for the chosen kind, and on the first empty one marks it with an error,
     * focuses it and returns without sending anything.
     */
    private void saveVital() {
        switch (inputType) {
            case BLOOD_GLUCOSE:
                // The unit is picked by indexing this resource array with the unit spinner's
                // position, so the array must list units in the same order as the spinner.
                String[] glucoseUnits = getResources().getStringArray(R.array.blood_glucose_units);
                String glucoseValue = bloodGlucoseEditText.getText().toString().trim();
                if(glucoseValue.isEmpty()) {
                    bloodGlucoseEditText.setError(getString(R.string.empty_field));
                    bloodGlucoseEditText.requestFocus();
                    return;
                }

                processVital(
                        glucoseUnits[bloodGlucoseSpinner.getSelectedItemPosition()],
                        glucoseValue,
                        "Blood glucose"
                );

                break;
            case BLOOD_PRESSURE:
                String pressureSys = pressureSysEditText.getText().toString().trim();
                String pressureDia = pressureDiaEditText.getText().toString().trim();
                // Systolic is checked before diastolic, so when both are empty only the systolic
                // field shows the error.
                if(pressureSys.isEmpty()) {
                    pressureSysEditText.setError(getString(R.string.empty_field));
                    pressureSysEditText.requestFocus();
                    return;
                }
                if(pressureDia.isEmpty()) {
                    pressureDiaEditText.setError(getString(R.string.empty_field));
                    pressureDiaEditText.requestFocus();
                    return;
                }
                // Both numbers travel in one text value, for example 120 and 80 become "120 / 80".
                processVital(
                        "mmHg",
                        pressureSys + " / " + pressureDia,
                        "Blood pressure"
                );
                break;
            case HEART_RATE:
                String heartRate = heartRateEditText.getText().toString().trim();
                if(heartRate.isEmpty()) {
                    heartRateEditText.setError(getString(R.string.empty_field));
                    heartRateEditText.requestFocus();
                    return;
                }
                processVital(
                        "BPM",
                        heartRate,
                        "Heart rate"
                );
                break;
            case IBM:
                String ibmResult = ibmEditText.getText().toString().trim();
                if(ibmResult.isEmpty()) {
                    ibmEditText.setError(getString(R.string.empty_field));
                    ibmEditText.requestFocus();
                    return;
                }

                processVital(
                        "kg/m\u00B2", ibmResult, "BMI"
                );

                break;
            case PT_INR:
                String ptText = ptEditText.getText().toString().trim();
                String inrText = inrEditText.getText().toString().trim();

                if(ptText.isEmpty()) {
                    ptEditText.setError(getString(R.string.empty_field));
                    ptEditText.requestFocus();
                    return;
                }

                if(inrText.isEmpty()) {
                    inrEditText.setError(getString(R.string.empty_field));
                    inrEditText.requestFocus();
                    return;
                }

                // PT and INR are joined like blood pressure, for example "12 / 1.1", and sent with
                // an empty unit.
                processVital("", ptText + " / " + inrText, "PT / INR");
                break;
            case STEPS:
                String stepsText = stepsEditText.getText().toString().trim();

                if(stepsText.isEmpty()) {
                    stepsEditText.setError(getString(R.string.empty_field));
                    stepsEditText.requestFocus();
                    return;
                }

                processVital("Steps", stepsText, "Steps per day");
                break;
            case WEIGHT:
                String[] weightUnits = getResources().getStringArray(R.array.weight_units);
                String weightText = weightValue.getText().toString().trim();

                if(weightText.isEmpty()) {
                    weightValue.setError(getString(R.string.empty_field));
                    weightValue.requestFocus();
                    return;
                }
                // Reads the reading from weightValue, not weightEditText, and takes its unit from
                // weightSpinner's position in the weight_units array.
                processVital(weightUnits[weightSpinner.getSelectedItemPosition()], weightText, "Weight");
                break;
        }
    }

    /**
     * Packs name, value and unit into a VitalToSend and hands it to App.content for patientId; the
     * activity stays open until onEvent runs.
     */
    private void processVital(String unit, String value, String param) {
        VitalToSend vital = new VitalToSend(param, value, unit);
        App.content.addPatientVital(patientId, vital);
    }

    /**
     * Any Api.Rs response ends the screen with RESULT_OK.
     */
    public void onEvent(Api.Rs response) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.filter_save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Computes a BMI as weight divided by the square of height in metres and shows it in the BMI
     * field without sending it; saving it still goes through the save menu item.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calculate_ibm_button:
                // A comma separates the decimals as a point does.
                String weight = weightEditText.getText().toString().trim().replace(',', '.');
                String height = heightEditText.getText().toString().trim().replace(',', '.');

                // Weight is checked before height, so an empty weight is reported first; a lone
                // decimal point counts as empty.
                if(weight.isEmpty() || weight.equals(".")) {
                    weightEditText.setError(getString(R.string.empty_field));
                    weightEditText.requestFocus();
                    return;
                }

                // This local weightValue shadows the weightValue field for the rest of the block.
                Double weightValue = Double.valueOf(weight);
                if(bmiWeightSpinner.getSelectedItemPosition() == 0) { // To Kilograms
                    Log.v("!!!!", "Weight to lbs");
                    weightValue = weightValue * 0.454;
                }

                if(height.isEmpty() || height.equals(".")) {
                    heightEditText.setError(getString(R.string.empty_field));
                    heightEditText.requestFocus();
                    return;
                }

                Double heightValue = Double.valueOf(height);
                if(heightSpinner.getSelectedItemPosition() == 1) { // To centimeters
                    heightValue = heightValue * 30.48;
                    Log.v("$#####", "Height to feet");
                }
                else if(heightSpinner.getSelectedItemPosition() == 2) { // To centimeters
                    heightValue = heightValue * 2.54;
                    Log.v("$#####", "Height to inches");
                }
                Log.v("!!!!!!!", "Height = " + heightValue + " WEIGHT = " + weightValue);

                // Height is divided by 100 before squaring, for example 70 and 175 give 70 / 1.75²
                // ≈ 22.857.
                double ibmResult = weightValue / Math.pow(heightValue / 100, 2);

                // The pattern keeps at most two decimals, so 22.857 is shown as "22.86".
                ibmEditText.setText(new DecimalFormat("##.##").format(ibmResult));
                break;
        }
    }

    /**
     * Kinds of vital the screen can send, one per frame and per case in saveVital.
     */
    enum InputType {
        BLOOD_GLUCOSE, BLOOD_PRESSURE, HEART_RATE, IBM, PT_INR, STEPS, WEIGHT
    }

}
