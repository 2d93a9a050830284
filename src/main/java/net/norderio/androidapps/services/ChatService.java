/*
 * Periodic background job that, for a signed-in user, runs a ping and a chat fetch in parallel and
 * posts a notification for each fetched conversation. Both paths share a two-count latch, since
 * the ping callback and the fetch listener each count down once, and the job waits up to five
 * seconds. A successful ping cancels the periodic job, and a signed-out user also cancels it.
 */
package net.norderio.androidapps.services;

import androidx.collection.SimpleArrayMap;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.melvero.recetasdecocina.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.chat.ChatsFetchTask;
import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.definition.ImageInfo;

public class ChatService extends Job {
    private static final String CHAT_SERVICE_JOB_TAG = "chat_service_tag";

    /**
     * Failures are swallowed, so a caller like the boot receiver never throws here and the sync
     * simply stays unscheduled.
     */
    public static void scheduleChatSync() {
        try {
            JobRequest.Builder builder = new JobRequest.Builder(CHAT_SERVICE_JOB_TAG);
            builder.setPeriodic(7200000L); // 2hs
            // A repeated call replaces the pending request with this tag rather than adding a
            // second one.
            builder.setUpdateCurrent(true);
            builder.build().schedule();
        } catch (IllegalStateException ignored) {
        }
    }

    public static void cancelChatSync() {
        JobManager.instance().cancelAllForTag(CHAT_SERVICE_JOB_TAG);
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        if (UserSession.isLoggedIn()) {
            // Service threads
            CountDownLatch latch = new CountDownLatch(2);
            new ChatSyncThread(this, latch).start();
            loadChats(latch);

            // Wait for 5 seconds until all threads complete
            try {
                // The return value is ignored, and the count is checked below instead.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return Result.FAILURE;
            }

            // If none of the calls completed, report failure
            if (latch.getCount() == 2) {
                return Result.FAILURE;
            }
        } else {
            // This stops all future runs until something schedules the job again, such as a boot
            // while signed in.
            cancelChatSync();
        }

        return Result.SUCCESS;
    }

    private void loadChats(CountDownLatch latch) {
        new ChatsFetchTask(true, new ChatsFetchTask.ChatsListener() {
            public void onChatsLoaded(SimpleArrayMap<String, Conversation> chats) {
                for (int i = 0; i < chats.size(); ++i) {
                    final Conversation conversation = chats.get(chats.keyAt(i));
                    // A last message that parses as an image is shown as the chat_image string
                    // with the image as the big picture; otherwise its text is shown.
                    ImageInfo img = ChatMessage.parseImage(conversation.getLastMessage());

                    MyFirebaseMessagingService.showNotification(AppApplication.getContext(), "chat",
                            AppApplication.getContext().getString(R.string.chat_notification, conversation.getName()),
                            img == null ? conversation.getLastMessage() : AppApplication.getContext().getString(R.string.chat_image),
                            conversation.getImage() != null ? conversation.getImage().getBaseUrl() : null,
                            img != null ? img.getBaseUrl() : null,
                            "/chat/" + conversation.getId(), null, conversation.getId());
                }
                // The listener counts down on both success and error so the job's latch sees this
                // fetch as finished.
                if (latch != null) {
                    latch.countDown();
                }
            }

            public void onError(String errorMsg) {
                if (latch != null) {
                    latch.countDown();
                }
            }
        }).execute();
    }
}
