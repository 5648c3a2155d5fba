/*
 * Notifications tab of the patient home screen: lists the notifications the server holds for the
 * signed-in patient, in the server's order, each row showing its date above its text. The list is
 * requested on every start, once the fragment listens on the bus, and arrives through
 * onEvent(GetPatientNotificationEvent).
 */
package com.welnonia.miqarerx.modules.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.GetPatientNotificationEvent;
import com.welnonia.miqarerx.fragments.BaseFragment;
import com.welnonia.miqarerx.modules.patient.model.PatientNotification;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PatientNotificationFragment extends BaseFragment {

    private ListView listView;
    private TextView emptyView;
    private NotificationsAdapter adapter;

    public PatientNotificationFragment() {
        // Required empty public constructor
    }

    public static PatientNotificationFragment newInstance() {
        return new PatientNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_patient_notifications, container, false);
        listView = (ListView) rootView.findViewById(R.id.notifications_list_view);
        emptyView = (TextView) rootView.findViewById(R.id.text_content_no_items);
        adapter = new NotificationsAdapter(inflater);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        // super.onStart registers on the bus first, so the answer cannot arrive unheard.
        super.onStart();
        App.content.getPatientNotifications();
    }

    @SuppressWarnings("unused")
    public void onEvent(GetPatientNotificationEvent event) {
        adapter.setNotifications(event.notifications);
        // Attached only once a list has arrived, so "no notifications" does not show while loading.
        listView.setEmptyView(emptyView);
    }

    /**
     * One row_dated row per notification: its creation time above its text.
     */
    private static class NotificationsAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        private List<PatientNotification> notifications = Collections.emptyList();

        NotificationsAdapter(LayoutInflater layoutInflater) {
            this.layoutInflater = layoutInflater;
        }

        /**
         * A null list shows as empty.
         */
        void setNotifications(List<PatientNotification> notifications) {
            this.notifications = notifications == null
                    ? Collections.<PatientNotification>emptyList() : notifications;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public PatientNotification getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = layoutInflater.inflate(R.layout.row_dated, parent, false);
            }
            PatientNotification notification = getItem(position);
            // created_at is epoch milliseconds.
            ((TextView) row.findViewById(R.id.txt_dated_date))
                    .setText(Utils.dateAndTime(new Date(notification.getCreatedAt())));
            ((TextView) row.findViewById(R.id.txt_dated_content)).setText(notification.getText());
            return row;
        }
    }
}
