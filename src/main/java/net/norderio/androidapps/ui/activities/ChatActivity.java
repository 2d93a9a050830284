/*
 * Switches one fragment container between a chat list, a conversation and a new-conversation form.
 * It keeps a static id of the conversation on screen, which other code can query through
 * isCurrentConversation. onCreate builds the fragments and the presenter but only stores the
 * launching intent. onResume applies that intent later, and intents delivered through onNewIntent
 * are handled the same way at the next resume. The static id is cleared on pause, stop, destroy
 * and when the list is shown. updateToolbar rewrites the toolbar with either the list title or a
 * contact's name, image and last connection.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.presenter.ChatPresenter;
import net.norderio.androidapps.data.ChatCache;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.chat.LoadConversationTask;
import net.norderio.androidapps.definition.Contact;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.ChatFragment;
import net.norderio.androidapps.ui.fragments.ChatListFragment;
import net.norderio.androidapps.ui.fragments.NewConversationFragment;
import net.norderio.androidapps.util.ImageLoader;

/**
 * Hosts three screens in one container: the chat list, a single conversation and a
 * new-conversation form. Of the conversation-load callbacks, only onLoaded does
 * anything.
 */
public class ChatActivity extends ActionResultActivity implements LoadConversationTask.ConversationListener {

    /**
     * Created in onCreate together with the list and chat fragments; it stays null when onCreate
     * returns early.
     */
    private ChatPresenter chatPresenter;

    private ChatListFragment chatListFragment;
    private ChatFragment chatFragment;
    private NewConversationFragment newConversationFragment;
    /**
     * The intent to apply at the next onResume; it is set to null once applied, so later resumes
     * do not reopen the same conversation.
     */
    private Intent pendingIntent;

    /**
     * Static, so isCurrentConversation needs no activity instance and the value is shared by every
     * instance; it is null whenever no conversation is known to be visible.
     */
    private static String currentChatId;

    public ChatActivity() {
        // Sets the inherited backEnabled flag before any lifecycle callback runs.
        backEnabled = false;
    }

    /**
     * Returns true when the intent names a conversation; if both extras are present,
     * "conversationWithUser" wins over "id".
     */
    private boolean handleIntent(Intent intent) {
        if (intent.hasExtra("conversationWithUser")) {
            openConversation(intent.getIntExtra("conversationWithUser", -1));
            return true;
        } else if (intent.hasExtra("id")) {
            openConversationById(intent.getStringExtra("id"));
            return true;
        }
        return false;
    }

    /**
     * The argument must be non-null because equals is called on it; while currentChatId is null
     * the answer is false.
     */
    public static boolean isCurrentConversation(final String id) {
        return id.equals(currentChatId);
    }

    /**
     * Unlike openConversationById, this neither checks isFinishing nor records currentChatId.
     * The presenter records the id through setCurrentConversation once it has it.
     */
    public void openConversation(int id) {
        chatPresenter.openChatById(id);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chatFragment);
        // Plain commit throws if the activity state has already been saved, unlike the
        // commitAllowingStateLoss used by the other screen switches.
        fragmentTransaction.commit();
        AppApplication.trackScreen("Chat");
    }

    /**
     * Records the id of a conversation opened by user id once the presenter has it, while the
     * chat is shown.
     */
    public void setCurrentConversation(String id) {
        // Only records the id while the chat fragment is resumed, so a late answer from the
        // presenter after leaving the chat marks nothing.
        if (chatFragment.isResumed())
            currentChatId = id;
    }

    public void openConversationById(String id) {
        // Skips the whole switch while the activity is finishing, so no transaction targets an
        // activity being torn down.
        if (!isFinishing()) {
            chatPresenter.openChat(id);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, chatFragment);
            // commitAllowingStateLoss lets this run from onResume or from callbacks after state
            // saving without throwing.
            fragmentTransaction.commitAllowingStateLoss();
            AppApplication.trackScreen("Chat");
            currentChatId = id;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // chatFragment stays null when onCreate returns early through exitRequested.
        if (chatFragment != null)
            chatFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the list; from a chat it returns to the list only if
        // confirmLeave agrees; from the new-conversation form it returns to the list; otherwise
        // nothing happens.
        if (chatListFragment.isVisible()) {
            finish();
        } else if (chatFragment.isVisible()) {
            if (chatFragment.confirmLeave()) {
                chatPresenter.trackNewMessage();
                showChatList();
            }
        } else if (newConversationFragment.isVisible()) {
            showChatList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (exitRequested) {
            return;
        }

        // Without a stored image URL, the user's own conversations are loaded so
        // onLoaded can store it.
        if (UserSession.getAvatarUrl() == null) {
            // Loads the session user's own conversations by user id as a string; the result comes
            // back through onLoaded.
            new LoadConversationTask(this, Integer.toString(UserSession.getUserId())).execute();
        }

        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_text)).setText(getString(R.string.chat_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Paired with ChatCache.release in onDestroy.
        ChatCache.init();

        chatListFragment = new ChatListFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chatListFragment);
        fragmentTransaction.commit();
        // The chat and new-conversation fragments are created once here and reused each time they
        // are shown.
        chatFragment = new ChatFragment();
        newConversationFragment = new NewConversationFragment();

        chatPresenter = new ChatPresenter(this, chatListFragment, chatFragment);

        // Not handled yet; onResume applies it once the fragments and presenter exist.
        pendingIntent = getIntent();
    }

    @Override
    protected void onDestroy() {
        currentChatId = null;

        // Releases what ChatCache.init set up in onCreate.
        ChatCache.release();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the launching intent; only
        // pendingIntent carries the new one.
        pendingIntent = intent;
    }

    @Override
    protected void onPause() {
        // Cleared when leaving the foreground; onResume sets it again if a conversation is still
        // visible.
        currentChatId = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (chatFragment != null)
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingIntent != null) {
            // An intent without conversation extras leaves the list on screen, so the list screen
            // is tracked instead.
            if (!handleIntent(pendingIntent)) {
                AppApplication.trackScreen("Chats");
            }
            pendingIntent = null;
        }

        // The null checks cover an onCreate that returned early through exitRequested.
        if (chatPresenter != null && chatPresenter.getCurrentChat() != null && chatFragment != null && chatFragment.isVisible()) {
            currentChatId = chatPresenter.getCurrentChat().getId();
        }
    }

    @Override
    protected void onStop() {
        currentChatId = null;
        super.onStop();
    }

    @Override
    public void onCommentUpdated(int event, int chatId, IntegerList userIds) {

    }

    @Override
    public void onError(String recipient) {

    }

    @Override
    public void onLoaded(ArrayList<Contact> conversations) {
        // Only the first entry is examined; the URL is stored only when that entry is the session
        // user and has an image.
        if (!conversations.isEmpty() && conversations.get(0).getId() == UserSession.getUserId() && conversations.get(0).getImage() != null) {
            UserSession.setAvatarUrl(conversations.get(0).getImage().getFullUrl());
        }
    }

    @Override
    public void onFollowChanged(String id, boolean isFollowed, int points) {

    }

    @Override
    public void onPointsUpdated(Points newPointsAdded, int pointsMessageId) {

    }

    @Override
    public void updateComments(int status_id, int comments) {

    }

    @Override
    public void onLikeChanged(int userId, boolean isOnline) {

    }

    public void showChatList() {
        // Passing a null name makes updateToolbar restore the list title and hide the contact
        // image and last-connection line.
        updateToolbar(null, null, -1);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chatListFragment);
        fragmentTransaction.commitAllowingStateLoss();
        AppApplication.trackScreen("Chats");
        currentChatId = null;
    }

    public void showNewChat() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, newConversationFragment);
        fragmentTransaction.commitAllowingStateLoss();
        AppApplication.trackScreen("New Chat");
    }

    public void showLastConnectionToday() {
        // Sets the text only; the line's visibility is left as it is.
        TextView textView = findViewById(R.id.toolbar_last_connection);
        textView.setText(getString(R.string.chat_last_connection, getString(R.string.generic_today)));
    }

    /**
     * A null name selects the list layout and ignores the other arguments. A negative day count
     * hides the last-connection line. For example, 0 uses the today text, 1 uses day_ago, and 5
     * formats chat_last_connection2 with 5 inside chat_last_connection.
     */
    public void updateToolbar(String name, ImageInfo image, int daysLastConnection) {
        if (name == null) {
            ((TextView) findViewById(R.id.toolbar_text)).setText(getString(R.string.chat_title));
            findViewById(R.id.toolbar_image).setVisibility(View.GONE);
            findViewById(R.id.toolbar_last_connection).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) findViewById(R.id.toolbar_text).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        } else {
            ((TextView) findViewById(R.id.toolbar_text)).setText(name);
            findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);

            // Each call installs a new listener that replaces the previous one.
            findViewById(R.id.toolbar_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chatFragment.openProfile();
                }
            });

            ImageLoader.loadActivityImage(image, this, findViewById(R.id.toolbar_image));

            if (daysLastConnection >= 0) {
                String textValue;
                switch (daysLastConnection) {
                    case 0:
                        textValue = getString(R.string.chat_last_connection, getString(R.string.generic_today));
                        break;
                    case 1:
                        textValue = getString(R.string.chat_last_connection, getString(R.string.day_ago));
                        break;
                    default:
                        textValue = getString(R.string.chat_last_connection, getString(R.string.chat_last_connection2, daysLastConnection));
                }
                // addRule with 0 removes vertical centering of the title while the last-connection
                // line is shown; -1 (RelativeLayout.TRUE) restores it when the line is hidden.
                findViewById(R.id.toolbar_last_connection).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.toolbar_last_connection)).setText(textValue);
                ((RelativeLayout.LayoutParams) findViewById(R.id.toolbar_text).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
            } else {
                findViewById(R.id.toolbar_last_connection).setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) findViewById(R.id.toolbar_text).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
            }
        }
    }
}
