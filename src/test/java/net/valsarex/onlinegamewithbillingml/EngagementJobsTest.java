/*
 * Checks from MainActivity how the game page reaches the rating panel, the JS bridge, the
 * trackers, the install referrer, deep links and the retry of a failed registration. playing()
 * stores a returning player in the default preferences, launches the activity, presses Play and
 * finishes a page; the tests then drive the JS interface or the WebView client. The main looper is
 * advanced with simulated time, and waitFor also lets real threads run, until the local AppServer
 * or the preferences show the expected result.
 */
package net.valsarex.onlinegamewithbillingml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.valsarex.onlinegame.JsInterface;
import net.valsarex.onlinegame.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.AppServer;

/** J6 rate request, J7 JS bridge, J8 install referrer, J9 deep links and J1's registration retry, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {
    private static final String GAME = "http://127.0.0.1:18080/game/";
    /**
     * One day in seconds, because first_time and rate_requests_last are stored as epoch seconds.
     */
    private static final long DAY = 86400L;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    @Rule
    public final AppServer server = new AppServer();

    @Test
    public void jsRateShowsTheRequestAndThePositiveAnswerIsStoredAndReported() throws Exception {
        MainActivity a = playing(p -> {}, GAME);
        // The page asks for a rating with value 3; the panel appears on the looper after a delay.
        js(a).sendMessage("rate", "{\"rate\":\"3\"}");
        idle(5000);
        ViewGroup panel = a.findViewById(ViewIds.layoutRateRequest);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The panel's second child is the positive button.
        panel.getChildAt(1).performClick(); // "Rate now"
        idle(500);
        assertEquals(View.GONE, panel.getVisibility());
        // The positive answer opens the store page; only the part before the query is compared.
        assertEquals("market://details", shadowOf(a).getNextStartedActivity().getData().toString().split("\\?")[0]);
        assertEquals(1, prefs.getInt("rate_requests_count", 0));
        // After the positive answer, 5 is stored as the rating, not the 3 that was requested.
        assertEquals(5, prefs.getInt("rate_value", 0));
        // The log entry starts with the requested value in brackets, followed by the stored value
        // and "/".
        assertTrue(prefs.getString("rate_requests_log", "").startsWith("[3]5/"));
        // The positive answer is also reported to the server as a rate event.
        waitFor(() -> server.received("events", "event").stream()
                .anyMatch(e -> "rate".equals(e.get("type")) && "positive".equals(e.get("button"))));
    }

    @Test
    public void theTwentiethFinishedPageAsksForARating() {
        MainActivity a = playing(p -> {}, GAME); // page 1
        // Pages 2 to 19 follow page 1 from playing(), so 19 pages have finished here.
        for (int page = 2; page <= 19; page++) shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, GAME + page);
        idle(5000);
        View panel = a.findViewById(ViewIds.layoutRateRequest);
        assertEquals(View.GONE, panel.getVisibility());
        // The 20th finished page is the one that brings up the panel.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, GAME + 20);
        idle(5000);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void rateRequestKeepsItsPeriodsLimitLogAndIgnoreList() {
        long now = System.currentTimeMillis() / 1000;
        // A first run only three days ago is too recent.
        assertFalse(rateShown(p -> p.putLong("first_time", now - 3 * DAY), GAME));
        // A request three days ago is too recent.
        assertFalse(rateShown(p -> p.putLong("rate_requests_last", now - 3 * DAY), GAME));
        // The count has reached the limit.
        assertFalse(rateShown(p -> p.putInt("rate_requests_count", 3).putInt("rate_requests_limit", 3), GAME));
        // A log that already holds these entries blocks the request.
        assertFalse(rateShown(p -> p.putString("rate_requests_log", "[1]5/100;[4]0/200;"), GAME));
        // The payments page never shows the panel.
        assertFalse(rateShown(p -> {}, "http://127.0.0.1:18080/payments/"));
        // A request eight days ago, with 2 of 3 used and a single log entry, does show the panel.
        assertTrue(rateShown(p -> p.putLong("rate_requests_last", now - 8 * DAY).putInt("rate_requests_count", 2)
                .putInt("rate_requests_limit", 3).putString("rate_requests_log", "[1]5/100;"), GAME));
    }

    @Test
    public void jsUserAndRegisterEventsReachTheTrackersOfTheAppsSettings() {
        MainActivity a = playing(p -> {}, GAME);
        List<String> events = AppsFlyerLib.getInstance().loggedEvents;
        events.clear();
        Adjust.trackedEvents.clear();
        // Level 5 and then the lower level 4 for the same user.
        js(a).sendEvent("user", "{\"level\":\"5\",\"user\":\"77\"}");
        js(a).sendEvent("user", "{\"level\":\"4\",\"user\":\"77\"}");
        js(a).sendEvent("register", "{}");
        idle(0);
        // The highest level is kept, so 4 does not replace 5.
        assertEquals(5, prefs.getInt("last_level", 0));
        // Only one level event is logged, for the first call; the register event follows it.
        assertEquals(List.of("af_level_achieved", "af_complete_registration"), events);
        // The Adjust tokens follow the same order: the level-5 event, then registration.
        assertEquals(List.of("stand-in-level5", "stand-in-reg"),
                Adjust.trackedEvents.stream().map(e -> e.eventToken).collect(Collectors.toList()));
    }

    @Test
    public void installReferrerBroadcastIsResolvedAndStored() throws Exception {
        // The referrer arrives URL-encoded; after decoding, utm_campaign gives the channel 12345.
        assertEquals("12345", referrerAfterBroadcast("utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_campaign%3D12345"));
        // utm_source is stored as the referrer extra.
        assertEquals("partner", prefs.getString("referrer_extra", null));
        assertEquals("google", prefs.getString("referrer_method", null));
    }

    @Test
    public void invalidReferrerChannelFallsBackToTheDefault() throws Exception {
        // a channel is 1 to 6 digits without a leading zero
        assertEquals(RuntimeEnvironment.getApplication().getString(app.tracking.StringIds.defaultReferrerChannel),
                referrerAfterBroadcast("utm_source%3Dpartner%26utm_campaign%3D0123"));
        // The method shows that the default channel was used.
        assertEquals("default", prefs.getString("referrer_method", null));
        // Fifty simulated seconds let the install event be sent, and it carries the decoded
        // referrer.
        idle(50000); // the install event, 50 s after the start, shows the broadcast did arrive
        waitFor(() -> server.received("events", "event").stream().anyMatch(e -> "install".equals(e.get("type"))
                && "utm_source=partner&utm_campaign=0123".equals(e.get("referrer"))));
    }

    @Test
    public void deepLinksOpenTheirPages() {
        returningPlayer(p -> {});
        // A cold start from a deep link to the main page loads the game URL with the stored
        // channel as channelId.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("omgame://notification?page=main"))).setup();
        idle(1000);
        assertEquals(GAME + "?channelId=777", shadowOf(c.get().webView).getLastLoadedUrl());

        // A second deep link reaches the running activity through newIntent and opens the
        // more-games page with the channel.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("omgame://notification?page=moregames")));
        idle(1000);
        assertTrue(shadowOf(c.get().webView).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/moregames/?channel=777&"));
    }

    @Test
    public void registrationFailingInTransportIsRetried() throws Exception {
        // With the server stopped, the first registration fails at the connection.
        server.stop();
        returningPlayer(p -> {});
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // Real time for the request thread, which fails quickly on a refused connection.
        Thread.sleep(1000); // the request is refused at once
        idle(0);
        // Nothing is stored, so a registration is still outstanding.
        assertEquals("", prefs.getString("regapp", ""));

        server.start();
        // Two simulated minutes let the retry timer fire against the restarted server.
        idle(120000);
        waitFor(() -> server.registrations("net.valsarex.onlinegamewithbillingml", "1") == 1);
        // After a successful registration, "1.0-1" is stored.
        waitFor(() -> "1.0-1".equals(prefs.getString("regapp", "")));
    }

    /** A player who came before: referrer known, rules accepted, first run 30 days ago. */
    private void returningPlayer(Consumer<SharedPreferences.Editor> more) {
        // The defaults are written before more is applied, so a test's own values override them.
        SharedPreferences.Editor e = prefs.edit().clear().putString("referrer_channel", "777")
                .putBoolean("game_rules_accepted", true).putLong("first_time", System.currentTimeMillis() / 1000 - 30 * DAY);
        more.accept(e);
        e.commit();
    }

    /** Launched, Play pressed and the page finished loading. */
    private MainActivity playing(Consumer<SharedPreferences.Editor> more, String page) {
        returningPlayer(more);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(ViewIds.buttonMainMenuPlay).performClick();
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, page);
        idle(0);
        return a;
    }

    private boolean rateShown(Consumer<SharedPreferences.Editor> stored, String page) {
        // Asks for a rating with value 4 and then lets the panel's delay run.
        MainActivity a = playing(stored, page);
        js(a).sendMessage("rate", "{\"rate\":\"4\"}");
        idle(5000);
        return a.findViewById(ViewIds.layoutRateRequest).getVisibility() == View.VISIBLE;
    }

    /** First run (nothing stored): the app waits for the referrer; the store's broadcast arrives. */
    private String referrerAfterBroadcast(String referrer) throws Exception {
        // Empty preferences make this a first run, which waits for the referrer.
        prefs.edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A broadcast aimed at the app's package, as the store sends it, carrying the encoded
        // referrer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage("net.valsarex.onlinegamewithbillingml").putExtra("referrer", referrer));
        // The channel is stored only after the referrer has been handled.
        waitFor(() -> !prefs.getString("referrer_channel", "").isEmpty());
        return prefs.getString("referrer_channel", "");
    }

    private static JsInterface js(MainActivity a) {
        // The bridge object the app added to its WebView under the name "jsInterface".
        return (JsInterface) shadowOf(a.webView).getJavascriptInterface("jsInterface");
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The launch test's wait for the app's timers and threads, then the condition must hold. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Reuses the launch test's loop, which runs the app's timers and threads.
        MainActivityStartTest.runUntil(done);
        // A wait that ends without the condition fails here.
        assertTrue("timed out", done.getAsBoolean());
    }
}
