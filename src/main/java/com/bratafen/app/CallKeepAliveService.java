package com.bratafen.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps a call in the foreground; its notification brings the running call screen back. */
public class CallKeepAliveService extends Service {
    static final String START_LIVE_CALL = "com.bratafen.app.START_LIVE_CALL";
    static final int NOTIFICATION_ID = 4401;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !START_LIVE_CALL.equals(intent.getAction())) return START_NOT_STICKY;
        boolean video = intent.getBooleanExtra("video", false);
        // REORDER_TO_FRONT brings the screen that runs the call back instead of starting another.
        Intent open = new Intent(this, video ? VideoCallActivity.class : AudioCallActivity.class)
                .putExtras(intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent tap = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notify.channel(this);
        Notification notification = Notify.builder(this)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (video) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
