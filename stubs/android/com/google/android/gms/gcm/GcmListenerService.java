/*
 * Stand-in for the push service's message receiver, which no package registry serves. A message
 * arrives as the service is started: the intent's extras are the message data, and its extra
 * "from" names the sender; both go to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle data = intent == null ? null : intent.getExtras();
        if (data != null) onMessageReceived(data.getString("from"), data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
