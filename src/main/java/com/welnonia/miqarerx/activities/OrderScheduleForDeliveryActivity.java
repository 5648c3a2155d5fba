/*
 * Lets a user settle how an order leaves the pharmacy: by pickup, or by delivery within a time
 * window on a date. The order id comes as the int extra "order". Text fields start with today and
 * the next whole hour to the hour after, and are changed through date and time picker dialogs
 * whose callbacks write back formatted text. onConfirm dispatches by the checked radio button to
 * App.content; any Validator.Error is handled by its own process(). The screen closes with
 * RESULT_OK only when an OrderModifiedEvent arrives, which OrderDetailActivity treats as a reason
 * to reload.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.OrderModifiedEvent;
import com.welnonia.miqarerx.fragments.dialog.DatePickerDialogFragment;
import com.welnonia.miqarerx.fragments.dialog.TimePickerDialogFragment;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OrderScheduleForDeliveryActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener,
        View.OnFocusChangeListener,
        DatePickerDialogFragment.Listener,
        TimePickerDialogFragment.Listener {

    /**
     * All three formats use the device's zone as the screen is made, the zone of the defaults and
     * the pickers, so text parsed by one and reformatted by another gives the same instant.
     */
    private final SimpleDateFormat DATE_FORMAT;
    private final SimpleDateFormat TIME_FORMAT;
    private final SimpleDateFormat DATE_AND_TIME_FORMAT;

    {
        // SimpleDateFormat is not thread-safe; these instances are used only from UI
        // callbacks.
        DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
        TIME_FORMAT = new SimpleDateFormat("HH:mm");
        DATE_AND_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    private RadioGroup radioGroup;
    private RadioButton radioBtnPickup;
    private RadioButton radioBtnDelivery;
    private View llDelivery;
    private EditText editDate;
    private EditText editTimeFrom;
    private EditText editTimeTo;

    /**
     * Falls back to Model.INVALID_ID when the extra is missing.
     */
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_schedule_for_delivery);
        showBackButton();

        orderId = getIntent().getIntExtra("order", Model.INVALID_ID);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group_confirm_by_pharmacy);
        radioBtnPickup = (RadioButton) findViewById(R.id.radio_btn_delivery_by_pickup);
        radioBtnDelivery = (RadioButton) findViewById(R.id.radio_btn_delivery_by_delivery);
        radioGroup.setOnCheckedChangeListener(this);
        llDelivery = findViewById(R.id.ll_confirm_by_pharmacy_delivery);

        editDate = (EditText) findViewById(R.id.edit_confirm_by_pharmacy_date);
        editTimeFrom = (EditText) findViewById(R.id.edit_confirm_by_pharmacy_time_from);
        editTimeTo = (EditText) findViewById(R.id.edit_confirm_by_pharmacy_time_to);

        // The date field starts as today in local time.
        editDate.setText(DATE_FORMAT.format(System.currentTimeMillis()));
        editDate.setOnFocusChangeListener(this);


        // Defaults start at the next whole hour in local time, e.g. 14:35 gives 15:00 to 16:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Only the minutes are zeroed; seconds stay, but TIME_FORMAT shows only hours and minutes.
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        setTime(editTimeFrom, calendar.getTimeInMillis());
        editTimeFrom.setOnFocusChangeListener(this);

        // The end time is one hour after the start.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        setTime(editTimeTo, calendar.getTimeInMillis());
        editTimeTo.setOnFocusChangeListener(this);
    }

    /**
     * Takes a View so it can act as a click handler; like its siblings, it only opens a picker.
     */
    public void onDateClicked(View btn) {
        showDateDialog();
    }

    public void onTimeFromClicked(View btn) {
        showTimeDialog(editTimeFrom);
    }

    public void onTimeToClicked(View btn) {
        showTimeDialog(editTimeTo);
    }

    public void onConfirm(View btn) {
        try {
            // Dispatches by the checked button; with none checked, throwWtf is called.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radio_btn_delivery_by_pickup: {
                    confirmPickup();
                    break;
                }
                case R.id.radio_btn_delivery_by_delivery: {
                    confirmDelivery();
                    break;
                }
                default: {
                    Utils.throwWtf();
                }
            }
        } catch (Validator.Error error) {
            error.process();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the date field opens a picker on focus. The time fields register this listener, but
        // focus on them does nothing here.
        if (hasFocus && v == editDate) {
            showDateDialog();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_btn_delivery_by_pickup: {
                // Acts only when the button is really checked, so the delivery fields' visibility
                // follows the current choice.
                if (radioBtnPickup.isChecked()) {
                    llDelivery.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.radio_btn_delivery_by_delivery: {
                if (radioBtnDelivery.isChecked()) {
                    llDelivery.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                Utils.throwWtf();
            }
        }
    }

    private void showDateDialog() {

        long date;
        try {
            // Any parse failure, including empty text, falls back to now.
            date = DATE_FORMAT.parse(editDate.getText().toString()).getTime();
        } catch (Exception e) {
            date = System.currentTimeMillis();
        }

        // Dates from now up to seven days ahead are allowed, e.g. opened on day 1, the latest
        // pickable day is day 8.
        DatePickerDialogFragment f = DatePickerDialogFragment.newInstance(date,
                System.currentTimeMillis(),
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7),
                "Cancel", "Set", "Delivery date", null);

        f.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    private void showTimeDialog(EditText line) {
        Bundle b = new Bundle();
        // The field's id travels in the bundle so onTimePickedRight knows which field to fill.
        b.putInt("id", line.getId());

        long time;
        try {
            // Parsing only "HH:mm" gives that time on 1 January 1970 local time; the picker gets
            // that timestamp.
            time = TIME_FORMAT.parse(line.getText().toString()).getTime();
        } catch (Exception e) {
            time = System.currentTimeMillis();
        }
        // The field's hint is reused as the dialog title.
        TimePickerDialogFragment.newInstance(time, "Cancel", "Set",
                line.getHint().toString(), b)
                .show(getSupportFragmentManager(), TimePickerDialogFragment.TAG);
    }

    private void confirmPickup() {
        App.content.orderConfirmPickup(orderId);
    }

    private void confirmDelivery() throws Validator.Error {
        // Empty fields raise a Validator error before any parsing.
        String date = Validator.Helper.getNotEmpty(editDate, R.string.err_valid_input_date);
        String timeFrom = Validator.Helper.getNotEmpty(editTimeFrom, R.string.err_valid_input_time_from);
        String timeTo = Validator.Helper.getNotEmpty(editTimeTo, R.string.err_valid_input_time_to);

        long tFrom;

        try {
            // Date and time are joined as "dd.MM.yyyy HH:mm" and read locally, e.g. "05.03.2024
            // 15:00".
            tFrom = DATE_AND_TIME_FORMAT.parse(date + " " + timeFrom).getTime();
        } catch (ParseException e) {
            throw new Validator.SingleError(editTimeFrom, R.string.err_valid_invalid_time_from);
        }

        long tTo;

        try {
            // The end time is parsed against the same date as the start.
            tTo = DATE_AND_TIME_FORMAT.parse(date + " " + timeTo).getTime();
        } catch (ParseException e) {
            throw new Validator.SingleError(editTimeTo, R.string.err_valid_invalid_time_to);
        }

        // Both bounds are epoch milliseconds.
        App.content.orderConfirmDelivery(orderId, tFrom, tTo);
    }

    @SuppressWarnings("unused")
    public void onEvent(OrderModifiedEvent e) {
        // RESULT_OK lets the opening screen know the order changed.
        setResult(RESULT_OK);
        supportFinishAfterTransition();
    }

    // datepicker listener
    @Override
    public void onDatePickedLeft(long mills, Bundle extras) {

    }

    @Override
    public void onDatePickedRight(long mills, Bundle extras) {
        // Only the date part of the picked instant is kept in the field.
        editDate.setText(DATE_FORMAT.format(mills));
    }

    // timepicker listener
    @Override
    public void onTimePickedLeft(long hhmmTimestamp, Bundle extras) {

    }

    @Override
    public void onTimePickedRight(long hhmmTimestamp, Bundle extras) {
        // The id stored in showTimeDialog selects the field to update.
        setTime((EditText) findViewById(extras.getInt("id")), hhmmTimestamp);
    }

    private void setTime(EditText line, long mills) {
        line.setText(TIME_FORMAT.format(mills));
    }
}
