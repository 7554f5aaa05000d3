/*
 * Drives MainActivity under Robolectric against the AppServer rule, asserting on the WebView's
 * last loaded URL, view visibilities and activityState after clicks, key events and WebViewClient
 * callbacks invoked by hand. Every test starts through launch, which seeds the default
 * SharedPreferences with referrer values and optional stored pairs and builds the activity. It
 * then waits for the advertising id and runs 1.5 s of main-looper time. Helpers run the main
 * looper to idle after each action so posted work ends before assertions. Settings flows build
 * PreferencesML from the intent MainActivity started and hand its result code back through
 * receiveResult.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import java.util.Locale;
import net.valsarex.onlinegamewithbillingml.MainActivity;
import net.valsarex.onlinegamewithbillingml.PreferencesML;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubserver.AppServer;

/** The main screens and the browser (J2-J5, J17, J18), run from MainActivity with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    private static final String SITE = "http://127.0.0.1:18080/";
    /**
     * Start page as the app builds it from the referrer channel 7 and extra x1 that launch stores.
     */
    private static final String MAIN = SITE + "game/?channelId=7&extra=x1";
    private static final String P1 = SITE + "game/p1", P2 = SITE + "game/p2";
    @Rule
    public final AppServer server = new AppServer();
    private ActivityController<MainActivity> controller;

    /** J2: start page, game rules, the site's login cookies stored and set again at the next start. */
    @Test
    public void play() throws Exception {
        MainActivity a = launch();
        // No login stored, so the first start loads the plain start page.
        assertEquals(MAIN, last(a));
        click(a, R.id.buttonMainMenuPlay);
        // Accepting the game rules dialog opens the browser screen, activityState 3.
        positive();
        assertEquals(3, a.activityState);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout).getVisibility());
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE + "game/", "PHPSESSID=S1");
        cookies.setCookie(SITE + "game/", "login=L1");
        cookies.setCookie(SITE + "game/", "uid=U1");
        // The finished page lets the activity take the cookies; clearing CookieManager afterwards
        // means the next start can only get them back from what the app stored.
        client(a).onPageFinished(a.webView, MAIN);
        cookies.removeAllCookies(null);
        MainActivity b = launch();
        // The second start sends the stored session value S1 in the start URL, along with the
        // referrer parameters.
        assertEquals(SITE + "game/start?session=S1&channelId=7&extra=x1", last(b));
        String sent = cookies.getCookie(SITE);
        assertTrue(sent, sent.contains("PHPSESSID=S1") && sent.contains("login=L1") && sent.contains("uid=U1"));
    }

    /** J3: toolbar main page / profile / menu; buy while the server's answer is pending shows the wait indicator, cancel hides it. */
    @Test
    public void browserToolbarAndWait() throws Exception {
        // launchPlayer stores a login and uid, so Play opens the browser with no rules dialog.
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        click(a, R.id.browser_button_2);
        // The profile button builds its page from the stored uid U1.
        assertEquals(SITE + "game/user/U1", last(a));
        click(a, R.id.browser_button_1);
        assertEquals(MAIN, last(a));
        click(a, R.id.browser_button_6);
        // Button 6 leaves the browser for the menu, activityState 1.
        assertEquals(1, a.activityState);
        click(a, R.id.buttonMainMenuPlay);
        CookieManager.getInstance().setCookie(SITE + "game/", "PHPSESSID=S1");
        // A paused executor keeps AsyncTask work queued, so the server's answer to the buy request
        // stays pending.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        click(a, R.id.browser_button_3);
        idle(3000);
        // After 3 s the wait layout shows while its cancel button is still hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutProgress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttonProgress).getVisibility());
        // After 8 more seconds the cancel button is clicked, and it must hide the wait layout.
        idle(8000);
        click(a, R.id.buttonProgress);
        assertEquals(View.GONE, a.findViewById(R.id.layoutProgress).getVisibility());
    }

    /** Rule: internal pages are loaded in the app and kept by Play; after an outside page Play reloads the game; sms goes out. */
    @Test
    public void internalAndExternalUrls() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        // True means the app takes the load itself and opens P1 in its own WebView.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, P1));
        assertEquals(P1, last(a));
        client(a).onPageFinished(a.webView, P1);
        click(a, R.id.browser_button_6);
        click(a, R.id.buttonMainMenuPlay);
        // Play returns to the last finished internal page, P1, instead of the start page.
        assertEquals(P1, last(a));
        client(a).shouldOverrideUrlLoading(a.webView, "http://other.example/page");
        client(a).onPageFinished(a.webView, "http://other.example/page");
        click(a, R.id.browser_button_6);
        click(a, R.id.buttonMainMenuPlay);
        // After an outside page finished, Play loads the start page again.
        assertEquals(MAIN, last(a));
        client(a).shouldOverrideUrlLoading(a.webView, "sms:123?body=hi");
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The sms URL is split: the number stays as the data and the body query goes into the
        // sms_body extra.
        assertEquals("sms:123", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        a.gameServerUrl = "example.com";   // with a server domain set, its subdomains are internal, a lookalike host isn't
        assertTrue(a.checkInternalUrl("http://www.example.com/p"));
        // A host that only ends with the same text, without a dot before the domain, does not
        // count as internal.
        assertFalse(a.checkInternalUrl("http://evil-example.com/p"));
    }

    /** Rule: Back walks the local history, then goes to the menu, then to the About screen in exit mode, then quits. */
    @Test
    public void backOrder() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        visit(a, P1);
        visit(a, P2);
        // History is P1 then P2, so Back returns to P1.
        back(a);
        assertEquals(P1, last(a));
        visit(a, P1);
        back(a);
        // After P1 is visited again, the next Back leaves the browser for the menu, activityState
        // 1.
        assertEquals(1, a.activityState);
        back(a);
        // State 2 with the close button shown is the About screen in exit mode.
        assertEquals(2, a.activityState);
        assertEquals(View.VISIBLE, a.findViewById(R.id.close_button).getVisibility());
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Rule: "Clear the cache now" from Settings also forgets the pages that Back walks. */
    @Test
    public void clearingTheCacheForgetsTheBackHistory() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        visit(a, P1);
        visit(a, P2);
        click(a, R.id.browser_button_6);
        // Result code 100 from Settings clears the cache; Play and then Back go straight to the
        // menu, so P1 and P2 were forgotten.
        chooseAndReturn(a, openPreferences(a), "cache_clean_now", 100);
        click(a, R.id.buttonMainMenuPlay);
        back(a);
        assertEquals(1, a.activityState);
    }

    /** Rule: the browser screen covers the menu: a tap where the Share button lies starts nothing. */
    @Test
    public void browserScreenTakesTheTapsOverTheMenu() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        client(a).onPageFinished(a.webView, P1);
        View share = a.findViewById(R.id.buttonMainMenuShare);
        int[] at = new int[2];
        share.getLocationInWindow(at);
        // Centre of the Share button in window coordinates; the down and up events go through the
        // decor view so the topmost view under that point gets them.
        float x = at[0] + share.getWidth() / 2f, y = at[1] + share.getHeight() / 2f;
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity started and the browser stays open, activityState 3.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(3, a.activityState);
    }

    /** Rule: a load error shows the error panel; Retry reloads the page and a finished page shows the browser again; offline refresh shows the panel. */
    @Test
    public void errorPanelAndRetry() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        client(a).onPageFinished(a.webView, P1);
        // P1 is the last finished page; the error arrives for P2.
        client(a).onReceivedError(a.webView, -2, "net::ERR_NAME_NOT_RESOLVED", P2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_text_retry).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_layout).getVisibility());
        ((ViewGroup) a.findViewById(R.id.layoutError)).getChildAt(2).performClick();
        assertEquals(P1, last(a));
        assertEquals(View.GONE, a.findViewById(R.id.layoutError).getVisibility());
        client(a).onPageFinished(a.webView, P1);
        // A finished page brings back the ad layout, which holds the WebView.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout).getVisibility());
        // With no active network, the refresh button shows the panel with its default text instead
        // of the retry text.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(a, R.id.browser_button_4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_text_default).getVisibility());
    }

    /** J4: more games, share, About (site link, hidden service screen over two rotations), exit dialog (logout, quit). */
    @Test
    public void menuScreens() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuMore);
        // Only the prefix is compared because the uid value and anything after it follow the fixed
        // part.
        assertTrue(last(a), last(a).startsWith(SITE + "moregames/?channel=7&extra=x1&partner=127.0.0.1&device=android&package="
                + a.getPackageName() + "&version=1&uid="));
        click(a, R.id.browser_button_6);
        click(a, R.id.buttonMainMenuShare);
        // Share starts a chooser; the wrapped intent carries the share URL as its text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "share?channel=7&extra=x1", share.getStringExtra(Intent.EXTRA_TEXT));
        click(a, R.id.buttonMainMenuAbout);
        assertTrue(((TextView) a.findViewById(R.id.versionText)).getText().toString().contains("1.0"));
        click(a, R.id.siteText);
        String site = shadowOf(a).getNextStartedActivity().getDataString();
        assertTrue(site, site.startsWith(SITE + "about?device=android&package=" + a.getPackageName() + "&version=1&"));
        // Five taps before each of two rotations and five after them; the service screen is
        // expected only after the third set.
        tap(a, 5);
        rotate("+land");
        // After the landscape rotation the WebView still sits in ad_layout.
        assertSame(a.findViewById(R.id.ad_layout), a.webView.getParent());
        tap(a, 5);
        rotate("+port");
        tap(a, 5);
        ShadowActivity.IntentForResult service = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ServiceActivity.class.getName(), service.intent.getComponent().getClassName());
        // Result code 303 from the service screen is handed back before the extra button and Play
        // are tried; Play then shows a dialog, which is accepted.
        shadowOf(a).receiveResult(service.intent, 303, null);
        click(a, R.id.extra_button);
        click(a, R.id.buttonMainMenuPlay);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        positive();
        // The page's logout URL is taken by the app, and the exit dialog's Log out button then
        // loads that same URL.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, SITE + "game/logout?from=menu"));
        exitButton("Log out").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "game/logout?from=menu", last(a));
        client(a).shouldOverrideUrlLoading(a.webView, SITE + "game/logout");
        // After a plain logout URL, Quit leads to the About screen in exit mode (state 2), and its
        // close button finishes the activity.
        exitButton("Quit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.activityState);
        click(a, R.id.close_button);
        assertTrue(a.isFinishing());
    }

    /** J5: settings screen font summary; clear cache (100); account deletion (110 -> confirm -> URL); language (200 -> dialog -> locale, reload). */
    @Test
    public void preferences() throws Exception {
        MainActivity a = launchPlayer();
        PreferencesML p = openPreferences(a);
        // Font size defaults to 16, and the summary shows the chosen entry's text.
        assertEquals("16", ((ListPreference) p.findPreference("font_size")).getValue());
        assertEquals(((ListPreference) p.findPreference("font_size")).getEntry(), p.findPreference("font_size").getSummary());
        chooseAndReturn(a, p, "cache_clean_now", 100);
        assertEquals(a.getString(R.string.clearing_cache), ShadowToast.getTextOfLatestToast());
        // Code 110 asks for confirmation first; accepting opens the deletion page with user U1,
        // the uid stored for language en.
        chooseAndReturn(a, openPreferences(a), "delete_account", 110);
        positive();
        assertEquals(SITE + "accountdeletion/?device=android&package=" + a.getPackageName() + "&version=1&user=U1",
                shadowOf(a).getNextStartedActivity().getDataString());
        chooseAndReturn(a, openPreferences(a), "language", 200);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // The second entry of the language list is picked and confirmed.
        assertEquals("Русский", shadowOf(languages).getItems()[1].toString());
        shadowOf(languages).clickOnItem(1);
        positive();
        assertEquals("ru", a.prefs.getString("lang", ""));
        assertEquals("ru", Locale.getDefault().getLanguage());
        // The new language is stored, becomes the default locale, and the activity is recreated,
        // so the controller holds a new instance.
        assertNotSame(a, controller.get());
    }

    /** J17: the page's file input starts the chooser; the picked file goes back to the page, a cancel hands back none. */
    @Test
    public void fileUpload() throws Exception {
        MainActivity a = launchPlayer();
        click(a, R.id.buttonMainMenuPlay);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // One result per round: round 0 returns OK with a file, round 1 cancels with no data.
        Uri[][] picked = new Uri[2][];
        Uri file = Uri.parse("content://files/1");
        for (int i = 0; i < 2; i++) {
            final int n = i;
            ValueCallback<Uri[]> callback = value -> picked[n] = value;
            assertTrue(chrome.onShowFileChooser(a.webView, callback, new Picker()));
            ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
            shadowOf(a).receiveResult(chooser.intent, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    i == 0 ? new Intent().setData(file) : null);
        }
        assertArrayEquals(new Uri[] {file}, picked[0]);
        // A cancel hands the page an empty array, not null.
        assertArrayEquals(new Uri[0], picked[1]);
    }

    /** J18: the advertising id looked up at start is stored and signs the registration. */
    @Test
    public void advertisingId() throws Exception {
        server.addProject("apps", "#UNAVAILABLE");
        MainActivity a = launch();
        // Polls up to 50 times, 100 ms each, until the server has counted a registration for this
        // package and version 1.
        for (int i = 0; i < 50 && server.registrations(a.getPackageName(), "1") == 0; i++) idle(100);
        assertEquals("#UNAVAILABLE", a.advertisingId);
        assertEquals("#UNAVAILABLE", a.prefs.getString("ad_id", ""));
        assertEquals(1, server.registrations(a.getPackageName(), "1"));
    }

    // ---- helpers

    /** The app started with a known referrer (channel 7, extra x1) and the given stored values. */
    private MainActivity launch(String... stored) throws Exception {
        // Uses the package name + "_preferences" file, the default SharedPreferences file; stored
        // is read as key, value pairs, so an odd length would throw.
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("referrer_channel", "7").putString("referrer_extra", "x1");
        for (int i = 0; i < stored.length; i += 2) editor.putString(stored[i], stored[i + 1]);
        editor.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the advertising id lookup answers from its thread: take it before the registration (1 s) is due
        for (int i = 0; i < 200 && controller.get().advertisingId.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then 1.5 s of looper time passes, enough for the registration due at 1 s to run.
        idle(1500);
        return controller.get();
    }

    /** A returning player: login and uid stored, so the game rules count as accepted. */
    private MainActivity launchPlayer() throws Exception {
        // Login and uid keys carry the _lang_en suffix to match the stored language en.
        return launch("lang", "en", "game_login_lang_en", "L1", "game_uid_lang_en", "U1");
    }

    /**
     * Advances looper time in 100 ms steps with a short real sleep between them so background
     * threads can post; a length that is not a multiple of 100 rounds up, e.g. 150 gives two
     * steps.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The latest dialog's positive button. */
    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebViewClient client(MainActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    private static String last(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    private static void visit(MainActivity a, String url) {
        // Reports a navigation the way the WebView would: history update first, then page
        // finished.
        client(a).doUpdateVisitedHistory(a.webView, url, false);
        client(a).onPageFinished(a.webView, url);
    }

    private static void back(Activity a) {
        // A down and up pair, as a real key press sends.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity a, int times) {
        for (int i = 0; i < times; i++) click(a, R.id.mainImage);
    }

    private void rotate(String qualifiers) {
        // Qualifiers must be set before configurationChange so the recreated configuration uses
        // them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the exit dialog, found by its text. */
    private static Button exitButton(String text) {
        return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree; returns the first Button whose text matches exactly, or
     * null when none does.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static PreferencesML openPreferences(MainActivity a) {
        click(a, R.id.buttonMainMenuPreferences);
        // Peeking leaves the started intent queued, so chooseAndReturn can later take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(PreferencesML.class, started.intent).setup().get();
    }

    /** Taps an entry of the settings screen and hands its result back to the game, as the framework does. */
    private static void chooseAndReturn(MainActivity a, PreferencesML p, String key, int expected) {
        Preference entry = p.findPreference(key);
        // Calls the entry's click listener directly; the screen must finish with the expected code
        // as its result.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        assertTrue(p.isFinishing());
        assertEquals(expected, shadowOf(p).getResultCode());
        // Delivers that code to MainActivity against the Settings intent it started, as
        // onActivityResult would receive it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, expected, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file input's chooser request, as the WebView builds it. */
    private static class Picker extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * A GET_CONTENT intent for any type; fileUpload checks that action on the started chooser.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
