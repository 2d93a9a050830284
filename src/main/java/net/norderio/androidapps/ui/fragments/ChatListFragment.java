package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.ConversationsAdapter;
import net.norderio.androidapps.presenter.ChatPresenter;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;

/**
 * List of conversations. setController must run first, because the lifecycle overrides call the
 * presenter unchecked.
 */
public class ChatListFragment extends BaseFragment {

    private ChatPresenter controller;
    private ConversationsAdapter adapter;

    @Override
    public void c0() {
        super.c0();
        // Chats are loaded before createChat is called.
        controller.loadChats();
        controller.createChat();
    }

    @Override
    public void d0() {
        controller.trackNewChat();
        super.d0();
    }

    public void openConversation(String id) {
        if(j() != null) {
            ((ChatActivity) j()).openConversationById(id);
        }
    }

    /**
     * Not cancelable, so only OK or Cancel close it. OK passes the id captured here to
     * loadChatDetails.
     */
    public void confirmDelete(final String id) {
        if(j() != null && !j().isFinishing()) {
            androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(j());
            builder.b(R.string.chat_delete_explanation);
            builder.a(false);

            builder.b(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.loadChatDetails(id);
                    dialog.dismiss();
                }
            });

            builder.a(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.c();
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        f(false);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);

        adapter = new ConversationsAdapter(this);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list_conversations);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.a(new ItemDividerDecoration(q()));

        rootView.findViewById(R.id.new_conversation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(j() != null) {
                    ((ChatActivity) j()).showNewChat();
                }
            }
        });

        return rootView;
    }

    public void setController(ChatPresenter controller) {
        this.controller = controller;
    }

    /**
     * Ignored until the view exists, since the adapter is built there. Hides the loading indicator
     * and shows the empty notice when the map has no entries.
     */
    public void setConversations(a.e.g<String, Conversation> conversations) {
        if(adapter != null) {
            adapter.setConversations(conversations);
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            rootView.findViewById(R.id.no_conversations).setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
