package net.valsarex.onlinegamewithbillingml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.valsarex.onlinegame.util.AlarmReceiver;
import net.valsarex.onlinegame.util.BootReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.AppServer;

/** J1: the app started as the launcher starts it, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Rule
    public final AppServer server = new AppServer();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the start's own timers and threads (the referrer wait polls for up to 10 s). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    @Test
    public void launchShowsMainMenuSetsHourlyAlarmAndEnablesBootReceiver() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.defaultTitle), activity.getTitle().toString());
        for (int id : new int[] {R.id.buttonMainMenuPlay, R.id.buttonMainMenuMore, R.id.buttonMainMenuPreferences,
                R.id.buttonMainMenuAbout, R.id.buttonMainMenuShare}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(3600000L, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void installIsRegisteredOncePerVersion() throws Exception {
        String pkg = app.getPackageName();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> server.registrations(pkg, "1") > 0);
        runUntil(() -> first.get().prefs.contains("regapp"));
        first.pause().stop().destroy();

        // the second start of the same version: its registration task runs 1 s after the start
        Robolectric.buildActivity(MainActivity.class).setup();
        int[] ticks = {0};
        runUntil(() -> server.registrations(pkg, "1") > 1 || ++ticks[0] > 30);

        assertEquals(1, server.registrations(pkg, "1"));
        assertEquals(1, server.received("apps", "install").size());
    }
}
