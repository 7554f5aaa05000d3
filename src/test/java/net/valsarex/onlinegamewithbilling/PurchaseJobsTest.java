/*
 * Drives the purchase flow from MainActivity to the purchase screen and back, using the local
 * AppServer and the test hooks of the billing client. playing() opens the game with session cookie
 * s1. purchaseScreen() follows the payment URL and the server's user check, then builds
 * ValsarexOnlineGamePurchaseActivity from the intent the game started. backTo() returns that
 * screen's result code and intent to the game activity, whose next page, event or log upload is
 * then checked. Background threads and the main looper are advanced together by waitFor and idle.
 */
package net.valsarex.onlinegamewithbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.valsarex.onlinegame.ViewIds;
import net.valsarex.onlinegamewithbillingml.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** J11-J14 from MainActivity: the payment URL, the server's user check, the purchase screen, the result. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * The game page on the local server; the payment URL and the order pages are built from it.
     */
    private static final String GAME = "http://127.0.0.1:18080/game/";
    /**
     * The app's default preferences, shared with MainActivity inside the same Robolectric
     * application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    @Rule
    public final AppServer server = new AppServer();

    @Before
    public void returningPlayer() {
        // Clearing first and then setting a known channel, accepted rules and a first run 30 days
        // ago makes every test start as a returning player, with no first-run referrer wait.
        prefs.edit().clear().putString("referrer_channel", "777").putBoolean("game_rules_accepted", true)
                .putLong("first_time", System.currentTimeMillis() / 1000 - 30 * 86400L).commit();
    }

    @After
    public void stop() {
        // The billing client keeps products, purchases and the next buy result in static state,
        // which must be cleared between tests.
        BillingClient.testReset();
    }

    @Test
    public void noProductsLeadToOtherPayments() {
        // User 42 on session s1, with the old flag set; the test expects no products to be
        // offered.
        server.addUser("s1", "42").old = true;
        MainActivity a = playing();
        Activity screen = purchaseScreen(a);
        finish(screen);
        // With no products, the screen finishes with 10004.
        assertEquals(10004, shadowOf(screen).getResultCode());
        backTo(a, screen);
        // That result makes the game open the other payments page.
        assertTrue(lastUrl(a).startsWith("http://127.0.0.1:18080/payments"));
    }

    @Test
    public void boughtProductIsNotifiedConsumedOpenedAndTracked() {
        server.addUser("s1", "42");
        server.setPrice("game", "gold_100", "0.99");
        // trackedEvents is a shared list; it is cleared so that the last entry can only come from
        // this purchase.
        Adjust.trackedEvents.clear();
        // The price is 990000 micros in USD, that is 0.99.
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "$0.99", 990000L, "USD");
        // The next purchase flow answers OK with a purchased state.
        BillingClient.testSetNextBuyResult(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        MainActivity a = playing();
        Activity screen = purchaseScreen(a);
        buyFirst(screen);
        finish(screen);

        // 10000 is the code after the purchase was notified to the server and consumed.
        assertEquals(10000, shadowOf(screen).getResultCode());
        // The server received the purchase JSON for gold_100.
        assertTrue(server.received("game", "purchase").get(0).get("purchase").contains("\"productId\":\"gold_100\""));
        // The purchase was consumed, so the billing client no longer holds it.
        assertTrue(BillingClient.testGetPurchases().isEmpty());
        // The order ID travels back in the "extra" bundle of the result intent and is used for the
        // page and the tracking checks.
        String orderId = shadowOf(screen).getResultIntent().getBundleExtra("extra").getString("order_id");
        backTo(a, screen);
        // The game opens the order page for that order, compared without its query.
        assertEquals(GAME + "order/" + orderId, lastUrl(a).split("\\?")[0]);
        waitFor(() -> server.received("events", "event").stream()
                .anyMatch(e -> "purchase".equals(e.get("type")) && orderId.equals(e.get("purchase_order_id"))));
        // The revenue event is the last one tracked, after any earlier events in the flow.
        AdjustEvent revenue = Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1);
        assertEquals("stand-in-purchase", revenue.eventToken);
        assertEquals(0.99, revenue.revenue, 0);
        assertEquals(orderId, revenue.orderId);
    }

    @Test
    public void supportRequestFromThePurchaseScreenOpensTheMailChooser() {
        server.addUser("s1", "42");
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "$0.99", 990000L, "USD");
        MainActivity a = playing();
        Activity screen = purchaseScreen(a);
        // The support button ends the screen with 10006 instead of a purchase.
        screen.findViewById(billing.purchase.R.id.support_button).performClick();
        finish(screen);
        assertEquals(10006, shadowOf(screen).getResultCode());
        backTo(a, screen);

        // After the result, the game shows a dialog; its positive button starts the mail request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(a.getString(app.billing.StringRes.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void refusedUserGetsNoPurchaseScreen() {
        // User ID "0" makes the server refuse the user check.
        server.addUser("s1", "0");
        MainActivity a = playing();
        pay(a);
        String refused = RuntimeEnvironment.getApplication().getString(app.billing.StringRes.purchase_start_error);
        // The refusal is shown only as a toast, which may appear after the background check has
        // finished.
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.received("game", "user").isEmpty());
        // The server was asked, but no activity was started for a result.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void pendingPurchaseIsShownAndNotConsumed() {
        server.addUser("s1", "42");
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "$0.99", 990000L, "USD");
        // The purchase comes back as pending rather than purchased.
        BillingClient.testSetNextBuyResult(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        Activity screen = purchaseScreen(playing());
        buyFirst(screen);
        idle(1000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog lists the pending product by its title, after "* ".
        assertTrue(shadowOf(dialog).getMessage().toString().contains("* 100 gold"));
        // The screen stays open while the purchase is pending.
        assertFalse(screen.isFinishing());
        assertTrue(server.received("game", "purchase").isEmpty());
        // A pending purchase is neither notified nor consumed, so the billing client still holds
        // it.
        assertEquals(1, BillingClient.testGetPurchases().size());
    }

    @Test
    public void purchaseLogIsSentAndKeptForRetryWhenOffline() {
        // The log flag on this user makes the screen put its log into the result.
        server.addUser("s1", "42").log = true;
        MainActivity a = playing();
        Activity screen = purchaseScreen(a);
        screen.onBackPressed(); // the user leaves the list: 10001, with the screen's log
        String log = shadowOf(screen).getResultIntent().getStringExtra("log");
        assertTrue(log.contains("Final result: 10001"));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network from here on, so the app cannot send the log when it handles the
        // result.
        shadowOf(cm).setActiveNetworkInfo(null);
        backTo(a, screen);
        // A result with another request code must not send the log or drop it.
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent()); // an unrelated result
        idle(1000);
        // Nothing was sent while offline.
        assertTrue(server.received("game", "log").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // A simulated minute gives the retry timer time to run once the network is back.
        idle(60000);
        waitFor(() -> !server.received("game", "log").isEmpty());
        // The text sent is exactly the log that came back in the result intent.
        assertEquals(log, server.received("game", "log").get(0).get("log"));
    }

    @Test
    public void currencyComesFromProductDetailsAndIsCachedFiveDays() {
        long now = System.currentTimeMillis() / 1000;
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "0,99 €", 990000L, "EUR");
        // A stored USD code from six days ago is older than the cache period, so it is replaced
        // from the product details.
        prefs.edit().putString("currecny_code", "USD").putLong("currecny_time", now - 6 * 86400L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "EUR".equals(prefs.getString("currecny_code", "")));

        // Four days old is still inside the five-day period, so the GBP product offered next must
        // not replace EUR.
        prefs.edit().putLong("currecny_time", now - 4 * 86400L).commit();
        BillingClient.testReset();
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "£0.99", 990000L, "GBP");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(2000);
        assertEquals("EUR", prefs.getString("currecny_code", ""));
    }

    /** Launched, Play pressed, the game page finished with the session cookie "s1". */
    private MainActivity playing() {
        // Same setup as the other tests: setup() runs create, start and resume, and Play opens the
        // WebView.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(ViewIds.buttonMainMenuPlay).performClick();
        // The session cookie that the server maps to user 42; that ID reaches the purchase
        // intent's "extra".
        CookieManager.getInstance().setCookie(GAME, "PHPSESSID=s1");
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, GAME);
        idle(0);
        return a;
    }

    /** The page goes to the payment URL. */
    private static void pay(MainActivity a) {
        // The app intercepts the buy URL inside shouldOverrideUrlLoading instead of loading it.
        shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, GAME + "buy");
    }

    /** The payment URL, the server's user check, and the purchase screen started with BGA's intent. */
    private Activity purchaseScreen(MainActivity a) {
        pay(a);
        // The purchase screen starts only after the server's user check, which runs in the
        // background.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // peek leaves the entry in place, so backTo can take it later with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
        // Request code 101 is what the game uses for the purchase screen.
        assertEquals(101, started.requestCode);
        assertEquals(ValsarexOnlineGamePurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        // The extra starts with the user ID from the check, followed by "##".
        assertTrue(started.intent.getStringExtra("extra").startsWith("42##"));
        // The screen is built from the exact intent the game started, so the test sees what the
        // game passed.
        return Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, started.intent).setup().get();
    }

    /** Waits for the product list and taps its first row. */
    private void buyFirst(Activity screen) {
        ListView list = screen.findViewById(billing.purchase.R.id.list);
        // The product list is filled asynchronously from the billing client.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // performItemClick needs a row view, so the adapter's first row is built just for the
        // click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private void finish(Activity screen) {
        waitFor(screen::isFinishing);
    }

    /** The purchase screen's result goes back to the game activity. */
    private void backTo(MainActivity a, Activity screen) {
        // Taking the started entry here ties the result to the request that launched the screen.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The screen's result code and intent are handed to the game's onActivityResult.
        shadowOf(a).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
    }

    private static String lastUrl(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /**
     * Runs the main looper's posted and delayed tasks for this much simulated time.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static void waitFor(BooleanSupplier done) {
        // Gives up after 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 100 ms of the looper and then sleeps 20 ms of real time, so
            // background threads can finish and post their results.
            idle(100);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
