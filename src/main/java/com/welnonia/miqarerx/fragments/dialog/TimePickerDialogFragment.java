/*
 * Shows a 24-hour time picker with a title and two labelled buttons, and returns the chosen time
 * as epoch milliseconds to the hosting Context through Listener, together with the caller's
 * bundle. onCreateView seeds the shared calendar field from the time argument, and seeds the
 * picker from that calendar. A button click then writes the picker's hour and minute back into the
 * same calendar in getSelectedTime. The date, seconds and milliseconds of the original time
 * therefore pass through unchanged.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Calendar;

public class TimePickerDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    //region Defs

    public static final String TAG = TimePickerDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_TIME = "time";
    private static final String ARG_BUNDLE = "bundle";
    private static final String ARG_LEFT = "left";
    private static final String ARG_RIGHT = "right";

    //endregion

    //region Fields

    private TimePicker timePicker;
    private Listener listener;

    /**
     * Created in onCreateView and reused by getSelectedTime, so a click must follow view creation.
     * It holds the caller's date, which the result keeps.
     */
    private Calendar calendar;

    //endregion

    //region Factory

    public static TimePickerDialogFragment newInstance(long time, String left, String right, String title, Bundle bundle) {

        final TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        final Bundle args = new Bundle();
        args.putLong(ARG_TIME, time);
        args.putString(ARG_LEFT, left);
        args.putString(ARG_RIGHT, right);
        args.putString(ARG_TITLE, title);
        args.putBundle(ARG_BUNDLE, bundle);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof Listener))
            throw new RuntimeException(
                context.getClass().getSimpleName()
                    + " must implements "
                    + Listener.class.getSimpleName());

        this.listener = (Listener) context;
    }

    //endregion

    //region Dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.dialog_fragment_time_picker, null);

        Bundle args = getArguments();

        TextView txtTitle = (TextView) v.findViewById(R.id.text_time_picker_title);
        txtTitle.setText(args.getString(ARG_TITLE));

        this.timePicker = (TimePicker) v.findViewById(R.id.time_picker);

        TextView left = (TextView) v.findViewById(R.id.btn_time_picker_left);
        left.setText(args.getString(ARG_LEFT));
        left.setOnClickListener(this);

        TextView right = (TextView) v.findViewById(R.id.btn_time_picker_right);
        right.setText(args.getString(ARG_RIGHT));
        right.setOnClickListener(this);

        long time = args.getLong(ARG_TIME);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // From API 23, setHour and setMinute are used. Earlier versions have only setCurrentHour
        // and setCurrentMinute, which take Integer values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
        else {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        // HOUR_OF_DAY already runs from 0 to 23, so in 24-hour mode an hour of 14 shows as 14
        // rather than 2 PM.
        timePicker.setIs24HourView(true);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_time_picker_left: {

                // The dialog is dismissed first. Then the listener gets the time and the caller's
                // bundle, which may be null.
                dismiss();

                listener.onTimePickedLeft(getSelectedTime(), getArguments().getBundle(ARG_BUNDLE));

                break;
            }
            case R.id.btn_time_picker_right: {

                dismiss();

                listener.onTimePickedRight(getSelectedTime(), getArguments().getBundle(ARG_BUNDLE));

                break;
            }
            default:
                // Reached only if a view other than the two buttons is given this listener.
                Utils.throwWtf();
        }
    }

    //endregion

    //region Helper

    private long getSelectedTime() {

        // Uses the same API 23 split as when seeding the picker. For example, a time argument of
        // some day at 08:15:30 with the picker set to 17:40 yields that same day at 17:40:30,
        // since seconds are not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
        }
        else {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }

        return calendar.getTimeInMillis();
    }

    //endregion

    //region Interface

    public interface Listener {

        void onTimePickedLeft(long time, Bundle bundle);

        void onTimePickedRight(long time, Bundle bundle);
    }

    //endregion
}
