package net.norderio.androidapps.chat;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.data.ChatCache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChatServer;

/**
 * The chat tests: the chat stand-in runs at the app's chat host and port beside the API stand-in,
 * on its store, and starts each test from the seed's chats.
 */
public abstract class ChatTestBase extends AppTest {
    protected static ChatServer chat;
    private static Object chatStore;
    protected Application app;

    @Before
    public void startChat() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (chat == null || chatStore != server.store()) {
            chat = ChatServer.start(server.store(), app.getResources().getInteger(R.integer.chat_port));
            chatStore = server.store();
            whenAnotherSandboxStarts(chat::stop);
        }
        chat.reset();
    }

    /** The app's socket is static: each test ends it, as a closed chat screen does. */
    @After
    public void closeSocket() {
        ChatCache.release();
    }

    /** The row at a position, laid out as on screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** How many messages the open conversation shows (-1 while none is open). */
    protected static int messages(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_msgs);
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
