/*
 * Drives MainActivity under Robolectric against the AppServer rule's server, which records each
 * request per project and action and answers events with the values set by setFeedback. Each test
 * launches the activity and sends the store's install referrer with storeReferrer. It then acts
 * through buttons, dialogs or WebViewClient calls and asserts on the events the server received
 * and on the activity's prefs. Event posts and the referrer wait run off the main thread, so
 * checks go through waitFor, which idles the main looper between short real sleeps until a
 * condition holds.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valsarex.onlinegamewithbillingml.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AppServer;

/** J15 tracking events and the server's feedback, J16 language and version dialogs, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * The game pages' base URL; the start URL and the About link are checked against this host and
     * port.
     */
    private static final String GAME = "http://127.0.0.1:18080/game/";
    @Rule
    public final AppServer server = new AppServer();
    /**
     * Every controller launched is kept here so that stop() closes each one after the test.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBroadcastBus() {
        // a fresh local broadcast bus: activities of earlier tests must not answer this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop() {
        for (ActivityController<MainActivity> c : launched) c.close();
    }

    @Test
    public void eventsReachTheEventServerAndItsFeedbackIsApplied() throws Exception {
        // notify_action_check is not one of EventTracker's reply keys, so it reaches the activity
        // only if the reply's "feedback" value names it; the activity is expected to store it in
        // the "feedback" pref as JSON.
        server.setFeedback("events", "process", "reset");
        server.setFeedback("events", "referrer_channel", "555");
        server.setFeedback("events", "rate_requests_limit", "2");
        server.setFeedback("events", "notify_action_check", "3");
        MainActivity a = launch();
        storeReferrer("12345");
        a.findViewById(R.id.buttonMainMenuPlay).performClick(); // first run: the install is registered
        // The install event is sent with the stored channel 12345; the wait ends when the reply's
        // 555 replaces it in prefs, so the next event carries 555.
        waitFor(() -> "555".equals(a.prefs.getString("referrer_channel", "")));
        Map<String, String> install = event("install");
        assertEquals("android", install.get("platform"));
        assertEquals("EN", install.get("lang"));
        assertEquals("12345", install.get("referrer_channel"));
        assertEquals(a.prefs.getString("GUID", ""), install.get("guid"));
        assertEquals(2, a.prefs.getInt("rate_requests_limit", 0));
        assertEquals("3", new JSONObject(a.prefs.getString("feedback", "")).getString("notify_action_check"));

        // a game page finished for a logged-in player: the day's visit, with the reset channel
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "uid=42");
        // Calls the installed WebViewClient directly, the way a real page load would, with the uid
        // cookie already set on the server's host.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, GAME);
        waitFor(() -> find("visit") != null);
        assertEquals("42", event("visit").get("uid"));
        assertEquals("555", event("visit").get("referrer_channel"));
    }

    @Test
    public void googleReferrerWinsOverAdjustAttribution() throws Exception {
        MainActivity a = launch();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "ads";
        attribution.campaign = "321";
        // Fires the attribution listener the activity registered before any store referrer has
        // arrived.
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        waitFor(() -> find("adjust") != null);
        assertTrue(event("adjust").get("adjust").contains("campaign=321"));
        assertEquals("", a.prefs.getString("referrer_channel", "")); // waits for the Google candidate

        storeReferrer("12345");
        // Once the broadcast arrives, the Google referrer's campaign becomes the channel, even
        // though the Adjust attribution came first.
        assertEquals("12345", a.prefs.getString("referrer_channel", ""));
        assertEquals("google", a.prefs.getString("referrer_method", ""));
    }

    @Test
    @Config(qualifiers = "uk")
    public void systemLanguageAliasPicksTheLanguageAndTheDialogSwitchesIt() throws Exception {
        ActivityController<MainActivity> c = launchController();
        MainActivity a = c.get();
        storeReferrer("12345");
        assertEquals("ru", a.prefs.getString("lang", "")); // uk is an alias of the in-app ru
        assertEquals("ru", a.getResources().getConfiguration().locale.getLanguage());
        a.prefs.edit().putString("game_session_lang_en", "s3en").commit(); // an earlier English game

        // Opening preferences starts the settings activity; Robolectric runs no real activity, so
        // the next line feeds its result 200 back by hand.
        a.findViewById(R.id.buttonMainMenuPreferences).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 200, null); // Settings: Language
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // English
        click(AlertDialog.BUTTON_POSITIVE);
        MainActivity b = c.get(); // recreated
        assertEquals("en", b.prefs.getString("lang", ""));
        assertEquals("en", b.getResources().getConfiguration().locale.getLanguage());
        b.findViewById(R.id.buttonMainMenuPlay).performClick();
        // The English session s3en, saved before the switch, is reused in the recreated activity's
        // start URL.
        assertTrue(shadowOf(b.webView).getLastLoadedUrl().startsWith(GAME + "start?session=s3en"));
    }

    @Test
    @Config(qualifiers = "de")
    public void externalLanguageVersionIsOffered() throws Exception {
        MainActivity a = launch();
        storeReferrer("12345");
        assertEquals("en", a.prefs.getString("lang", "")); // de is served by another app: the default
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game in Deutsch is a separate app. Open it?", shadowOf(offer).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Uri market = shadowOf(a).getNextStartedActivity().getData();
        // The offer opens the store page of the de package and passes the referrer on.
        assertTrue(market.toString().startsWith("market://details?id=net.valsarex.onlinegame.de&"));
        // The referrer parameter is itself a query string; prefixing "?" lets Uri.parse read its
        // utm_campaign, which must be the 12345 the install came with.
        assertEquals("12345", Uri.parse("?" + market.getQueryParameter("referrer")).getQueryParameter("utm_campaign"));
    }

    @Test
    public void newVersionFromTheServerIsShownAndAlertedInApkBuilds() throws Exception {
        server.setFeedback("events", "new_version_code", "5");
        server.setFeedback("events", "new_version_name", "2.0");
        MainActivity a = launch();
        // Set after launch() has run onCreate, since onCreate reads the resource into this flag
        // and would overwrite it.
        apkBuild(a);
        storeReferrer("12345");
        a.findViewById(R.id.buttonMainMenuPlay).performClick();
        // The reply's version code 5 and name 2.0 are stored, and the alert flag is set.
        waitFor(() -> a.prefs.getBoolean("new_version_alert", false));
        assertEquals(5, a.prefs.getInt("new_version_code", 0));
        assertEquals("New version \u27a4 2.0", ((TextView) a.findViewById(R.id.newVersionButton)).getText().toString());
        assertEquals("Version: 1.0 \u27a4 2.0", ((TextView) a.findViewById(R.id.newVersionText)).getText().toString());

        // the next start of the APK build alerts it; Update opens the site and ends the alert
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        launched.add(next);
        // Set between create and start: after onCreate has read server_apk, and before the resumed
        // activity shows the alert.
        apkBuild(next.get());
        next.start().postCreate(null).resume().visible();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.0 of the game is available. Update now?", shadowOf(alert).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(next.get()).getNextStartedActivity().getData().toString().startsWith("http://127.0.0.1:18080/about?"));
        // Read through the first activity's prefs; the test expects the second activity's write to
        // show there.
        assertFalse(a.prefs.getBoolean("new_version_alert", true));
    }

    private ActivityController<MainActivity> launchController() {
        // setup() runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(c);
        return c;
    }

    private MainActivity launch() {
        return launchController().get();
    }

    /** An APK build is one whose server_apk resource is "1"; onCreate reads it into this flag. */
    private static void apkBuild(MainActivity a) {
        ReflectionHelpers.setField(a, "serverApkMode", true);
    }

    /** The store's install referrer with that campaign; the start's referrer wait ends with it. */
    private void storeReferrer(String campaign) {
        // setPackage limits delivery to the app itself. The extra decodes to
        // utm_source=partner&utm_medium=cpc&utm_campaign=<campaign>, for example
        // utm_campaign=12345.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_campaign%3D" + campaign));
        // This is the file name getDefaultSharedPreferences uses, <package>_preferences; the wait
        // below needs both referrer values to be set.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        waitFor(() -> !prefs.getString("referrer_channel", "").isEmpty() && !prefs.getString("referrer_method", "").isEmpty());
        idle();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Map<String, String> find(String type) {
        // Returns the first event of that type that the "events" project received, or null if none
        // has arrived yet.
        for (Map<String, String> e : server.received("events", "event")) if (type.equals(e.get("type"))) return e;
        return null;
    }

    private Map<String, String> event(String type) {
        waitFor(() -> find(type) != null);
        return find(type);
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Runs the main looper while the app's threads (referrer wait, event posts) do their part. */
    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of 600 ms looper time plus a 50 ms real sleep: about 10 s of real
        // waiting before the test fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
