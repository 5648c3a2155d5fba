/*
 * Lists the patient's medication alarms and lets the user add, edit, enable, disable and delete
 * them. On every onResume, alarms are reloaded from App.storage into a fresh ScheduleAdapter, so
 * changes made in AddAlarmActivity appear on return. The adapter reports switch and delete actions
 * here by position. This fragment then updates storage at the same position and schedules or
 * cancels the system alarm through MedicationAlarmReceiver. The medication names from newInstance
 * go to AddAlarmActivity under "request".
 */
package com.welnonia.miqarerx.modules.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.modules.patient.activity.AddAlarmActivity;
import com.welnonia.miqarerx.modules.patient.adapter.ScheduleAdapter;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;
import com.welnonia.miqarerx.modules.patient.scheduler.MedicationAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PatientScheduleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PatientScheduleFragment extends Fragment implements ScheduleAdapter.Listener {

    private static final String MEDICATIONS_KEY  = "medications";
    private ListView listView;
    private ScheduleAdapter scheduleAdapter;

    private ArrayList<String> medications;

    /**
     * Used only to call setAlarm and cancelAlarm; it is never registered as a receiver here.
     */
    private final MedicationAlarmReceiver medicationAlarmReceiver = new MedicationAlarmReceiver();

    public PatientScheduleFragment() {
        // Required empty public constructor
    }

    public static PatientScheduleFragment newInstance(ArrayList<String> medications) {
        PatientScheduleFragment fragment = new PatientScheduleFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(MEDICATIONS_KEY, medications);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes the fragment was made through newInstance; without arguments getArguments
        // returns null and this line throws.
        medications  = getArguments().getStringArrayList(MEDICATIONS_KEY);
    }


    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already set listView by the time onResume runs.
        ArrayList<MedicationAlarm> medicationAlarms = App.storage.loadAlarms();
        scheduleAdapter = new ScheduleAdapter(App.getInstance(), medicationAlarms,this);
        listView.setAdapter(scheduleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row taps open the editor only in edit mode and do nothing otherwise. Edit
                    // mode is left first, so the list shows in normal mode on return. The row
                    // position travels as "id" alongside the alarm itself.
                    if(scheduleAdapter.isEditMode()){
                        scheduleAdapter.setEditMode(false);
                        MedicationAlarm medicationAlarm = (MedicationAlarm) scheduleAdapter.getItem(position);
                        Intent in = new Intent(getActivity(), AddAlarmActivity.class);
                        in.putExtra("patient_modified",true);
                        in.putExtra("alarm",medicationAlarm);
                        in.putExtra("request",medications);
                        in.putExtra("id",position);
                        startActivity(in);
                    }
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_patient_schedule, container, false);
        listView = (ListView) rootView.findViewById(R.id.schedule_list);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_manage_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. It resets the icon to edit and leaves edit mode so
        // the icon and adapter state agree. The null check covers a call before the first
        // onResume.
        menu.findItem(R.id.edit_action).setIcon(R.drawable.edit_icon);
        if(scheduleAdapter != null)
            scheduleAdapter.setEditMode(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.add_action:
                Intent in = new Intent(getActivity(), AddAlarmActivity.class);
                // false marks a new alarm, in contrast to the true sent from the edit-mode row
                // tap.
                in.putExtra("patient_modified",false);
                in.putExtra("request",medications);
                startActivity(in);
                break;
            case R.id.edit_action:
                // Toggles edit mode, showing the checkmark icon while editing and the edit icon
                // otherwise.
                if(scheduleAdapter.isEditMode()){
                    scheduleAdapter.setEditMode(false);
                    item.setIcon(R.drawable.edit_icon);
                } else {
                    scheduleAdapter.setEditMode(true);
                    item.setIcon(R.drawable.checkmark_white_icon);
                }
                break;
                default:
                    break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void remove(int position) {
        // The adapter has already dropped the row before this runs. deleteAlarm removes the stored
        // alarm at the same position, and its result goes to cancelAlarm to cancel that alarm's
        // pending system alarm.
        medicationAlarmReceiver.cancelAlarm(getContext(),App.storage.deleteAlarm(position));
    }

    @Override
    public void enableStateChange(boolean state, int position) {
        // Loads a fresh copy from storage, sets the enabled flag at the row's position and saves
        // the whole list back before scheduling. Example: turning off row 2 saves the list with
        // alarm 2 disabled, then cancels its system alarm.
        List<MedicationAlarm> medicationAlarms = App.storage.loadAlarms();
        MedicationAlarm medicationAlarm = medicationAlarms.get(position);
        medicationAlarm.setEnabled(state);
        medicationAlarms.set(position,medicationAlarm);
        App.storage.saveAlarm(medicationAlarms);

        if(state){
            medicationAlarmReceiver.setAlarm(getContext(),medicationAlarm);
        } else {
            medicationAlarmReceiver.cancelAlarm(getContext(),medicationAlarm);
        }
    }
}
