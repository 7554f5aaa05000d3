package messaging;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the GCM client, whose service is shut down: registration always fails,
 * unregistering does nothing.
 */
public class MessagingClient {
    private static MessagingClient instance;

    public static synchronized MessagingClient getInstance(Context context) {
        if (instance == null) {
            instance = new MessagingClient();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("GCM service unavailable");
    }

    public void unregister() throws IOException {
    }
}
