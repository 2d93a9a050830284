/*
 * Drives the chat screens as the seed user "ana" against the API server that AppTest starts,
 * reading and changing the chat state through chat from ChatTestBase. Each test logs in and runs
 * init, builds ChatActivity or MainActivity with Robolectric, and then polls with waitUntil, since
 * lists, messages and online state arrive from background work. In the seed, ana has conversation
 * 501 with bruno (three messages, one unread) and 502 with dani. The tests cover the rows,
 * sending, deleting, blocking, new conversations, live messages, the background chat job with its
 * notifications, and the toolbar's unread badge.
 */
package net.norderio.androidapps.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.melvero.recetasdecocina.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.norderio.androidapps.receivers.OpenPushNotificationReceiver;
import net.norderio.androidapps.services.ChatService;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.ChatIcon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class ChatTest extends ChatTestBase {

    @Test
    public void listShowsTheChatsWithUnreadMarksAndOpensOne() throws Exception {
        // Stores ana's session and waits for init, so the chat screen opens with a user.
        logInAndInit("ana");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_conversations);
        // The adapter fills asynchronously. The two rows are the seed's conversations, bruno's
        // first.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        View first = row(list, 0);
        assertEquals("bruno", text(first, R.id.name));
        assertEquals("¿Me pasas la receta?", text(first, R.id.last_msg));
        // "1" is the single unread message in 501.
        assertEquals("1", text(first, R.id.count));
        String time = text(first, R.id.timestamp);
        // The time shows either as a clock time or as the day_ago text. Both forms are accepted,
        // so the check holds at any hour.
        assertTrue(time, time.matches("\\d\\d:\\d\\d") || time.equals(app.getString(R.string.day_ago)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.count).getVisibility());
        View second = row(list, 1);
        assertEquals("dani", text(second, R.id.name));
        // dani's conversation has nothing unread, so its count is GONE rather than showing zero.
        assertEquals(View.GONE, second.findViewById(R.id.count).getVisibility());

        // Clicking the row opens the conversation in the same activity. Once its three messages
        // show, the server counts 501 as read.
        first.performClick();
        waitUntil(() -> messages(activity) == 3);
        assertEquals("bruno", text(activity.findViewById(R.id.toolbar), R.id.toolbar_text));
        assertEquals(0, chat.unread("ana", "501"));
    }

    @Test
    public void aConversationSendsTextAndAPhotoNotAnEmptyMessageAndIsDeleted() throws Exception {
        logInAndInit("ana");
        // Opening by user id 2 reaches the existing conversation with bruno; the texts of "501"
        // below confirm it.
        Intent fromProfile = new Intent(app, ChatActivity.class).putExtra("conversationWithUser", 2);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, fromProfile).setup().get();
        // Sending starts only after chat reports ana online as well as the three messages loaded.
        waitUntil(() -> messages(activity) == 3 && chat.online("ana"));
        assertEquals("bruno", text(activity.findViewById(R.id.toolbar), R.id.toolbar_text));

        EditText answer = activity.findViewById(R.id.answer_edittext);
        // Three spaces count as an empty message. The wait for four messages, not five, shows it
        // was not sent.
        answer.setText("   ");
        activity.findViewById(R.id.send_button).performClick();
        answer.setText("Te la paso luego");
        activity.findViewById(R.id.send_button).performClick();
        waitUntil(() -> messages(activity) == 4);
        // A successful send clears the field.
        assertEquals("", answer.getText().toString());
        RecyclerView msgs = activity.findViewById(R.id.list_msgs);
        assertEquals("Te la paso luego", text(row(msgs, 3), R.id.msg));

        sendPhoto(activity);
        waitUntil(() -> messages(activity) == 5);
        List<String> texts = chat.texts("501");
        assertEquals("Te la paso luego", texts.get(3));
        // The photo is stored as "[address;64;48]", whose sizes match the 64 by 48 JPEG that
        // jpeg() makes.
        assertTrue(texts.get(4), texts.get(4).matches("\\[https://localhost/img/\\S+;64;48\\]"));
        assertEquals(View.VISIBLE, row(msgs, 4).findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, row(msgs, 4).findViewById(R.id.msg).getVisibility());
        // The same sender within five minutes: only the later message shows the time.
        assertEquals(View.GONE, row(msgs, 3).findViewById(R.id.timestamp).getVisibility());
        assertEquals(View.VISIBLE, row(msgs, 4).findViewById(R.id.timestamp).getVisibility());

        // Deleting needs the dialog's confirmation and then returns to the list, where
        // list_conversations appears again.
        shadowOf(activity).clickMenuItem(R.id.delete_action);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.findViewById(R.id.list_conversations) != null);
        // The deletion affects only ana's list; bruno still has 501.
        assertFalse(chat.listed("ana", "501"));
        assertTrue(chat.listed("bruno", "501"));
        RecyclerView list = activity.findViewById(R.id.list_conversations);
        // Only dani's conversation remains.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("dani", text(row(list, 0), R.id.name));
    }

    /** The photo button's gallery, then the editor's result, as the chat's image picker gets them. */
    private void sendPhoto(ChatActivity activity) throws Exception {
        // Both storage permissions are granted up front, so the picker flow does not stop to ask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gallery.picture is static so that it is set before Robolectric creates the provider.
        Gallery.picture = new File(app.getCacheDir(), "picked.jpg");
        Files.write(Gallery.picture.toPath(), jpeg());
        // Registers the gallery under the authority that the picked uri below points at.
        Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");

        activity.findViewById(R.id.send_photo_button).performClick();
        activity.findViewById(R.id.gallery_button).performClick();
        // Request code 201 is the gallery pick; the picked uri is answered by Gallery.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.gallery/images/1")));

        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 125 is the editor. Its "dst" extra names the file the edited picture must
        // be written to, so the test writes a JPEG there itself and returns that uri.
        assertEquals(125, edit.requestCode);
        Uri edited = Uri.parse(edit.intent.getStringExtra("dst"));
        Files.write(new File(edited.getPath()).toPath(), jpeg());
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(edited));
    }

    /** The gallery app: answers the picked picture's path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by sendPhoto before the provider is registered.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query answers one row with the file's path in the DATA column; the projection
            // and selection are not read.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the JPEG type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A 64 by 48 red bitmap compressed at quality 90. Its sizes reappear in the stored photo
     * message.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void blockingTheOtherUserLeavesTheChatAndReopeningItOffersToUnblock() throws Exception {
        logInAndInit("ana");
        Intent fromProfile = new Intent(app, ChatActivity.class).putExtra("conversationWithUser", 2);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, fromProfile).setup().get();
        waitUntil(() -> messages(activity) == 3);

        // Blocking shows the block_complete dialog. Confirming it returns to the list, which still
        // holds both conversations.
        shadowOf(activity).clickMenuItem(R.id.block_action);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.block_complete), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.findViewById(R.id.list_conversations) != null);
        RecyclerView list = activity.findViewById(R.id.list_conversations);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // Row 0 is bruno's. Opening it now shows a blocked dialog instead of the messages, so the
        // wait is for a dialog other than done.
        row(list, 0).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != done);
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Has bloqueado a @bruno", shadowOf(blocked).getMessage().toString());
        // The positive button unblocks. The conversation then loads its three messages with the
        // answer bar shown and the blocked bar hidden.
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> messages(activity) == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blocked_layout).getVisibility());
    }

    @Test
    public void aNewConversationWithAFollowedUserOpens() throws Exception {
        logInAndInit("ana");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The new-conversation button is pressed only after ana is online.
        waitUntil(() -> chat.online("ana"));
        activity.findViewById(R.id.new_conversation_button).performClick();
        // The user list appears only after the button is pressed and fills asynchronously, so the
        // wait checks both. Three followed users are expected, with bruno and carla first.
        waitUntil(() -> activity.findViewById(R.id.list_users) != null
                && ((RecyclerView) activity.findViewById(R.id.list_users)).getAdapter().getItemCount() == 3);
        RecyclerView users = activity.findViewById(R.id.list_users);
        assertEquals("@bruno", text(row(users, 0), R.id.username));
        assertEquals("@carla", text(row(users, 1), R.id.username));

        row(users, 1).performClick();
        waitUntil(() -> "carla".equals(text(activity.findViewById(R.id.toolbar), R.id.toolbar_text)));
        // The conversation with carla exists on the server but holds no messages before the first
        // send.
        String id = chat.chatBetween("ana", "carla");
        assertEquals(0, chat.texts(id).size());
        ((EditText) activity.findViewById(R.id.answer_edittext)).setText("¡Hola, Carla!");
        activity.findViewById(R.id.send_button).performClick();
        waitUntil(() -> messages(activity) == 1);
        // After the first message, the conversation also appears in carla's list.
        assertTrue(chat.listed("carla", id));
    }

    @Test
    public void aMessageFromAnotherUserArrivesLiveInTheListAndTheOpenChat() throws Exception {
        logInAndInit("ana");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_conversations);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && chat.online("ana"));

        // chat.say pushes a message from dani live. The list moves dani's conversation to row 0
        // with the new text and one unread.
        chat.say("dani", "502", "¿Cocinamos juntas?");
        waitUntil(() -> "¿Cocinamos juntas?".equals(text(row(list, 0), R.id.last_msg)));
        assertEquals("dani", text(row(list, 0), R.id.name));
        assertEquals("1", text(row(list, 0), R.id.count));

        // bruno's conversation has dropped to row 1.
        row(list, 1).performClick();
        waitUntil(() -> messages(activity) == 3);
        // A message arriving in the open conversation appears as the fourth row, and the server's
        // unread count for 501 returns to 0.
        chat.say("bruno", "501", "¡Gracias!");
        waitUntil(() -> messages(activity) == 4);
        RecyclerView msgs = activity.findViewById(R.id.list_msgs);
        assertEquals("¡Gracias!", text(row(msgs, 3), R.id.msg));
        waitUntil(() -> chat.unread("ana", "501") == 0);
    }

    @Test
    public void theChatJobPingsAndNotifiesEachUnreadChatWhoseNotificationOpensIt() throws Exception {
        logInAndInit("ana");
        // dani's message gives ana two unread conversations before the job runs.
        chat.say("dani", "502", "¿Cocinamos juntas?");
        long seen = chat.lastSeen("ana");
        ChatService.scheduleChatSync();
        // The short sleep lets the clock move past seen, so the job's ping can record a strictly
        // later time.
        Thread.sleep(5);
        assertEquals(Job.Result.SUCCESS, runChatJob());
        assertTrue(chat.lastSeen("ana") > seen);
        // After a successful run the job stays scheduled, with exactly one request under its tag.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("chat_service_tag").size());

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Notifications are posted with the conversation id as tag and 0 as id, one for each
        // unread conversation.
        waitUntil(() -> notifications.getNotification("501", 0) != null && notifications.getNotification("502", 0) != null);
        Notification notification = notifications.getNotification("501", 0);
        assertEquals(app.getString(R.string.chat_notification, "bruno"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("¿Me pasas la receta?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications.size());

        // Each notification opens its own conversation.
        new OpenPushNotificationReceiver().onReceive(app, shadowOf(notifications.getNotification("502", 0).contentIntent).getSavedIntent());
        // The receiver starts the chat screen with the notification's conversation id in the "id"
        // extra.
        assertEquals("502", shadowOf(app).getNextStartedActivity().getStringExtra("id"));
        new OpenPushNotificationReceiver().onReceive(app, shadowOf(notification.contentIntent).getSavedIntent());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("501", open.getStringExtra("id"));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        waitUntil(() -> messages(activity) == 3);
        assertEquals("bruno", text(activity.findViewById(R.id.toolbar), R.id.toolbar_text));
        // Opening 501 removes its notification and leaves only 502's.
        assertEquals(1, notifications.size());
    }

    @Test
    public void aSessionTheChatServerRefusesEndsTheChatJob() throws Exception {
        logInAndInit("ana");
        ChatService.scheduleChatSync();
        // The token changes after scheduling, so the job runs with a session the chat server
        // refuses.
        app.getSharedPreferences("user", 0).edit().putString("token", "tok-ended-elsewhere").commit();
        assertEquals(Job.Result.SUCCESS, runChatJob());
        // The job still reports SUCCESS but cancels its own schedule and posts no notification.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("chat_service_tag").isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    /** Runs the scheduled chat job as the platform's job service does. */
    private Job.Result runChatJob() {
        // Takes the single request scheduled under the chat tag and runs it through the library's
        // common job path.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("chat_service_tag").iterator().next();
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("ChatTest"), request.getJobId());
        AtomicReference<Job.Result> result = new AtomicReference<>();
        // The job runs on its own thread so that waitUntil can keep running the main looper until
        // the result is set.
        new Thread(() -> result.set(common.executeJobRequest(common.getPendingRequest(true, false), null))).start();
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theChatIconShowsTheUnreadCountAndOpensTheList() throws Exception {
        logInAndInit("ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toolbar's menu is built after setup, so the chat item is awaited first.
        waitUntil(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chat_action) != null);
        ChatIcon icon = (ChatIcon) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chat_action).getActionView();
        // The badge shows ana's single unread message.
        waitUntil(() -> "1".equals(text(icon, R.id.badge)));
        assertEquals(View.VISIBLE, icon.findViewById(R.id.badge).getVisibility());

        icon.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_conversations);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        row(list, 0).performClick();
        waitUntil(() -> messages(activity) == 3);
        // Once bruno's conversation has been read, the badge becomes INVISIBLE, not GONE.
        waitUntil(() -> icon.findViewById(R.id.badge).getVisibility() == View.INVISIBLE);
    }
}
