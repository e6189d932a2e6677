/*
 * Posts a notification together with a group summary of recent ones. show makes sure the channel
 * exists and builds a child notification that opens MainActivity. It pushes the title and text
 * onto the shared recent list, then rebuilds an inbox summary from that list and posts both under
 * one group key. The summary always reuses SUMMARY_ID, so each call replaces it.
 */
package com.bratafen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Notify {
    static final String CHANNEL = "bratafen_alerts";
    static final String GROUP = "bratafen_message_group";
    static final int SUMMARY_ID = 4400;
    /**
     * Holds "title: text" lines newest first across calls; every access locks on the list itself.
     */
    static final List<String> recent = new ArrayList<>();

    static void channel(Context c) {
        // Channels exist only from API 26, so older releases skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Lumora Messages", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Grouped messages and updates.");
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
    }

    static void show(Context context, int id, String title, String text) {
        channel(context);
        // The caller's id doubles as the request code, giving each notification id its own
        // PendingIntent; FLAG_IMMUTABLE is added only from API 23, where the platform defines it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), flags);

        Notification.Builder child = builder(context)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setColor(Color.rgb(255, 221, 0))
                .setGroup(GROUP);

        synchronized (recent) {
            // Inserting at the front and trimming the tail keeps at most the six newest entries.
            recent.add(0, title + ": " + text);
            while (recent.size() > 6) recent.remove(recent.size() - 1);
        }

        Notification.InboxStyle inbox = new Notification.InboxStyle().setBigContentTitle("Lumora notifications");
        int count;
        synchronized (recent) {
            for (String line : recent) inbox.addLine(line);
            count = recent.size();
        }

        Notification.Builder summary = builder(context)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Lumora Market Hub")
                .setContentText(count + " recent notifications")
                .setStyle(inbox)
                .setContentIntent(pi)
                .setColor(Color.rgb(255, 221, 0))
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, child.build());
        // The summary is posted after the child under a fixed id, so repeated calls update one
        // summary while children with distinct ids accumulate.
        manager.notify(SUMMARY_ID, summary.build());
    }

    static Notification.Builder builder(Context c) {
        // From API 26 the builder is bound to CHANNEL, which channel must create first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    }
}
