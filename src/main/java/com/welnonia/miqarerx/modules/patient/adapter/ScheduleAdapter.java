/*
 * Supplies medication alarms to a list view, one row per alarm with the medication name, time of
 * day and an enabled switch. Edit mode swaps the switch for a delete icon and a forward arrow.
 * Switch changes and deletions go to a Listener by row position. The listener uses that position
 * as an index into its own stored alarms, so this list must stay in the same order as that store.
 */
package com.welnonia.miqarerx.modules.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    /**
     * The list is held by reference, not copied, so remove also shrinks the caller's list.
     */
    private ArrayList<MedicationAlarm> items;
    private Listener listener;

    private boolean editMode = false;

    public ScheduleAdapter(Context context, ArrayList<MedicationAlarm> items, Listener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.shchedule_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // In edit mode the arrow and delete icon show and the switch hides; outside edit mode only
        // the switch shows.
        holder.forwardArrow.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.enabledSwitch.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.removeAlarm.setVisibility(editMode ? View.VISIBLE : View.GONE);

        MedicationAlarm alarm = (MedicationAlarm) getItem(position);
        holder.medicationName.setText(alarm.getMedicationName());
        // A recycled row still holds the listener of the alarm it showed before; it must not hear
        // this row's new state.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        holder.enabledSwitch.setChecked(alarm.isEnabled());

        // Only hour and minute replace today's current time, which is enough because only the time
        // of day is formatted.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        calendar.set(Calendar.MINUTE, alarm.getMinute());

        // This is a twelve-hour pattern: hour 14 and minute 5 display as "02:05 PM", with the
        // AM/PM marker from the default locale.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");

        holder.date.setText(format.format(new Date(calendar.getTimeInMillis())));


        // Listeners are reattached on every bind, so a recycled row reports the position it now
        // shows, not the one it was built for.
        initListeners(holder, position);

        return convertView;
    }

    private void initListeners(final ViewHolder holder, final int position) {

        holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The row's alarm keeps the state its switch shows, for the rows drawn again later.
                items.get(position).setEnabled(isChecked);
                listener.enableStateChange(isChecked, position);
            }
        });

        holder.removeAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(position);
            }
        });

        holder.forwardArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void updateItems(ArrayList<MedicationAlarm> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the visibility swap applies to all rows
     * at once.
     */
    public void setEditMode(boolean state) {
        this.editMode = state;
        notifyDataSetChanged();
    }

    /**
     * The row is dropped and the view refreshed before the listener is told. The listener gets the
     * same position so it can delete the matching stored alarm. An out-of-range position throws
     * from ArrayList.remove.
     */
    public void remove(int position){
        items.remove(position);
        notifyDataSetChanged();
        listener.remove(position);
    }

    public interface Listener {
        void enableStateChange(boolean state, int position);

        void remove(int position);
    }

    public boolean isEditMode(){
        return editMode;
    }

    private static class ViewHolder {

        TextView date;
        TextView medicationName;
        Switch enabledSwitch;
        ImageView removeAlarm;
        ImageView forwardArrow;

        public ViewHolder(View convertView) {
            date = (TextView) convertView.findViewById(R.id.time_text_view);
            medicationName = (TextView) convertView.findViewById(R.id.medication_name_text_view);
            enabledSwitch = (Switch) convertView.findViewById(R.id.enable_alarm_switch);
            removeAlarm = (ImageView) convertView.findViewById(R.id.delete_alarm_image_view);
            forwardArrow = (ImageView) convertView.findViewById(R.id.forward_arrow_image_view);
        }
    }
}
