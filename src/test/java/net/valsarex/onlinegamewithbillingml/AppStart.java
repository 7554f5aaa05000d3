/*
 * Launches MainActivity under Robolectric with native graphics against the local AppServer on port
 * 18080, and lets the start's timers and threads run. It then prints the application and activity
 * classes, the screen state, the visible views with IDs or text, the server's registration,
 * install, update and event counts, and the WebView's last URL. Finally it draws the window into a
 * PNG file. It makes no assertions, so it fails only if the start throws.
 */
package net.valsarex.onlinegamewithbillingml;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AppServer;

/**
 * The app's start with Robolectric as its host: the stand-in server on 127.0.0.1:18080, the
 * application from the manifest, MainActivity launched; prints what the screen shows and writes
 * a PNG of the window. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server is started by hand here rather than through a rule, so the finally block has
        // to stop it.
        AppServer server = new AppServer();
        server.start();
        // try-with-resources closes the controller, which tears the activity down before the
        // server stops.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // the start's own timers: the referrer wait (a thread, up to 10 s), then the start page
            // and the registration it posts
            for (int i = 0; i < 150 && (server.registrations(activity.getPackageName(), "1") == 0 || i < 20); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("application: " + activity.getApplication().getClass().getName());
            System.out.println("activity: " + activity.getClass().getName() + " " + controller.get().getLifecycle().getCurrentState()
                    + ", screen state " + ReflectionHelpers.getField(activity, "activityState") + " (1 menu, 2 about, 3 browser)");
            View root = activity.getWindow().getDecorView();
            print(root, "");
            System.out.println("server: registrations of this version " + server.registrations(activity.getPackageName(), "1")
                    + ", install " + server.received("apps", "install").size() + ", update " + server.received("apps", "update").size()
                    + ", events " + server.received("events", "event").size());
            System.out.println("webview last url: " + (activity.webView == null ? "(no webview)"
                    : shadowOf(activity.webView).getLastLoadedUrl()));

            // Needs NATIVE graphics mode; the bitmap has the decor view's size after layout.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The folder can be set with -Dscreenshot.dir and defaults to target/screenshots.
            File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), "main_activity.png");
            // Creates the folder if it is missing; FileOutputStream would fail on a missing
            // parent.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } finally {
            server.stop();
        }
    }

    /** The visible panels (views with an id) and the texts they show. */
    private static void print(View view, String indent) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) return;
        // The ID's entry name from the resources, or null for a view without an ID.
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Only views with an ID or text are printed, and only these indent their children, so
        // unnamed containers add no depth.
        if (name != null || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (name == null ? "" : " #" + name)
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
