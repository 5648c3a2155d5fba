/*
 * Shows a system notification for delivery-order and med-review push events, but only while the
 * app reports no visible UI through hasUi. onStartup keeps the context and the notification
 * manager and registers EventHandler on the event bus. onShutdown unregisters it, so events
 * arriving after shutdown are no longer handled here.
 */
package com.welnonia.miqarerx.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.DeliveryOrderManageActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewListActivity;
import com.welnonia.miqarerx.events.DeliveryOrderCreatedEvent;
import com.welnonia.miqarerx.events.MedReviewAssignedEvent;
import com.welnonia.miqarerx.models.MedReview;

public class Push extends App.Manager {

    private final EventHandler eventHandler = new EventHandler();

    private Context context;

    private NotificationManager notificationManager;

    /**
     * Defaults to false, so notifications are shown until a caller sets hasUi(true).
     */
    private boolean hasUi;

    @Override
    protected void onStartup(Context context) {
        this.context = context;

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        App.event.register(eventHandler);
    }

    @Override
    protected void onShutdown(Context context) {
        this.context = null;

        App.event.unregister(eventHandler);

        notificationManager = null;
    }

    public void hasUi(boolean value) {
        this.hasUi = value;
    }

    public class EventHandler {

        public void onEvent(DeliveryOrderCreatedEvent event) {
            // When hasUi is true, the event is ignored here and no notification is built.
            if (!hasUi) {
                Intent intent = new Intent(context, DeliveryOrderManageActivity.class);
                intent.setAction("from_push");
                // Request code 0 and no flags; the two handlers target different activities, so
                // their pending intents stay distinct.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                // Auto-cancel removes the notification once the user taps it and the pending
                // intent opens the activity.
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentInfo("Tap to open")
                        .setContentText("New delivery order created")
                        .setSmallIcon(R.drawable.icon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                Notification notification = builder.build();
                // OR-ing keeps any default flags already set while adding vibration and sound.
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_SOUND;

                // Both handlers use id 1, so a new notification replaces whichever one is still
                // showing.
                notificationManager.notify(1, notification);
            }
        }

        public void onEvent(MedReviewAssignedEvent event) {
            if (!hasUi) {
                Intent intent = new Intent(context, PatientMedReviewListActivity.class);
                intent.setAction("from_push");
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentInfo("Tap to open")
                        .setSmallIcon(R.drawable.icon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                // Example: status sent_to_doctor reads as newly assigned; every other status is
                // reported as completed by the doctor.
                if (event.newStatus == MedReview.Status.sent_to_doctor) {
                    builder.setContentText("Med Review assigned for review");
                }
                else {
                    builder.setContentText("Med Review completed by doctor");
                }

                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_SOUND;

                notificationManager.notify(1, notification);
            }
        }
    }
}
