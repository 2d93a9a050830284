/*
 * Shows the conversations map in a list and routes taps to ChatActivity, which opens a
 * conversation or starts a new one. Deletion is confirmed here and then handed to the presenter.
 * Each resume reloads chats and calls createChat. The presenter answers through showChats, which
 * swaps the adapter data, hides the spinner and shows the empty notice when there are no
 * conversations.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.ConversationsAdapter;
import net.norderio.androidapps.presenter.ChatPresenter;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;

/**
 * List of conversations. setPresenter must run first, because the lifecycle overrides call the
 * presenter unchecked.
 */
public class ChatListFragment extends BaseFragment {

    /**
     * Supplied through setPresenter; it is the same presenter type the chat screen uses.
     */
    private ChatPresenter controller;
    private ConversationsAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the list is reloaded each time, not only on
        // first display.
        controller.loadChats();
        controller.createChat();
    }

    @Override
    public void onPause() {
        controller.trackNewChat();
        super.onPause();
    }

    public void openConversation(String id) {
        // Opening is delegated to the host, which must be a ChatActivity for the cast to succeed.
        if(getActivity() != null) {
            ((ChatActivity) getActivity()).openConversationById(id);
        }
    }

    /**
     * Not cancelable, so only OK or Cancel close it. OK passes the id captured here to
     * deleteChat.
     */
    public void showConversationOptions(final String id) {
        if(getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.chat_delete_explanation);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.deleteChat(id);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This screen has no options menu, unlike the chat screen.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);

        adapter = new ConversationsAdapter(this);
        RecyclerView recyclerView = rootView.findViewById(R.id.list_conversations);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDividerDecoration(getContext()));

        rootView.findViewById(R.id.new_conversation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New chats are started by the host ChatActivity, and the click is ignored while
                // detached.
                if(getActivity() != null) {
                    ((ChatActivity) getActivity()).showNewChat();
                }
            }
        });

        return rootView;
    }

    public void setPresenter(ChatPresenter controller) {
        this.controller = controller;
    }

    public void showChats(SimpleArrayMap<String, Conversation> conversations) {
        // Skipped before onCreateView, since the adapter is created there. The spinner is hidden
        // even when the map is empty, and in that case the no-conversations view takes its place.
        if(adapter != null) {
            adapter.setConversations(conversations);
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            rootView.findViewById(R.id.no_conversations).setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
