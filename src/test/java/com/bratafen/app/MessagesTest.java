/*
 * Checks, without any server, that Notify groups message notifications under one summary and that
 * MotivationLibrary builds a story from the digits of a number.
 */
package com.bratafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void notifyPostsChildAndSummaryListingTheNewestSix() {
        Context context = RuntimeEnvironment.getApplication();
        // recent is static, so it is cleared first; entries left over from another test would
        // shift the summary's lines.
        Notify.recent.clear();
        for (int i = 1; i <= 7; i++) Notify.show(context, i, "Member " + i, "Hello");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Seven messages with ids 1 to 7 give seven children plus the summary, eight in all.
        assertEquals(8, shadowOf(manager).size());
        assertEquals(Notify.GROUP, shadowOf(manager).getNotification(7).getGroup());
        Notification summary = shadowOf(manager).getNotification(Notify.SUMMARY_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(6, lines.length);
        // The lines run newest first and stop at six, from Member 7 down to Member 2, so Member 1
        // is dropped.
        assertEquals("Member 7: Hello", lines[0].toString());
        assertEquals("Member 2: Hello", lines[5].toString());
    }

    @Test
    public void storyPicksEachPartByDigit() {
        String story = MotivationLibrary.story(427);
        assertTrue(story.startsWith("Someone you love may need one kind word today. share one honest thought"));
        assertTrue(story.endsWith("and trust that sincere communication is never wasted."));
        // The test expects -1 to give the same story as 999, and 1005 the same story as 5.
        assertEquals(MotivationLibrary.story(999), MotivationLibrary.story(-1));
        assertEquals(MotivationLibrary.story(5), MotivationLibrary.story(1005));
    }
}
