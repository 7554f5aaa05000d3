package net.valsarex.onlinegamewithbillingml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    @Test
    public void installReferrerBecomesLocalChannelBroadcastAndTheStoredChannel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Intent> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { local.add(intent); }
        }, new IntentFilter("INSTALL_RECEIVER"));

        // as the store sends it to the manifest receiver: the referrer URL-encoded once
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dpartner%26utm_medium%3Dcpc%26utm_term%3Dpromo%26utm_content%3Dfriend7%26utm_campaign%3D12345"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, local.size());
        Intent result = local.get(0);
        assertEquals("12345", result.getStringExtra("channel"));
        assertEquals("partner", result.getStringExtra("extra"));
        assertEquals("cpc", result.getStringExtra("source"));
        assertEquals("promo", result.getStringExtra("url"));
        assertEquals("friend7", result.getStringExtra("friend"));
        assertEquals("utm_source=partner&utm_medium=cpc&utm_term=promo&utm_content=friend7&utm_campaign=12345",
                result.getStringExtra("referrer"));
        assertFalse(result.hasExtra("appbrain"));
        // the running activity takes it as the Google candidate, which ends its referrer wait
        MainActivityStartTest.runUntil(() -> activity.prefs.contains("referrer_channel"));
        assertEquals("12345", activity.prefs.getString("referrer_channel", ""));
        assertEquals("google", activity.prefs.getString("referrer_method", ""));
        // a referrer sent unencoded, with a "%" that is no escape, is parsed as it came
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_campaign=777&utm_content=50%off"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, local.size());
        assertEquals("777", local.get(1).getStringExtra("channel"));
        assertEquals("50%off", local.get(1).getStringExtra("friend"));
    }
}
