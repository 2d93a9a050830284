package net.norderio.androidapps.data;

import com.melvero.recetasdecocina.R;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;

import net.norderio.androidapps.AppApplication;

import org.json.JSONObject;

public class ChatCache {

    private static Socket socket;

    /**
     * The field is read once into a local, so the null check and the call use the same socket.
     * Clearing it makes the next connect build a new socket.
     */
    public static void disconnect() {
        final Socket s = socket;
        if (s != null) {
            s.e();
        }
        socket = null;
    }

    /**
     * The socket and its connect handler are created once per socket instance. Later calls only
     * reconnect it, so the login handler is not added twice.
     */
    public static void connect() {
        if (socket == null) {
            io.socket.client.b_2.a_2 opts = new io.socket.client.b_2.a_2();
            opts.z = true;
            opts.t = true;
            socket = io.socket.client.b_2.a(URI.create("https://chat.api.example:" + AppApplication.getContext().getResources().getInteger(R.integer.chat_port)));
            socket.b(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Sends the stored token on every (re)connect while logged in, so the server
                    // session is restored after a drop.
                    if (socket != null && UserSession.isLoggedIn()) {
                        socket.a("login", UserSession.getToken());
                    }
                }
            });
        }

        if (!socket.d()) {
            socket.c();
        }
    }

    public static void subscribe(final String event, final MessageListener listener) {
        // When there is no socket or no logged-in user, the subscription is dropped silently and
        // must be made again later.
        if (socket != null && UserSession.isLoggedIn()) {
            socket.b(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The first argument must be a JSONObject or the cast throws on the socket's
                    // thread.
                    final JSONObject message = (JSONObject) args[0];
                    listener.onMessage(message);
                }
            });
        }
    }

    public static void emit(String event) {
        final Socket s = socket;
        if (s != null) {
            s.a(event);
        }
    }

    public interface MessageListener {

        void onMessage(JSONObject message);
    }
}
