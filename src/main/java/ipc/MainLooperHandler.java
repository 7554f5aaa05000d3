/*
 * Handler that only passes the given looper and optional callback through to Handler.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

    private final Looper mainLooper = Looper.getMainLooper();

    public MainLooperHandler(Looper looper) {
        super(looper);
    }

    public MainLooperHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
