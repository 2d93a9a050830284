package net.norderio.androidapps.presenter;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import net.norderio.androidapps.data.ChatCache;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.chat.ChatUsersTask;
import net.norderio.androidapps.data.net.chat.ChatsFetchTask;
import net.norderio.androidapps.data.net.chat.DeleteChatTask;
import net.norderio.androidapps.data.net.chat.GetMessagesTask;
import net.norderio.androidapps.data.net.chat.LoadConversationTask;
import net.norderio.androidapps.data.net.chat.OpenedMessageTask;
import net.norderio.androidapps.data.net.chat.SendMessageTask;
import net.norderio.androidapps.data.net.user.BlockUserTask;
import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.Contact;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.fragments.ChatFragment;
import net.norderio.androidapps.ui.fragments.ChatListFragment;
import net.norderio.androidapps.util.ChatNotifications;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the interaction between a chat fragment and the data layer
 */
public class ChatPresenter implements LoadConversationTask.ConversationListener, BlockUserTask.BlockUserListener,
        SendMessageTask.Listener, DeleteChatTask.Listener {
    private final ChatActivity activity; //Activity the fragment is associated to
    private final ChatFragment messageView; //Messages fragment
    private final ChatListFragment chatListView; //Chats list fragment
    private final SimpleArrayMap<String, Conversation> chats; //Current user conversations
    private Conversation currentChat; //Conversation that is being shown
    /**
     * A chat requested before it is in the chat map; it is opened once the next loadChats result
     * arrives, then cleared.
     */
    private String pendingChatId;

    //Whether the listener for messages from this conversation is currently active
    private boolean subscribed = false;

    /**
     * Constructor.
     *
     * @param activity    Activity the fragment is associated to
     * @param chatListView Fragment that show the chats
     * @param messageView Fragment that show a conversation's messages
     */
    public ChatPresenter(ChatActivity activity, ChatListFragment chatListView, ChatFragment messageView) {
        this.activity = activity;
        this.messageView = messageView;
        this.chatListView = chatListView;

        chatListView.setPresenter(this);
        messageView.setPresenter(this);
        chats = new SimpleArrayMap<>();
    }

    /**
     * Registers a callback through the data layer to receive new messages of the current conversation.
     */
    private void subscribeToMessages() {
        // The old listener is dropped first so repeated calls do not stack "new message" handlers;
        // history is loaded before live messages arrive.
        trackNewMessage();
        loadMessages();
        ChatCache.subscribe("new message", new ChatCache.EventListener() {
            @Override
            public void onEvent(JSONObject data) {
                final ChatMessage message = ChatMessage.fromJson(data, currentChat);
                if (message != null) {
                    // The listener is not assumed to run on the main thread, so view updates are
                    // posted to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.addMessage(message);
                            if (!message.isOwn()) {
                                // Incoming messages are marked read at once because the
                                // conversation is open.
                                new OpenedMessageTask(currentChat.getId()).execute();
                                // Timestamps are in milliseconds; a message under 10 seconds
                                // old shows the contact as connected today.
                                if (DateTime.now().getMillis() - message.getTimestamp() < 10000) {
                                    activity.showLastConnectionToday();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Load the conversation with the given id.
     *
     * @param chatId Identifier of a chat
     */
    public void openChat(String chatId) {
        messageView.setLoading(true);
        // Cleared so resumeSubscription does nothing until onUsersLoaded accepts the new chat.
        subscribed = false;
        currentChat = chats.get(chatId);
        // An id not yet in the map is kept for later; the loading state stays on until the chat
        // list arrives.
        if (currentChat == null) {
            pendingChatId = chatId;
        } else {
            ChatUsersTask task = new ChatUsersTask(chatId, new ChatUsersTask.Listener() {
                @Override
                public void onLoaded(String convId, String last) {
                    // Only the second lookup value is passed on; the chat was already taken from
                    // the map.
                    new LoadConversationTask(ChatPresenter.this, last).execute();
                }

                @Override
                public void onError(String message) {
                    activity.showDialog(message, true);
                }
            });
            task.execute();
        }
    }

    /**
     * Delete a chat.
     *
     * @param chatId Identifier of a chat
     */
    public void deleteChat(String chatId) {
        new DeleteChatTask(this, chatId).execute();
    }

    /**
     * Get the user's chats.
     */
    public void loadChats() {
        ChatsFetchTask task = new ChatsFetchTask(false, new ChatsFetchTask.ChatsListener() {
            @Override
            public void onChatsLoaded(SimpleArrayMap<String, Conversation> chatList) {
                // The map is refilled in place because the same instance is handed to the list
                // view.
                chats.clear();
                chats.putAll(chatList);
                chatListView.showChats(chats);
                boolean unread = false;
                // Notifications are cleared only when no chat has unread messages.
                for(int i=0; i<chatList.size(); i++) {
                    if(chatList.valueAt(i).getUnreadCount() > 0) {
                        unread = true;
                    }
                }
                if(!unread) {
                    ChatNotifications.clearAll();
                }
                // The pending chat is opened a single time and then forgotten.
                if (pendingChatId != null) {
                    activity.openConversationById(pendingChatId);
                    pendingChatId = null;
                }
            }

            @Override
            public void onError(String errorMessage) {
                activity.showDialog(errorMessage, true);
            }
        });
        task.execute();
    }

    public Conversation getCurrentChat() {
        return currentChat;
    }

    /**
     * Stops the listener for "new chat" events so that it is not called.
     */
    public void trackNewChat() {
        // Only unsubscribes; createChat calls it so the previous handler is dropped before a new
        // one is added.
        ChatCache.unsubscribe("new chat");
    }

    /**
     * Stops the listener for "new message" events so that it is not called.
     */
    public void trackNewMessage() {
        ChatCache.unsubscribe("new message");
    }

    /**
     * Restores the listener for new messages.
     */
    public void resumeSubscription() {
        // Resubscribes only after onUsersLoaded accepted the chat and the chat has an id.
        if (subscribed && currentChat != null && currentChat.getId() != null) {
            subscribeToMessages();
        }
    }

    /**
     * Update the chat list when a chat is removed.
     *
     * @param id Chat identifier
     */
    @Override
    public void onDeleted(String id) {
        chats.remove(id);
        // The open chat is dropped and its notifications are marked read.
        currentChat = null;
        ChatNotifications.markRead(id);
        // With messages on screen the activity returns to the list; otherwise the list is redrawn
        // without the removed chat.
        if (messageView.isVisible()) {
            activity.showChatList();
        } else {
            chatListView.showChats(chats);
        }
    }

    /**
     * Get previous chat messages.
     */
    private void loadMessages() {
        GetMessagesTask task = new GetMessagesTask(currentChat, new GetMessagesTask.Listener() {
            @Override
            public void onLoaded(ArrayList<ChatMessage> messages) {
                // The chat may have been removed while loading; then the messages are discarded.
                if (currentChat != null) {
                    currentChat.clearUnreadCount();
                    messageView.showMessages(messages);
                }
            }

            @Override
            public void onError(String errorMessage) {
                activity.showDialog(errorMessage, true);
            }
        });
        task.execute();
    }

    /**
     * Send a message to the conversation. If the chat has a single contact, the current
     * user's nick and avatar are sent; otherwise the chat name and image are used.
     *
     * @param text The message to be sent
     */
    public void sendMessage(String text) {
        if (currentChat == null) {
            return;
        }
        //Get the chat image url
        String chatImageUrl = null;
        if (currentChat.getImage() != null) {
            chatImageUrl = currentChat.getImage().getBaseUrl();
        }

        //Send the message through the data layer
        if (currentChat.getParticipants().size() == 1) {
            new SendMessageTask(currentChat.getId(), text, UserSession.getNickname(),
                    currentChat.getName(), UserSession.getAvatarUrl(), chatImageUrl, this).execute();
        } else {
            new SendMessageTask(currentChat.getId(), text, currentChat.getName(),
                    currentChat.getName(), chatImageUrl, chatImageUrl, this).execute();
        }

    }

    /**
     * Starts the conversation with the given user id.
     * @param userId Id of the user
     */
    public void openChatById(int userId) {
        messageView.setLoading(true);
        subscribed = false;
        ChatUsersTask task = new ChatUsersTask(userId, new ChatUsersTask.Listener() {
            @Override
            public void onLoaded(String convId, String last) {
                // A conversation not yet in the map gets a new instance so later steps have its
                // id.
                currentChat = chats.get(convId);
                if (currentChat == null) {
                    currentChat = new Conversation(convId);
                }
                activity.setCurrentConversation(convId);
                new LoadConversationTask(ChatPresenter.this, last).execute();
            }

            @Override
            public void onError(String message) {
                activity.showDialog(message, true);
            }
        });
        task.execute();
    }

    /**
     * Listen for new chats and add them to the chat list.
     */
    public void createChat() {
        trackNewChat();
        ChatCache.subscribe("new chat", new ChatCache.EventListener() {
            @Override
            public void onEvent(JSONObject data) {
                try {
                    final Conversation conv = Conversation.fromJson(data);
                    // The map change and the redraw are both posted to the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chats.put(conv.getId(), conv);
                            chatListView.showChats(chats);
                        }
                    });
                } catch (JSONException ex) {
                    // A malformed event is skipped after printing the stack trace.
                    ex.printStackTrace();
                }
            }
        });
    }

    public void onUserError(String errorMessage) {
        activity.showErrorText(errorMessage);
    }

    /**
     * Run the block task for the given chat.
     *
     * @param chatId Identifier of a chat
     */
    public void checkUser(String chatId) {
        BlockUserTask task = new BlockUserTask(this, chatId);
        task.execute();
    }

    public void onMessageError(String message) {
        messageView.setActivityTitle(message);
    }

    public void onPostError(String message) {
        messageView.setActivityTitle(message);
    }

    public void sendSharedItem(ImageInfo info) {
        sendMessage(ChatMessage.formatImage(info));
    }

    @Override
    public void onLoaded(ArrayList<Contact> users) {
        // Loading ends even when the chat has gone, so the spinner never stays on.
        messageView.setLoading(false);
        if (currentChat == null) {
            return;
        }
        // The received contacts replace the previous ones.
        currentChat.getParticipants().clear();
        currentChat.getParticipants().addAll(users);
        // A single blocked contact shows the blocked state and leaves the subscription off.
        if (users.size() == 1 && users.get(0).isBlocked()) {
            subscribed = false;
            messageView.showBlockedContact(users.get(0));
        } else {
            activity.updateToolbar(currentChat.getName(), currentChat.getImage(),
                    (users.size() == 1 ? users.get(0).getDaysSinceLastConnection() : -1));
            subscribed = true;
            // A chat without an id is marked subscribed but gets no listener.
            if(currentChat.getId() != null) {
                subscribeToMessages();
            }
            ChatNotifications.markRead(currentChat.getId());
            ChatNotifications.cancelNotification(activity, currentChat.getId());
            if (users.size() == 1) {
                messageView.updateInputState(users.get(0).isBlockedChat(), users.get(0).getNick());
            } else {
                messageView.updateInputState(false, null);
            }
        }
    }

    @Override
    public void onSuccess(boolean retry) {
        if (retry) {
            messageView.showRetry();
        } else {
            // Without retry the current chat is reopened from the map.
            openChat(currentChat.getId());
        }
    }

    @Override
    public void onError(String message) {
        activity.showErrorText(message);
    }
}
