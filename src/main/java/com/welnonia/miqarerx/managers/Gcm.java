/*
 * Keeps the device's push token registered and turns incoming push messages into app events. A
 * token refresh starts RegistrationIntentService, which fetches a token, stores it in the session,
 * saves the session and signs the device with the server. GcmListenerService parses each message's
 * JSON and posts a matching event on the main thread, where Push's EventHandler can turn it into a
 * notification.
 */
package com.welnonia.miqarerx.managers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.events.DeliveryOrderCreatedEvent;
import com.welnonia.miqarerx.events.MedReviewAssignedEvent;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Session;

import java.io.IOException;

import org.json.JSONObject;

public class Gcm {

    public static void unregisterToken(Context context) {
        InstanceID instance = InstanceID.getInstance(context);

        try {
            // Deletes the token for the sender id; an IOException is ignored, so the call returns
            // normally either way.
            instance.deleteToken("YOUR_GCM_SENDER_ID", "GCM");
        }
        catch (IOException ioe) {
        }
    }

    public static class GcmInstanceIDListenerService extends InstanceIDListenerService {

        @Override
        public void onTokenRefresh() {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Token work is left to the IntentService, which runs onHandleIntent on its own worker
            // thread.
            startService(intent);
        }
    }

    public static class RegistrationIntentService extends IntentService {

        public RegistrationIntentService() {
            super(RegistrationIntentService.class.getSimpleName());
        }
        
        @Override
        protected void onHandleIntent(Intent intent) {
            InstanceID instance = InstanceID.getInstance(this);

            try {
                String token = instance.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                // The session object is updated in memory first and then persisted, so later
                // loadSession calls see the new token.
                Session session = App.content.getSession();
                session.setGcmToken(token);

                App.storage.saveSession(session);

                App.content.signDevice(token);
            }
            catch (IOException ioe) {
            }
        }
    }

    public static class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

        /**
         * Created when the service is constructed, which Android does on the main thread, so
         * posted events are delivered there.
         */
        private final Handler handler = new Handler();

        @Override
        public void onMessageReceived(String from, Bundle data) {
            super.onMessageReceived(from, data);

            String content = data.getString("content");

            try {
                JSONObject json = new JSONObject(content);
                String action = json.getString("action");
                String model = json.getString("model");

                final Object eventToPost;

                if ("delivery_order".equals(model) && "create".equals(action)) {
                    eventToPost = new DeliveryOrderCreatedEvent();
                }
                else if ("med_review".equals(model) && "assign".equals(action)) {
                    // Example: new_status "sent_to_doctor" yields that MedReview.Status; an
                    // unknown name makes valueOf throw, and the catch below drops the message.
                    eventToPost = new MedReviewAssignedEvent(MedReview.Status.valueOf(json.getString("new_status")));
                }
                else {
                    eventToPost = null;
                }

                if (eventToPost != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            App.event.post(eventToPost);
                        }
                    });
                }
            }
            catch (Exception e) {
            }
        }
    }
}
