/*
 * Runs the alarm receiver and the boot receiver inside Robolectric against a local AppServer rule,
 * checking which notification is posted and what the receiver writes to its "AlarmReceiver"
 * preferences. Each reminder test moves the JVM default time zone so that the current local hour
 * falls inside or outside the posting window. It then marks a reminder as overdue and calls
 * onReceive directly. The action tests first let MainActivity store a session, because the
 * receiver's server check reads it from the default preferences. The time zone is restored after
 * every test.
 */
package net.valsarex.onlinegame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.valsarex.onlinegamewithbillingml.MainActivity;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * One day in milliseconds, used to back-date the last alarm time.
     */
    private static final long DAY = 86400000L;
    /**
     * Captured when the instance is created, before any test changes the default zone, so that
     * restoreZone can put it back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    @Rule
    public final AppServer server = new AppServer();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // actionPending is static, so it carries over between tests in the same JVM; it is cleared
        // here so that each test starts with no action in progress.
        AlarmReceiver.actionPending = false;
    }

    @After
    public void restoreZone() {
        // setLocalHour changes the process-wide default zone, which would leak into later tests if
        // it were not restored.
        TimeZone.setDefault(savedZone);
    }

    /** Calendar reads the real clock: a zone is chosen so that local time now is the given hour. */
    private static void setLocalHour(int hour) {
        // Current UTC hour from epoch milliseconds, between 0 and 23.
        long utcHour = (System.currentTimeMillis() / 3600000L) % 24;
        // The added 36 keeps the sum positive before the modulo, and subtracting 12 gives an
        // offset from -12 to 11. For hour 15 at 20 UTC this is (15 - 20 + 36) % 24 - 12 = -5, so
        // GMT-05:00, where it is 15:00.
        int offset = (int) ((hour - utcHour + 36) % 24) - 12;
        // %+03d always writes a sign and two digits, such as "+05" or "-05", so the ID has the
        // form GMT±hh:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private void reminderDue() {
        // Sets the last alarm three days in the past and the message index to 0, so the next
        // onReceive finds a reminder due and starts from the first message.
        app.getSharedPreferences("AlarmReceiver", 0).edit()
                .putLong("ar_alarmed", System.currentTimeMillis() - 3 * DAY).putInt("ar_index", 0).commit();
    }

    /**
     * Polls up to 100 times with 50 ms between polls, about 5 s in all, because the notification
     * may be posted from another thread. It then requires exactly one notification.
     */
    private Notification waitForNotification() throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void dueReminderPostsTheFirstMessageAndAdvancesTheSchedule() throws Exception {
        setLocalHour(15);
        reminderDue();
        new AlarmReceiver().onReceive(app, new Intent());

        Notification n = waitForNotification();
        assertEquals("Your game is waiting for you!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap opens the app's own omgame scheme, and the page query selects the in-game
        // target, here the game page.
        assertEquals("omgame://notification?page=game",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Android 12+ refuses a PendingIntent without a mutability flag
        assertTrue((shadowOf(n.contentIntent).getFlags()
                & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) != 0);
        SharedPreferences state = app.getSharedPreferences("AlarmReceiver", 0);
        // After one posting, both the schedule index and the message counter have moved from 0 to
        // 1.
        assertEquals(1, state.getInt("ar_index", 0));
        assertEquals(1, state.getInt("ar_msg", 0));
    }

    @Test
    public void nothingIsPostedOutsideTheHoursWindow() {
        // At 03:00 local time the receiver posts nothing, even though a reminder is due.
        setLocalHour(3);
        reminderDue();
        new AlarmReceiver().onReceive(app, new Intent());

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // ar_counter is still unset, so the receiver returned before recording any attempt.
        assertEquals(0, app.getSharedPreferences("AlarmReceiver", 0).getLong("ar_counter", 0));
    }

    @Test
    public void offeredActionReplacesTheReminderAndItsTapReachesTheRunningGame() throws Exception {
        // The server knows session sid1 as user 7 and has an action for project "game" that points
        // at the action page.
        server.addUser("sid1", "7");
        server.setAction("game", "Double gold today.", "http://127.0.0.1:18080/game/action");
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        prefs.edit().putString("referrer_channel", "777").putBoolean("game_rules_accepted", true).commit();
        // a logged-in player's game page: the app stores the project, key, session and user it checks
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        game.get().findViewById(net.valsarex.onlinegame.ViewIds.buttonMainMenuPlay).performClick();
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "PHPSESSID=sid1");
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "uid=7");
        // Finishing the game page with these cookies set is what makes the app store the project,
        // key, session and user.
        shadowOf(game.get().webView).getWebViewClient().onPageFinished(game.get().webView, "http://127.0.0.1:18080/game/");
        assertEquals("sid1", prefs.getString("current_sid", ""));

        setLocalHour(15);
        reminderDue();
        new AlarmReceiver().onReceive(app, new Intent());
        Notification n = waitForNotification();
        // The expected text has no trailing period, although the server's action text has one.
        assertEquals("Double gold today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("omgame://notification?page=action",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // The action URL is kept in preferences, so that the activity that receives the tap can
        // open it.
        assertEquals("http://127.0.0.1:18080/game/action", prefs.getString("current_action_url", ""));
        // The server received one action check, sent with the stored session.
        assertEquals("sid1", server.received("game", "action").get(0).get("session"));

        // the tap goes to the game already running (singleTask), which opens the action page
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // newIntent delivers the notification's saved intent to the activity that is already
        // running, as a singleTask launch would.
        game.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // Loading the page is posted to the main looper, so one simulated second is run before the
        // WebView is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the part before the query is compared, because the app adds its own parameters.
        assertEquals("http://127.0.0.1:18080/game/action", shadowOf(game.get().webView).getLastLoadedUrl().split("\\?")[0]);
    }

    @Test
    public void wronglySignedActionCheckIsRefusedAndTheReminderStays() throws Exception {
        server.addUser("sid1", "7");
        server.setAction("game", "Double gold today.", "http://127.0.0.1:18080/game/action");
        // The stored key does not match the one the server expects, so the signed action check is
        // refused.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("current_pid", "game").putString("current_xid", "not-the-key")
                .putString("current_sid", "sid1").putString("current_uid", "7").commit();
        setLocalHour(15);
        reminderDue();
        new AlarmReceiver().onReceive(app, new Intent());

        Notification n = waitForNotification();
        assertEquals("Your game is waiting for you!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The server recorded no action request, and the notification fell back to the first
        // reminder text.
        assertTrue(server.received("game", "action").isEmpty());
    }

    @Test
    public void bootSchedulesTheHourlyAlarm() {
        // A boot broadcast is enough to schedule the alarm; the app does not have to be started
        // first.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The one scheduled alarm repeats every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
    }
}
