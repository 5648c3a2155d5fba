/*
 * Lets the user switch four vital categories on or off and stores the choices in the "filter"
 * shared preferences. The current flags are loaded from preferences into fields, each row tap
 * flips one field and initMarks redraws the check marks, and only the save menu item writes the
 * fields back and closes with RESULT_OK. Leaving by the close button discards the toggles.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;

public class FilterVitalsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Name of the preferences file; the four keys below hold one boolean per category.
     */
    public static final String FILTER_PREFS = "filter";

    public static final String FILTER_WEIGHT = "weight";
    public static final String FILTER_SUGAR = "sugar";
    public static final String FILTER_PRESSURE = "pressure";
    public static final String FILTER_PT_INR = "pt_inr";

    private View pressureFrame;
    private View weightFrame;
    private View ptFrame;
    private View sugarFrame;

    private View pressureMark;
    private View weightMark;
    private View ptMark;
    private View sugarMark;

    /**
     * In-memory copies of the stored flags; clicks change only these until saveFilter writes them.
     */
    private boolean pressure;
    private boolean weight;
    private boolean sugar;
    private boolean pt;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_vitals);
        setTitle(getString(R.string.filter_options));

        setUpActionBar();
        setUpUi();
    }

    private void setUpUi() {
        preferences = getSharedPreferences(FILTER_PREFS, MODE_PRIVATE);

        // Every flag defaults to true, so before anything is saved all four categories count as
        // shown.
        weight = preferences.getBoolean(FILTER_WEIGHT, true);
        pressure = preferences.getBoolean(FILTER_PRESSURE, true);
        sugar = preferences.getBoolean(FILTER_SUGAR, true);
        pt = preferences.getBoolean(FILTER_PT_INR, true);

        weightFrame = findViewById(R.id.weight_frame);
        sugarFrame = findViewById(R.id.sugar_frame);
        pressureFrame = findViewById(R.id.pressure_frame);
        ptFrame = findViewById(R.id.pt_inr_frame);

        weightMark = findViewById(R.id.weight_mark);
        pressureMark = findViewById(R.id.pressure_mark);
        ptMark = findViewById(R.id.pt_inr_mark);
        sugarMark = findViewById(R.id.sugar_mark);

        initMarks();

        weightFrame.setOnClickListener(this);
        sugarFrame.setOnClickListener(this);
        pressureFrame.setOnClickListener(this);
        ptFrame.setOnClickListener(this);
    }

    /**
     * A set flag shows its mark and a cleared one uses INVISIBLE, not GONE, so rows keep their
     * layout.
     */
    private void initMarks() {
        weightMark.setVisibility(weight ? View.VISIBLE : View.INVISIBLE);
        ptMark.setVisibility(pt ? View.VISIBLE : View.INVISIBLE);
        sugarMark.setVisibility(sugar ? View.VISIBLE : View.INVISIBLE);
        pressureMark.setVisibility(pressure ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.filter_save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_filter:
                saveFilter();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * commit writes all four keys synchronously before the result is set and the screen closes.
     */
    private void saveFilter() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FILTER_WEIGHT, weight);
        editor.putBoolean(FILTER_PRESSURE, pressure);
        editor.putBoolean(FILTER_SUGAR, sugar);
        editor.putBoolean(FILTER_PT_INR, pt);
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The up button is drawn with the close icon.
     */
    private void setUpActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                getResources().getDrawable(R.drawable.close_icon)
        );
    }

    @Override
    public void onClick(View v) {
        // Each row flips only its own flag; clicks on any other view change nothing but still
        // redraw the marks.
        switch (v.getId()) {
            case R.id.weight_frame:
                weight = !weight;
                break;
            case R.id.pressure_frame:
                pressure = !pressure;
                break;
            case R.id.sugar_frame:
                sugar = !sugar;
                break;
            case R.id.pt_inr_frame:
                pt = !pt;
                break;
        }

        initMarks();

    }
}
