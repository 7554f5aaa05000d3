/*
 * Starts the purchase screen directly, with the extras BillingGameActivity passes, against a
 * GameServer on a free port and the billing client's test hooks. A purchase that is already owned
 * is picked up at start, notified to the server, and then either consumed or left in place. The
 * test checks the result code and extras the screen finishes with. The server is stopped and the
 * billing state is reset after every test.
 */
package net.valsarex.onlinegamewithbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.billing.IconRes;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.GameServer;

/**
 * The purchase screen as BillingGameActivity starts it, against the billing and game server stand-ins:
 * an owned purchase restored and notified. (No products → 10004 is in PurchaseJobsTest, from MainActivity.)
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; open() reads it back for the notify URL.
        server = new GameServer(0);
        server.start();
    }

    @After
    public void reset() {
        server.stop();
        BillingClient.testReset();
    }

    /** The extras of BillingGameActivity.startPurchaseActivity(). */
    private ValsarexOnlineGamePurchaseActivity open() {
        // The "notify" bundle tells the screen where to report purchases and which project and
        // secret to sign with.
        Bundle notify = new Bundle();
        notify.putString("valsarex_url", "http://127.0.0.1:" + server.getPort() + "/");
        notify.putString("valsarex_project", "game");
        notify.putString("valsarex_secret", "");
        notify.putString("app_name", "net.valsarex.onlinegamewithbillingml");
        notify.putString("app_version", "1.0 (1)");
        notify.putString("app_info", "channel=;extra=;params=;url=");
        // Two item IDs separated by ";", and the "42##google##" extra that the screen returns with
        // its result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValsarexOnlineGamePurchaseActivity.class)
                .putExtra("title", "Purchase").putExtra("app_name", "Gamebox").putExtra("icon", IconRes.resId)
                .putExtra("items", "gold_100;gold_500").putExtra("key", "key").putExtra("extra", "42##google##")
                .putExtra("action_text", "").putExtra("action_notify", "").putExtra("action_url", "")
                .putExtra("action_last", "").putExtra("personal_text", "").putExtra("personal_url", "")
                .putExtra("test_enabled", true).putExtra("log_enabled", false).putExtra("other_disabled", "1")
                .putExtra("icons", "").putExtra("notify", notify).putExtra("debug", false).putExtra("guid", "g-1");
        ActivityController<ValsarexOnlineGamePurchaseActivity> c =
                Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, intent).setup();
        // setup() has already started the billing connection, which restores owned purchases.
        return c.get();
    }

    /** Runs the main looper (the stand-ins answer there) until the screen finished, notify included. */
    private void runUntilFinished(ValsarexOnlineGamePurchaseActivity activity) throws InterruptedException {
        // At most 200 rounds of 500 ms of simulated looper time plus 20 ms of real time, so the
        // server's HTTP answer can arrive while the screen's timers run.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedPurchaseIsNotifiedThenConsumed() throws Exception {
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "$0.99", 990000L, "USD");
        // An owned purchase exists before the screen opens, so no purchase flow is needed.
        Purchase owned = BillingClient.testAddPurchase("gold_100", Purchase.PurchaseState.PURCHASED);
        // The server's project secret matches the intent's valsarex_secret, and the test expects
        // the notify to be accepted.
        server.addProject("game", "");
        ValsarexOnlineGamePurchaseActivity activity = open();
        runUntilFinished(activity);

        // 10000 means notified and consumed.
        assertEquals(10000, shadowOf(activity).getResultCode());
        // The server receives the purchase's original JSON unchanged.
        assertEquals(owned.getOriginalJson(), server.received("game", "purchase").get(0).get("purchase"));
        assertTrue(BillingClient.testGetPurchases().isEmpty());
        Bundle extra = shadowOf(activity).getResultIntent().getBundleExtra("extra");
        // The result extras mark success as "1" and carry the purchase's order ID.
        assertEquals("1", extra.getString("success"));
        assertEquals(owned.getOrderId(), extra.getString("order_id"));
    }

    @Test
    public void refusedNotifyLeavesPurchaseUnconsumed() throws Exception {
        BillingClient.testAddProduct("gold_100", "100 gold", "Gold", "$0.99", 990000L, "USD");
        BillingClient.testAddPurchase("gold_100", Purchase.PurchaseState.PURCHASED);
        server.addProject("game", "secret"); // the client sends no signature: the server refuses
        ValsarexOnlineGamePurchaseActivity activity = open();
        runUntilFinished(activity);

        // With the notify refused, the screen finishes with 10003.
        assertEquals(10003, shadowOf(activity).getResultCode());
        assertTrue(server.received("game", "purchase").isEmpty());
        // The purchase is not consumed, so it can be notified again later.
        assertEquals(1, BillingClient.testGetPurchases().size());
    }
}
