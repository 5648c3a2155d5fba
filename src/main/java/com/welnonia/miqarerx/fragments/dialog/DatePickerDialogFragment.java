/*
 * Shows a date picker with a title and two labelled buttons, and returns the chosen day as epoch
 * milliseconds to the hosting Context through Listener, together with the caller's bundle.
 * newInstance packs the initial date, optional limits, labels and bundle into the arguments.
 * onCreateView unpacks them into the picker, and a button click reads the picker back through
 * getSelectedDate. getDefaultDate gives callers a starting date when they have none.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends BaseDialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    //region Defs

    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();
    /**
     * The pattern yields a four-digit year, then a two-digit month and a two-digit day, separated
     * by dashes, using the default locale.
     */
    public static final SimpleDateFormat DOB_DASHED = new SimpleDateFormat("yyyy-MM-dd");

    private static final String ARG_TITLE = "title";
    private static final String ARG_DATE = "date";
    private static final String ARG_DATE_MIN = "date.min";
    private static final String ARG_DATE_MAX = "date.max";
    private static final String ARG_BUNDLE = "bundle";
    private static final String ARG_LEFT = "left";
    private static final String ARG_RIGHT = "right";

    /**
     * Together with the two constants below, this defines getDefaultDate: the current year minus
     * 35, Calendar month index 6, and day 15. Month index 6 is July, because Calendar counts
     * months from zero.
     */
    private static final int DEFAULT_YEAR_OFFSET = 35;
    private static final int DEFAULT_MONTH = 6;
    private static final int DEFAULT_DAY = 15;

    //endregion

    //region Fields

    private DatePicker datePicker;
    private Listener listener;

    //endregion

    //region Helper

    public static Date getDefaultDate() {

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR) - DEFAULT_YEAR_OFFSET;
        int month = DEFAULT_MONTH;
        int day = DEFAULT_DAY;

        // Only the year, month and day are replaced, so the hour, minute, second and millisecond
        // stay those of the current moment.
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    //endregion


    //region Factory

    public static DatePickerDialogFragment newInstance(long date, long dateMin, long dateMax, String left, String right, String title, Bundle bundle) {

        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        final Bundle args = new Bundle();
        args.putLong(ARG_DATE, date);
        args.putLong(ARG_DATE_MIN, dateMin);
        args.putLong(ARG_DATE_MAX, dateMax);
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

        // A host without Listener fails here, at attach time, rather than later on a button click.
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

        // The layout is inflated with a null parent, so layout parameters on the root element of
        // the layout are not applied.
        final View v = inflater.inflate(R.layout.dialog_fragment_date_picker, null);

        Bundle args = getArguments();

        TextView txtTitle = (TextView) v.findViewById(R.id.text_date_picker_title);
        txtTitle.setText(args.getString(ARG_TITLE));

        this.datePicker = (DatePicker) v.findViewById(R.id.date_picker);

        TextView left = (TextView) v.findViewById(R.id.btn_date_picker_left);
        left.setText(args.getString(ARG_LEFT));
        left.setOnClickListener(this);

        TextView right = (TextView) v.findViewById(R.id.btn_date_picker_right);
        right.setText(args.getString(ARG_RIGHT));
        right.setOnClickListener(this);

        long date = args.getLong(ARG_DATE);
        long dateMin = args.getLong(ARG_DATE_MIN);
        long dateMax = args.getLong(ARG_DATE_MAX);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        // init sets the shown day and registers onDateChanged, which does nothing. Only
        // getSelectedDate observes the user's choice.
        datePicker.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
            this);

        // A limit of 0 means no limit, so the epoch itself cannot be used as a bound.
        if (dateMin != 0)
            datePicker.setMinDate(dateMin);

        if (dateMax != 0)
            datePicker.setMaxDate(dateMax);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_date_picker_left: {

                dismiss();

                // The bundle is read from the arguments on each click rather than cached. It is
                // whatever the caller passed, possibly null.
                listener.onDatePickedLeft(getSelectedDate(), getArguments().getBundle(ARG_BUNDLE));

                break;
            }
            case R.id.btn_date_picker_right: {

                dismiss();

                listener.onDatePickedRight(getSelectedDate(), getArguments().getBundle(ARG_BUNDLE));

                break;
            }
            default:
                // Reached only if a view other than the two buttons is given this listener.
                Utils.throwWtf();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    //endregion

    //region Helper

    private long getSelectedDate() {

        // Starts from the current moment and swaps in the picker's year, month and day, so the
        // result carries the current time of day rather than midnight. For example, a click at
        // 14:05 yields the picked day at 14:05.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

        return calendar.getTimeInMillis();
    }

    //endregion

    //region Interface

    public interface Listener {

        void onDatePickedLeft(long date, Bundle bundle);

        void onDatePickedRight(long date, Bundle bundle);
    }

    //endregion
}
