/*
 * Pushes are driven through the app's own delivery path, and the tests then check what ends up in
 * LocalData and in the notification shade. The static receive helper sends the same kind of
 * ordered broadcast GCM sends. It takes the service start the receiver queued and runs
 * GcmIntentService on that intent by hand, so each push is fully handled before the next
 * assertion. notifications reads the shadow NotificationManager and is also used by AlarmsTest
 * through a static import. The second test round-trips every PushMessageType through toJson and
 * PushMessage.build, and checks what build gives for absent, unknown or unreadable input.
 */
package com.privovel.cricketchallenge.messaging;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.Chat;
import com.privovel.cricketchallenge.data.PushMessage;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.gcm.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: a push goes from the broadcast receiver to the intent service, which stores a
 * challenge or a chat and notifies the user, and drops whatever a blocked user sends. And
 * PushMessage.build: every type comes back from the "message" extra; missing, unknown or broken
 * values give an empty message with the GCM type.
 */
public class PushHandlingTest extends AppTestCase {

    @Test
    public void pushesStoredAndNotifiedUnlessBlocked() {
        Application app = RuntimeEnvironment.getApplication();
        LocalData db = new LocalData(app);
        // Blocking "troll" before any push arrives turns the first challenge into a check that the
        // service discards it entirely: nothing is stored and nothing is notified.
        db.insertBlocked("troll");

        receive(new PushMessage(PushMessage.PushMessageType.CHALLENGE, "troll", "troll challenges you", "guid-t"));
        assertNull(db.getChallengeByGuid("guid-t"));
        assertEquals(0, notifications().size());

        // A sender not on the blocked list goes through. The challenge is stored under its guid
        // with CHALLENGED status, and the push text becomes the notification's content.
        receive(new PushMessage(PushMessage.PushMessageType.CHALLENGE, "ann", "ann challenges you", "guid-a"));
        Challenge challenge = db.getChallengeByGuid("guid-a");
        assertEquals("ann", challenge.getUsername());
        assertEquals(Challenge.ChallengeStatus.CHALLENGED, challenge.getStatus());
        assertEquals("ann challenges you", shadowOf(notifications().get(0)).getContentText().toString());

        // A chat push carries no game id. It is stored as a chat from ann, and its notification
        // puts the sender's name before the text, giving "ann: well played".
        receive(new PushMessage(PushMessage.PushMessageType.CHAT_MESSAGE, "ann", "well played", null));
        List<Chat> chats = db.getChats("ann");
        assertEquals(1, chats.size());
        assertEquals("well played", chats.get(0).getMessage());
        // isOutgoing false marks the chat as received, not sent from this device.
        assertFalse(chats.get(0).isOutgoing());
        assertEquals("ann: well played", shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void pushMessageReadFromTheExtras() {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication());
        // Looping over values() covers every type, including any added later. Each type gets its
        // own game id, "id-" + type, so a mix-up between types would show.
        for (PushMessage.PushMessageType type : PushMessage.PushMessageType.values()) {
            String json = new PushMessage(type, "ann", "hi", "id-" + type).toJson();
            PushMessage read = PushMessage.build(new Intent().putExtra("message", json), gcm);
            assertEquals(type, read.getType());
            assertEquals("ann", read.getFromUsername());
            assertEquals("id-" + type, read.getGameId());
        }
        // An Intent with no extras at all still gives a message, with a null type and the GCM
        // message type "gcm".
        PushMessage none = PushMessage.build(new Intent(), gcm);
        assertNull(none.getType());
        assertEquals("gcm", none.getGcmMessageType());
        // GCM's notice of deleted messages has extras but no "message".
        PushMessage deleted = PushMessage.build(new Intent().putExtra("message_type", "deleted_messages"), gcm);
        assertNull(deleted.getType());
        assertEquals("deleted_messages", deleted.getGcmMessageType());
        // "NEW" is not a PushMessageType name, so the type comes back null while the rest of the
        // JSON, here fromUsername, is still read.
        PushMessage unknown = PushMessage.build(new Intent().putExtra("message", "{\"type\":\"NEW\",\"fromUsername\":\"ann\"}"), gcm);
        assertNull(unknown.getType());
        assertEquals("ann", unknown.getFromUsername());
        // Text that is not JSON leaves even the username null rather than throwing.
        assertNull(PushMessage.build(new Intent().putExtra("message", "{not json"), gcm).getFromUsername());
    }

    /** Delivers the push as GCM does, an ordered broadcast; the receiver starts the service with it. */
    static void receive(PushMessage message) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the GCM receive action, the app's package as category and the
        // message JSON under "message", the same extra that build reads.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", message.toJson()), null);
        // The receiver only runs when the looper is idled; until then getNextStartedService has
        // nothing to return.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records service starts but does not run them, so the test builds
        // GcmIntentService with the captured intent and calls handleIntent itself. The second idle
        // runs whatever the service posted.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        idle();
    }

    /**
     * Returns every notification still posted. Tests that need an empty list cancel them all
     * first.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
