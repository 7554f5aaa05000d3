package app.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import net.valsarex.onlinegamewithbillingml.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(18080);
        server.addProject("game", "");
        server.addProject("events", "");
        server.start();
    }

    @After
    public void stopServer() { server.stop(); }

    void run(int n) throws Exception { for (int i = 0; i < n; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(50); } }

    MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_campaign%3D12345"));
        run(20);
        return a;
    }

    @Test @Config(qualifiers = "uk")
    public void probeUk() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_campaign%3D12345"));
        run(20);
        a.prefs.edit().putString("game_session_lang_en", "SESSEN").putString("game_session_lang_ru", "SESSRU").commit();
        System.out.println("UK prefs " + a.prefs.getAll() + " locale " + a.getResources().getConfiguration().locale);
        a.mainMenuPreferencesClick(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 200, null);
        run(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("UK dialog " + shadowOf(d).getTitle() + " items " + java.util.Arrays.toString(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(0);
        run(1);
        AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("UK dialog2 " + shadowOf(d2).getTitle() + " / " + shadowOf(d2).getMessage());
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(4);
        MainActivity b = c.get();
        System.out.println("UK same=" + (a == b) + " prefs " + b.prefs.getAll() + " locale " + b.getResources().getConfiguration().locale + " sess " + ReflectionHelpers.getField(b, "gameSession"));
        b.mainMenuPlayClick(null);
        run(4);
        System.out.println("UK url " + shadowOf(b.webView).getLastLoadedUrl());
    }

    @Test
    public void probeApk() throws Exception {
        server.setFeedback("events", "new_version_code", "5");
        server.setFeedback("events", "new_version_name", "2.0");
        MainActivity a = launch();
        ReflectionHelpers.setField(a, "serverApkMode", true);
        a.mainMenuPlayClick(null);
        run(6);
        System.out.println("APK prefs " + a.prefs.getAll());
        a.mainMenuAboutClick(null); run(1);
        System.out.println("APK toast " + ShadowToast.getTextOfLatestToast());
        android.widget.Button b = a.findViewById(R.id.newVersionButton);
        android.widget.TextView t = a.findViewById(R.id.newVersionText);
        System.out.println("APK button " + b.getText() + " text " + t.getText() + " shown " + b.isShown());
        org.robolectric.android.controller.ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).create();
        ReflectionHelpers.setField(c2.get(), "serverApkMode", true);
        c2.start().postCreate(null).resume().visible();
        run(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("APK dialog " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("APK next " + shadowOf(c2.get()).getNextStartedActivity() + " prefs " + c2.get().prefs.getAll());
        System.out.println("EVENTS " + server.received("events", "event"));
    }

    @Test
    public void probeAdjust() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.adjust.sdk.AdjustAttribution at = new com.adjust.sdk.AdjustAttribution();
        at.network = "net"; at.campaign = "321"; at.creative = "cr";
        com.adjust.sdk.Adjust.config.onAttributionChangedListener.onAttributionChanged(at);
        run(1);
        System.out.println("ADJ after adjust " + a.prefs.getAll());
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_campaign%3D12345"));
        run(6);
        System.out.println("ADJ prefs " + a.prefs.getAll());
        System.out.println("EVENTS " + server.received("events", "event"));
    }
}
