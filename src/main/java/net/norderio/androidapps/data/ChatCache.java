/*
 * Keeps one shared Socket.IO client for chat. init builds it once with forced-new and
 * auto-reconnect options, makes it log in with the session token on every connect, and connects it
 * if needed. subscribe, emit and unsubscribe act on that same static socket and do nothing while
 * it is null, so init must run first. release disconnects it and clears it, so the next init
 * builds a fresh client.
 */
package net.norderio.androidapps.data;

import com.melvero.recetasdecocina.R;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;

import net.norderio.androidapps.AppApplication;

import org.json.JSONObject;

public class ChatCache {

    /**
     * Shared by every static method; null before init and after release.
     */
    private static Socket socket;

    public static void release() {
        // Read into a local so the null check and the disconnect use the same reference.
        final Socket s = socket;
        if (s != null) {
            s.disconnect();
        }
        socket = null;
    }

    public static void init() {
        if (socket == null) {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            // The port comes from an integer resource appended to the host.
            socket = IO.socket(URI.create("https://chat.api.example:" + AppApplication.getContext().getResources().getInteger(R.integer.chat_port)), opts);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The connect event fires again after each automatic reconnection, so the
                    // login with the current token is re-sent each time; nothing is sent while no
                    // token is stored.
                    if (socket != null && UserSession.isLoggedIn()) {
                        socket.emit("login", UserSession.getToken());
                    }
                }
            });
        }

        if (!socket.connected()) {
            socket.connect();
        }
    }

    /**
     * Registers nothing when no socket exists or no user is logged in. The handler takes the first
     * argument as a JSONObject for the listener, and repeated calls for one event add repeated
     * handlers.
     */
    public static void subscribe(final String event, final EventListener listener) {
        if (socket != null && UserSession.isLoggedIn()) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final JSONObject message = (JSONObject) args[0];
                    listener.onEvent(message);
                }
            });
        }
    }

    public static void emit(String event) {
        final Socket s = socket;
        if (s != null) {
            s.emit(event);
        }
    }

    /**
     * Removes every handler for the event, including those added by subscribe.
     */
    public static void unsubscribe(String event) {
        final Socket s = socket;
        if (s != null) {
            s.off(event);
        }
    }

    public interface EventListener {

        void onEvent(JSONObject message);
    }
}
