/*
 * Extends the online game activity with a purchase flow. purchaseItems either shows a
 * method-choice dialog or calls purchaseViaGoogle, which runs StartPurchaseTask: it reads a
 * session from the web view cookies, asks the server for the user's uid, promo texts and flags,
 * then opens either an alternative payment URL or the separate purchase activity under request
 * code 101. onActivityResult turns that activity's result codes into browser navigation,
 * other-payment pages, error or support dialogs and onPurchaseDone calls, and hands any returned
 * log to SendPurchaseLogTask. In onCreate the saved currency is either refreshed or re-identified
 * through a short-lived BillingClient that stopCurrencyTask shuts down. The async tasks copy
 * activity fields in onPreExecute and write results back in onPostExecute, and subclasses supply
 * the key, extra-data and icon strings.
 */
package app.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.webkit.WebView;

import logging.ErrorLogger;
import app.push.ValsarexApi;
import app.push.GameUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegamewithbilling.ValsarexOnlineGamePurchaseActivity;

/**
 * Платежная активити игры (билинг)
 */
public abstract class BillingGameActivity extends ValsarexOnlineGameActivity
{
    /**
     * Log tag shared by every log call in this class and in both inner tasks.
     */
    private static final String TAG = "WSK:OnlineGameActivity";

    //Сообщение о выполненной покупке
    private static final String PURCHASE_DONE = "PURCHASE_DONE";

    /**
     * Semicolon-separated product ids from resources; passed to the purchase screen as "items" and
     * split on ";" when currency identification builds its product query.
     */
    private String itemsList; //Список продаваемых предметов
    private String otherPaymentsUrl; //Ссылка на все способы оплаты

    /**
     * These three values configure every ValsarexApi request made by StartPurchaseTask and go into
     * the "notify" bundle handed to the purchase screen; onCreate fills them from string
     * resources.
     */
    protected String valsarexUrl; //Ссылка на API сервера
    protected String valsarexProject; //Имя проекта для API
    protected String valsarexSecret = ""; //Секретный ключ для API

    /**
     * Проверка разрешена ли покупка через GooglePlay
     */
    protected boolean billingEnabled = false;

    /**
     * Строка с публичным ключом выданным для GooglePlay
     */
    String billingPublicKey = "mIIBIjAqBgkqhkiG9w0BAQErAAOeAQ8AMIwBCgKCAQEArA1bEKwUrSTDAbzDot+Wr3l+lTo1JHywosOroCWTptyr2zoe+KpVvFIUwPRX7c7e9oQ1Tt7eEuwNYyrZJDFSLXVUMewy6R/M5CNwr9p5QyGOBYIPTUei6Aogp9FrcQjqaPHRDvDdeM0dM2/02Or+bhSgrxHlKe26XCCYWd+wrWmn6cIbqwyeOku/ptCgrXtqEZRgDu2gq/jc69O7phMJYsxj2EtEUdFs35ldQhD/g7yMsX2mKh0VRw69wJdqi5wtHGS8CCa8h+ssFU83p8KWbzf7zPLWlFzJtg4xeSHt2+/f0LMrtYE3dhJlyzV3pBCswVMEeSIuDhaXUnfgtjo7lQIDAQAB";

    /**
     * Дополнительные данные к покупке
     */
    protected String extraData = ""; //Данные пользователя, идентификатор и т.п.
    /**
     * Set from the cookie session only after StartPurchaseTask succeeds and reset to "" in its
     * onPreExecute, so it stays empty while a request is pending or after a failure.
     */
    protected String sessionId = ""; //Текущая сессия

    /**
     * Текст акции с экрана покупки
     */
    protected String actionText = "";
    /**
     * Like actionText, these are overwritten by StartPurchaseTask.onPostExecute and forwarded to
     * the purchase screen; actionUrl is opened when the purchase screen returns result 10002.
     */
    protected String actionNotify = "";
    protected String actionUrl = "";
    protected String actionLast = "";

    /**
     * Параметры таргетированного текста с экрана покупки
     */
    protected String personalText = "";
    protected String personalUrl = "";

    /**
     * Разрешить отправку логов активити
     */
    protected boolean logEnabled = false;

    /**
     * Разрешить тестирование
     */
    protected boolean testEnabled = true;

    /**
     * Режим отладки
     */
    protected boolean debugMode = false;

    /**
     * Последний полученный лог активити
     */
    protected String lastLog = "";

    /**
     * Информация о том что лог отправляется сейчас
     */
    protected boolean sendingLog = false;

    /**
     * Запрет на показ других платежей
     */
    protected boolean otherPaymentsDisabled = false;

    /**
     * Старый пользователь
     */
    protected boolean oldUser = false;

    /**
     * Использовать как данные сессии ID пользователя
     */
    protected boolean userIdAsSession = false;

    //=======================================[ ALTERNATIVE PAYMETS ] =======================

    /**
     * Разрешено ли использовать альтернативы
     */
    protected boolean alternativePaymentsEnabled = false;

    //Ссылка для покупки через GooglePayments
    private String googlePaymentsUrl = "";

    //Последняя ссылка перед переходом на покупку
    private String lastUrlBeforePurchase = "";

    //Ссылка для аварийной покупки
    private String alternativePaymentsUrl = "";

    //Ссылка для Xsolla
    private String xsollaPaymentsUrl = "";

    //=======================================[ CURRENCY INFO ] =======================

    //Определенная валюта и время ее определения
    protected String currencyCode = "";
    /**
     * currencyTime is compared with GameUtil.getServerTime() in onCreate; a value of 0 or less
     * counts as fresh, so a code saved without a time is never treated as too old.
     */
    protected long currencyTime = 0;


    // ====================================[ ITEM LOG ]=================================

    private Runnable sendLogTask = new Runnable() {

        @Override
        public void run()
        {
            if(debugLogging) Log.d(TAG, "Task: SendPurchaseLog");
            // A new task is created on each run because an AsyncTask instance can be executed only
            // once; the same Runnable is reposted with a one-minute delay for retries.
            new SendPurchaseLogTask().execute();
        }
    };

    /**
     * Продолжение инициализации ссылок
     */
    @Override
    public void prepareAdditionalLinks()
    {
        // The base links are prepared first; the payment links below are then reread from
        // resources, so they replace the values onCreate may have set.
        super.prepareAdditionalLinks();

        if(debugLogging) Log.i(TAG, "Additional prepare billing links...");

        otherPaymentsUrl = getStringOrDefault(StringRes.webview_payments, "");
        googlePaymentsUrl = getStringOrDefault(StringRes.webview_payments_google, "");

        if(forceHttps)
        {
            // Only the other-payments and Google-payments links are upgraded to https; the Xsolla
            // link below is read after this block and keeps its scheme.
            otherPaymentsUrl = toHttpsUrl(otherPaymentsUrl);
            googlePaymentsUrl = toHttpsUrl(googlePaymentsUrl);
        }

        // Stored and logged only; no other method here reads xsollaPaymentsUrl.
        xsollaPaymentsUrl = getStringOrDefault(StringRes.webview_payments_xsolla, "");

        if(debugLogging) Log.i(TAG, "# otherPaymentsUrl = " + otherPaymentsUrl);
        if(debugLogging) Log.i(TAG, "# googlePaymentsUrl = " + googlePaymentsUrl);
        if(debugLogging) Log.i(TAG, "# xsollaPaymentsUrl = " + xsollaPaymentsUrl);
    }

    @Override
    public void addReceiverActions(IntentFilter intentFilter)
    {
        // The base actions are kept; PURCHASE_DONE is added so the local receiver also delivers
        // purchase broadcasts to processLocalMessage.
        super.addReceiverActions(intentFilter);

        if(debugLogging) Log.d(TAG, "Adding intent filter: " + PURCHASE_DONE);
        intentFilter.addAction(PURCHASE_DONE);
    }

    /**
     * Обработка нажатия кнопки назад
     */
    @Override
    protected boolean processBackButton()
    {
        // While the page shown is the alternative payment page saved by StartPurchaseTask, Back
        // returns to the page that was open before the purchase. The saved link is cleared first,
        // so the next Back press falls through to the base handling.
        if(debugLogging) Log.i(TAG, "{processBackButton} Checking alternative payments URL: " + alternativePaymentsUrl);

        //Если мы на url покупки через аварийный платежный портал
        if(isAlternativePaymentsEnabled() && alternativePaymentsUrl.length() > 0 && currentUrl.startsWith(alternativePaymentsUrl))
        {
            //Сбрасываем ссылку
            alternativePaymentsUrl = "";

            if(debugLogging) Log.i(TAG, "Link: Opening last URL before purchase: " + lastUrlBeforePurchase);

            //Открываем последнюю ссылку активити
            openBrowserUrl(formatCampaign(lastUrlBeforePurchase));

            return true; //Больше ничего не делаем
        }

        return super.processBackButton();
    }

    @Override
    protected void processLocalMessage(Context context, Intent intent)
    {
        // The base processing runs first for every message. A PURCHASE_DONE broadcast then
        // triggers onPurchaseDone with the intent extras and empty purchase and signature strings,
        // unlike the result path in onActivityResult, which passes the real ones.
        super.processLocalMessage(context, intent);

        //Если пришло сообщение о покупке выполненной из активити покупки
        if(intent!=null && intent.getAction().equals(PURCHASE_DONE))
        {
            if(debugLogging) Log.i(TAG, "Purchase message -> {onPurchaseDone} (???)");

            onPurchaseDone(intent.getExtras(), "", "");
        }
    }

    /**
     * Intercepts only an exact match of googlePaymentsUrl, and only when alternative payments are
     * enabled. The browser goes back to the main page and the native purchase screen opens instead
     * of loading the link; every other URL returns false and loads as usual.
     */
    @Override
    public boolean shouldOverrideNavigation(WebView webView, String url)
    {
        //Если данный сервис разрешен
        if(isAlternativePaymentsEnabled() && url.equals(googlePaymentsUrl))
        {
            if(debugLogging) Log.i(TAG, "Link: Purchase using Google Billing only..");

            //Открываем главную страницу активити
            if(debugLogging) Log.i(TAG, "Link: Opening last URL before purchase: "+lastUrlBeforePurchase);
            openBrowserUrl(formatCampaign(mainUrl));

            //Открываем покупку в стандартном режиме
            openPurchase();

            //Говорим что обработали ссылку
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Subclass hook; its string is passed unchanged to the purchase screen as the "icons" extra.
     */
    protected abstract String getIconsData();

    /**
     * Turns the stored public key into the value sent as the "key" extra. purchaseViaGoogle only
     * warns, in debug-message mode, when it returns an empty string.
     */
    protected abstract String buildKey(String key);

    /**
     * Receives the string "uid##channel##referrerExtra" built in StartPurchaseTask.onPostExecute,
     * and its result becomes extraData for the purchase screen.
     */
    protected abstract String buildExtraData(String userId);

    /**
     * Открытие экрана покупки
     */
    protected void openPurchase()
    {
        // Indirection point: subclasses can override openPurchase to change how the purchase
        // screen is opened, and both shouldOverrideNavigation and StartPurchaseTask go through it.
        startPurchaseActivity();
    }

    /**
     * Packs the current activity state (items, key, promo texts, flags, server config, device
     * info) into extras for the purchase activity and starts it with request code 101, the code
     * onActivityResult checks. Values must be set before this call, since
     * StartPurchaseTask.onPostExecute assigns them first.
     */
    protected void startPurchaseActivity()
    {
        //Создаем интент
        Intent intent = new Intent(BillingGameActivity.this, ValsarexOnlineGamePurchaseActivity.class);

        //Передаем параметры
        intent.putExtra("title", getStringOrDefault(StringRes.purchase_title, "Purchase"));
        // The string fallbacks apply only when the resource lookup in getStringOrDefault yields
        // nothing.
        intent.putExtra("app_name", getStringOrDefault(StringRes.app_name, "Gamebox"));
        intent.putExtra("icon", IconRes.resId);
        intent.putExtra("items", itemsList);
        intent.putExtra("key",  buildKey(billingPublicKey));
        intent.putExtra("extra", extraData);
        intent.putExtra("action_text", actionText);
        intent.putExtra("action_notify", actionNotify);
        intent.putExtra("action_url", actionUrl);
        intent.putExtra("action_last", actionLast);
        intent.putExtra("personal_text", personalText);
        intent.putExtra("personal_url", personalUrl);
        // testEnabled is true by default and nothing in this class changes it, so subclasses
        // decide whether test mode is sent.
        intent.putExtra("test_enabled", testEnabled);
        intent.putExtra("log_enabled", logEnabled);

        //Флаг отключения других платежей
        intent.putExtra("other_disabled", isOtherPaymentsEnabled() ? "0" : "1");

        //Иконки
        intent.putExtra("icons", getIconsData());

        //Данные об уведомлении от платежа
        Bundle notifyData = new Bundle();
        // Server connection data the purchase screen needs to report payments on its own.
        notifyData.putString("valsarex_url", valsarexUrl);
        notifyData.putString("valsarex_project", valsarexProject);
        notifyData.putString("valsarex_secret", valsarexSecret);
        notifyData.putString("app_name", packageName);
        notifyData.putString("app_version", versionName+" ("+versionCode+")");
        // app_info is a flat "key=value;" string, e.g. channel "store", extra "x" and referrer "a
        // b" give "channel=store;extra=x;params=;url=a+b"; only the URL part is form-encoded.
        notifyData.putString("app_info", "channel=" + getPurchaseChannel() + ";extra=" + referrerExtra + ";params=;url=" + URLEncoder.encode(referrerUrl));
        intent.putExtra("notify", notifyData);

        //Отладочный режим
        intent.putExtra("debug", debugLogging);

        //GUID пользователя
        intent.putExtra("guid", guid);

        //Другие данные
        prepareIntent(intent);

        //Открываем покупку
        startActivityForResult(intent, 101);

        //Текущее действие
        String currentAction = "";

        //Запоминаем действия
        if(actionText.length() > 0) currentAction = actionText;
        // When both promo texts exist the personal one wins, because it is assigned last; e.g.
        // actionText "Sale" and personalText "Gift" store "Gift".
        if(personalText.length() > 0) currentAction = personalText;

        //Если есть действие
        if(currentAction.length() > 0)
        {
            if(debugLogging) Log.d(TAG, "Saving current action text: " + currentAction);

            try
            {
                // Saved after the purchase activity has been started; a failure to save is logged
                // and does not affect the purchase.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("current_action", currentAction);
                applySharedPreferences(editor);
            }
            catch(Exception e)
            {
                ErrorLogger.logError(TAG, "Problem saving current action text!", e);
            }
        }
    }

    /**
     * Empty hook called just before the activity starts, so subclasses can add or replace extras.
     */
    protected void prepareIntent(Intent intent)
    {
        //Другие данные ...
    }

    /**
     * Восстановление состояния после возврата из другой активити (каждый результат)
     */
    protected void restoreAfterActivity()
    {
        //Здесь восстанавливать нечего (наследники восстанавливают свое, например язык)
    }

    /**
     * Покупка предметов: выбор способа оплаты или покупка через GooglePlay
     */
    @Override
    public void purchaseItems()
    {
        // A resource value of exactly "1" shows the payment-method dialog (id 100, built in
        // onCreateDialog); any other value goes straight to Google Play.
        if(getString(StringRes.purchase_select_method).equals("1"))
        {
            if(debugLogging) Log.i(TAG, "Purchase items. Select method dialog...");

            showDialog(100);
        }
        else
        {
            purchaseViaGoogle();
        }
    }

    /**
     * Plain getter over the flag onCreate sets from the billing_alternative_enabled resource;
     * overridable by subclasses.
     */
    protected boolean isAlternativePaymentsEnabled()
    {
        if(debugLogging) Log.i(TAG, "{isAlternativePaymentsEnabled} = " + alternativePaymentsEnabled);

        return alternativePaymentsEnabled;
    }

    /**
     * Decision order matters: apkMode wins over everything, then the disabled flag beats the
     * old-user flag. Cases: apkMode → true; disabled → false; old user → true; a new user with no
     * flags → false.
     */
    protected boolean isOtherPaymentsEnabled()
    {
        // With apkMode set, other payments are always allowed, regardless of the disabled
        // flag or the old-user flag.
        if(apkMode) return true;

        if(otherPaymentsDisabled) return false;
        if(oldUser) return true;

        return false;
    }

    /**
     * Plain-text support template: the info text, three blank lines, a separator, then platform,
     * package, version, GUID and game user id, one per line.
     */
    protected String buildSupportBody()
    {
        String body = "";

        body += getString(StringRes.text_support_info) +"\n\n\n";
        body += "==============================================\n";

        body += getString(StringRes.text_type) + "\n";
        body += "Platform: Android\n";
        body += "App package: " + packageName + "\n";
        body += "App version: " + versionName + " (" + String.valueOf(versionCode) + ")\n";
        body += "GUID: " + guid + "\n";
        body += "User: " + getGameUserId() + "\n";

        return body;
    }

    protected String buildSupportSubject()
    {
        return getString(StringRes.text_support_subject) + " ("+getGameUserId()+"@"+packageName+")";
    }

    protected void sendSupportEmail()
    {
        String subject = buildSupportSubject();
        String body = buildSupportBody();

        // Closes the body with the same separator line that buildSupportBody put after the intro
        // text.
        body += "==============================================\n";

        String email = getString(StringRes.support_email);

        if(debugLogging) Log.i(TAG, "Support message subject: " + subject);
        if(debugLogging) Log.i(TAG, "Support message text: " + body);

        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to email apps, and EXTRA_EMAIL fills the
            // recipient from the support_email resource.
            intent.setType("message/rfc822");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

            // The chooser launch is wrapped in try/catch so a device without a matching app only
            // logs the error.
            startActivity(Intent.createChooser(intent, getString(StringRes.support_chooser_title)));
        }
        catch(Exception e)
        {
            ErrorLogger.logError(TAG, "Can't start support intent!", e);
        }
    }

    /**
     * Покупка через GooglePlay
     */
    public void purchaseViaGoogle()
    {
        // Checks run in order: billing switched off → other payments; empty key → debug warning
        // only, and the flow goes on; offline → toast and stop; otherwise the server handshake
        // task starts.
        if(debugLogging) Log.i(TAG, "Purchase items via Google Wallet... (billing enabled: " + billingEnabled + ")");

        //Если покупка через GooglePlay запрещена - открываем другие платежи
        if(!billingEnabled)
        {
            // In apkMode billing is off (see onCreate), so this route is used, and
            // isOtherPaymentsEnabled also returns true in that mode.
            openOtherPayments();
            return;
        }

        if(buildKey(billingPublicKey).equals("")) showDebugMessage("WARNING: Billing key invalid!");

        //Проверяем подключение к сети
        if(!GameUtil.isOnline(this))
        {
            showToastResource(StringRes.text_no_network);
            return;
        }

        // The task reads the cookie and shows the wait screen on the UI thread, then calls the
        // server in the background.
        new StartPurchaseTask().execute();
    }

    /**
     * Отладочное сообщение (только в режиме отладочных сообщений)
     */
    protected void showDebugMessage(String message)
    {
        // Messages show only when the base debugMessages flag is on; otherwise they are dropped.
        if(debugMessages) showToast(message);
    }

    /**
     * Запрос на обращение в поддержку
     */
    protected void requestForSupport()
    {
        if(debugLogging) Log.d(TAG, "{requestForSupport}");

        // Opened for purchase result 10006. Only the OK button acts, by composing the support
        // email; Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.support_dialog_title);
        builder.setMessage(StringRes.support_dialog_message);
        builder.setPositiveButton(StringRes.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendSupportEmail();
            }
        });
        builder.setNegativeButton(StringRes.button_cancel, null);
        builder.create().show();
    }

    /**
     * Открытие других способов оплаты
     */
    public boolean openOtherPayments()
    {
        // Returns false when other payments are not allowed, so StartPurchaseTask can show its own
        // error toast; true means the payments page was opened.
        if(!isOtherPaymentsEnabled())
        {
            if(debugLogging) Log.i(TAG, "Other payment methods are disabled!");

            //Если активна персональная акция без ссылки - возвращаемся на главную
            if(!personalText.equals("") && personalUrl.equals(""))
            {
                // A personal promo with no link of its own leaves nowhere to go, so the user is
                // sent back to the main page.
                if(debugLogging) Log.i(TAG, "Redirect to main because of activated personal action!");
                openBrowserUrl(formatCampaign(mainUrl));
            }

            return false;
        }

        // Campaign parameters are added through formatCampaign before the payments page opens.
        openBrowserUrl(formatCampaign(otherPaymentsUrl));

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(debugLogging) Log.i(TAG, "Activity result for: " + requestCode + " result=" + resultCode);

        // Runs for every result and every request code before any other handling, so subclasses
        // can restore state such as the language before pages are reopened.
        restoreAfterActivity();

        //Если получен лог активити покупки - отправляем его
        if(data != null && !isNullOrEmpty(data.getStringExtra("log")) && !isNullOrEmpty(lastLog = data.getStringExtra("log")))
        {
            // Reached only when the result has a non-empty "log" extra; the condition itself
            // copied it into lastLog, which SendPurchaseLogTask reads and clears once the server
            // has answered.
            if(debugLogging) Log.i(TAG, "Log receivied: " + lastLog);

            handler.post(sendLogTask);
        }

        // Only results from the purchase screen started in startPurchaseActivity are handled;
        // other request codes stop after the log step.
        if(requestCode == 101)
        {
            // Result 0 is Activity.RESULT_CANCELED, e.g. the user backed out of the purchase
            // screen; like 10001, 10005 and 10004 it falls back to the other payment methods.
            if(resultCode == 0)
            {
                openOtherPayments();
                return;
            }

            if(resultCode == 10001)
            {
                openOtherPayments();
                return;
            }

            if(resultCode == 10005)
            {
                if(debugLogging) Log.i(TAG, "Billing disabled after error!");
                openOtherPayments();
                return;
            }

            if(resultCode == 10004)
            {
                if(debugLogging) Log.i(TAG, "No items to purchase!");
                openOtherPayments();
                return;
            }

            //Переход по ссылке акции
            if(resultCode == 10002)
            {
                // The promo link opens only if one was received; with an empty link the result is
                // ignored.
                if(!actionUrl.equals("")) openBrowserUrl(formatCampaign(actionUrl));
                return;
            }

            //Переход по ссылке персональной акции
            if(resultCode == 10007)
            {
                if(!personalUrl.equals("")) openBrowserUrl(formatCampaign(personalUrl));
                return;
            }

            //Ошибка покупки
            if(resultCode == 10003)
            {
                // The other payment methods open first and the error dialog then appears over
                // them.
                openOtherPayments();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(StringRes.purchase_error_title);
                builder.setMessage(StringRes.purchase_error_message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(StringRes.button_ok, null);
                builder.show();
                return;
            }

            //Покупка выполнена
            if(resultCode == 10000)
            {
                // The resource URL is the default; a non-empty "order_url" in the result's extra
                // bundle replaces it.
                String orderUrl = getString(StringRes.purchase_order_url);

                if(data != null)
                {
                    Bundle extra = data.getBundleExtra("extra");
                    if(extra != null)
                    {
                        String url = ValsarexOnlineGameActivity.getBundleString(extra, "order_url");
                        if(!url.equals("")) orderUrl = url;
                    }

                    if(debugLogging) Log.i(TAG, "Purchase finished! Order URL: " + orderUrl);

                    // Any "success" value other than "1", including a missing one, shows the
                    // delayed-purchase toast, yet onPurchaseDone is still called.
                    if(!ValsarexOnlineGameActivity.getBundleString(extra, "success").equals("1"))
                    {
                        showToast(getString(StringRes.purchase_delayed));

                        if(debugLogging) Log.i(TAG, "WARN: Purchase delayed!");
                    }

                    // The purchase JSON and signature extras are passed to the subclass hook,
                    // which does nothing here apart from logging.
                    onPurchaseDone(extra, data.getStringExtra("purchase"), data.getStringExtra("signature"));
                }

                // Runs even when the result has no data, so the order page opens after every 10000
                // result.
                openBrowserUrl(formatCampaign(orderUrl));
                return;
            }

            if(resultCode == 10006)
            {
                // Result 10006 only offers the support dialog; the browser page is left as it is.
                if(debugLogging) Log.i(TAG, "Request for support!");

                requestForSupport();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first; it provides prefs, serverApkMode, handler and the string
        // helpers used below.
        super.onCreate(savedInstanceState);

        if(debugLogging) Log.i(TAG, "onCreate");

        // Google Play billing stays off when the app runs with apkMode, and
        // purchaseViaGoogle then goes straight to other payments.
        apkMode = serverApkMode; // the base sets the server-side apk mode as serverApkMode
        // billingEnabled ends up as the opposite of apkMode: apkMode true → billing off, and
        // purchaseViaGoogle goes to other payments.
        billingEnabled = true;
        if(apkMode) billingEnabled = false;

        // Sets the base class's billing status to "google" for this billing variant.
        billingStatus = "google";

        // The same links are reread in prepareAdditionalLinks, which also applies forceHttps; here
        // they are loaded without that conversion.
        itemsList = getStringOrDefault(StringRes.billing_items, "");
        otherPaymentsUrl = getStringOrDefault(StringRes.webview_payments, "");
        googlePaymentsUrl = getStringOrDefault(StringRes.webview_payments_google, "");

        // Both flags only turn on, on the exact value "1"; any other resource value keeps their
        // false defaults.
        if(getStringOrDefault(StringRes.billing_other_disabled, "").equals("1")) otherPaymentsDisabled = true;
        if(getStringOrDefault(StringRes.billing_alternative_enabled, "").equals("1")) alternativePaymentsEnabled = true;

        // Group 1 of this regex is taken as the session id in StartPurchaseTask.onPreExecute; a
        // custom pattern needs a capturing group, or group(1) throws.
        sessionCookiePattern = getStringOrDefault(StringRes.session_pattern, "PHPSESSID=([0-9a-zA-Z]+)");

        valsarexUrl = getString(StringRes.valsarex_url);
        valsarexProject = getString(StringRes.valsarex_project);
        valsarexSecret = getString(StringRes.valsarex_secret);

        // When on, the game user id replaces the cookie session in purchase requests.
        userIdAsSession = getStringOrDefault(StringRes.user_id_as_session, "").equals("1");

        //Загружаем сохраненную валюту
        currencyCode = prefs.getString("currecny_code", "");
        // The preference keys are spelled "currecny_*"; the same keys are written in
        // identifyCurrency, so both spellings must change together.
        currencyTime = prefs.getLong("currecny_time", 0L);

        // A known code is reused when its age is at most 432000 seconds (5 × 86400, five days) or
        // its time is 0 or less. E.g. time 1,000,000 and server time 1,500,000 give 500,000 >
        // 432,000, so the code is identified again.
        if(debugLogging) Log.i(TAG, "{Currency} Current currency: " + currencyCode + " [time:" + currencyTime + "]");

        //Если валюта известна и определена не более 5 дней назад
        if(!currencyCode.equals("") && (currencyTime <= 0L || GameUtil.getServerTime() - currencyTime <= 432000L))
        {
            if(debugLogging) Log.i(TAG, "{Currency} Updating currency code information...");

            refreshCurrency();
        }
        else
        {
            if(debugLogging) Log.i(TAG, "{Currency} Starting currency identification task...");

            // Runs when the code is empty or stale; the result arrives later, asynchronously,
            // through the billing callbacks.
            identifyCurrency();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs the base class can build take priority; only id 100, requested by purchaseItems,
        // is built here.
        Dialog dialog = super.onCreateDialog(id);
        if(dialog != null) return dialog;

        // The builder is created before the id check, so for ids other than 100 it is simply
        // discarded.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Диалог выбора способа оплаты
        if(id != 100) return null;

        // Without both exchange links no dialog exists and null is returned, so showDialog(100)
        // has nothing to show.
        if(exchangeUrl1 != null && exchangeUrl2 != null)
        {
            String googleText = getString(StringRes.purchase_method_google);
            String exchangeText1 = getString(StringRes.purchase_method_exchange1);
            String exchangeText2 = getString(StringRes.purchase_method_exchange2);

            Spanned[] shortItems = { Html.fromHtml(googleText), Html.fromHtml(exchangeText1) };
            Spanned[] fullItems = { Html.fromHtml(googleText), Html.fromHtml(exchangeText1), Html.fromHtml(exchangeText2) };

            builder.setTitle(getString(StringRes.purchase_method_title));
            // A non-empty second exchange link gives three choices; an empty one ("") gives two
            // (Google and exchange 1). Choice indexes match the array order used in the listener
            // below.
            builder.setItems(!exchangeUrl2.equals("") ? fullItems : shortItems, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The click time in milliseconds is appended directly to the exchange URL, so
                    // the base URL must end where a number may follow, e.g. with "t=".
                    long currentTimeMillis = System.currentTimeMillis();

                    if(which == 0)
                    {
                        if(debugLogging) Log.i(TAG, "Selected: GoogleWallet");
                        purchaseViaGoogle();
                    }
                    else if(which == 1)
                    {
                        if(debugLogging) Log.i(TAG, "Selected: Exchange-1");
                        openBrowserUrl(exchangeUrl1 + currentTimeMillis);
                    }
                    else if(which == 2)
                    {
                        if(debugLogging) Log.i(TAG, "Selected: Exchange-2");
                        openBrowserUrl(exchangeUrl2 + currentTimeMillis);
                    }
                    else
                    {
                        if(debugLogging) Log.i(TAG, "Selected: ?");
                    }
                }
            });

            return builder.create();
        }

        return null;
    }

    /**
     * Server handshake before a purchase. onPreExecute collects data on the UI thread and sets
     * startProcess only when everything is ready; doInBackground returns false at once otherwise.
     * Several fields shadow activity fields of the same name, so writes back need
     * BillingGameActivity.this.
     */
    class StartPurchaseTask extends AsyncTask<Void, Void, Boolean>
    {
        //Информация о необходимости запуска процесса
        boolean startProcess = false;

        //Флаг того что доступ к соц сетям доступен
        boolean socialAccess = false;

        //Данные пользователя
        String session = ""; //ID сессии пользователя
        /**
         * Filled from the server reply; onPostExecute treats "" or "0" as an unknown user and
         * cancels the purchase.
         */
        String uid = ""; //ID пакет пользователя

        //Текст акции
        String actionText = "";
        String actionNotify = "";
        String actionLast = "";
        String actionUrl = "";

        //Текст целевой акции
        String personalText = "";
        String personalUrl = "";

        //Режим работы приложения
        boolean apkFlag = false;
        boolean debugFlag = false;

        //Дополнительные параметры
        String language = "";
        String country = "";
        String appVersion = "";
        String packageName = "";
        String guid = "";
        String currency = "";

        //Различные данные
        String alternativeUrl = ""; //Альтернативная ссылка для покупки
        /**
         * Created in onPreExecute only when startProcess is set, so it is null on the paths where
         * doInBackground returns early.
         */
        private ValsarexApi httpClient; //Объект для общения с сервером

        //Дополнительные фланки
        boolean logEnabled = false; //Разрешение сбора данных по активити

        /**
         * Returns true only when the request succeeded with an error code of 0 or less; the values
         * read here take effect later in onPostExecute, except oldUser, which is written to the
         * activity at once.
         */
        protected Boolean doInBackground(Void... params)
        {
            if(debugLogging) Log.d(TAG, "{AsyncStartPurchase.doInBackground} startProcess="+startProcess);

            //Проходим к получению данных от сервера только если можно было сформировать основные данные
            if(!startProcess) return false;

            //Формируем данные для отправки
            httpClient.setAction("user");
            // Parameter names are part of the "user" server action; the values were all captured
            // in onPreExecute.
            httpClient.addParam("session", session); //ID сессии
            httpClient.addParam("apk", apkFlag ? "1" : "0"); //Режим активити
            httpClient.addParam("debug", debugFlag ? "1" : "0"); //Отладочный режим
            //Дополнительные параметры
            httpClient.addParam("lang", language);
            httpClient.addParam("country", country);
            httpClient.addParam("version", appVersion);
            httpClient.addParam("app", packageName);
            httpClient.addParam("guid", guid);
            httpClient.addParam("currency", currency);

            //Отпрявляем запрос
            httpClient.sendRequest();

            //Если процесс не удался - выходим
            if(!httpClient.success) return false;

            //Получаем код ошибки
            if(httpClient.errorCode > 0) return false;

            //Получаем полученные данные
            uid = httpClient.getResponseValue("uid");
            // Reply values are read after the checks above, so a failed request leaves these
            // fields at their "" defaults.
            if(debugLogging) Log.i(TAG, "=> UID: " + uid);

            actionText = httpClient.getResponseValue("action_text");
            actionNotify = httpClient.getResponseValue("action_notify");
            actionUrl = httpClient.getResponseValue("action_url");
            actionLast = httpClient.getResponseValue("action_last");

            if(debugLogging) Log.i(TAG, "=> Action text: " + actionText);
            if(debugLogging) Log.i(TAG, "=> Action notify: " + actionNotify);
            if(debugLogging) Log.i(TAG, "=> Action url: " + actionUrl);
            if(debugLogging) Log.i(TAG, "=> Action last: " + actionLast);

            //Если последний символ у текста точка - убираем его
            if(actionText.endsWith("."))
            {
                // Removes just one trailing dot: "Sale." becomes "Sale", while "Sale.." becomes
                // "Sale.".
                actionText = actionText.substring(0, actionText.length() - 1);

                if(debugLogging) Log.i(TAG, "=> Action text updated: ["+actionText+"]");
            }

            personalText = httpClient.getResponseValue("personal_promo_text");
            personalUrl = httpClient.getResponseValue("personal_promo_url");
            if(debugLogging) Log.i(TAG, "=> Personal text: " + personalText);
            if(debugLogging) Log.i(TAG, "=> Personal url: " + personalUrl);

            // Only the exact value "1" enables activity logging; this later decides the
            // "log_enabled" extra for the purchase screen.
            logEnabled = httpClient.getResponseValue("log").equals("1");
            if(debugLogging) Log.i(TAG, "=> Log enabled: " + logEnabled);

            //Проверяем метку старого пользователя
            oldUser = httpClient.getResponseValue("old").equals("1");
            if(debugLogging) Log.i(TAG, "=> Old user: " + oldUser);

            //Если есть доступ из социальных сетей - отключаем режим старого пользователя
            if(socialAccess)
            {
                // Whenever canShowBrowser() was true in onPreExecute, the server's old-user mark
                // is ignored, so isOtherPaymentsEnabled falls back to the disabled/apkMode rules.
                if(debugLogging) Log.w(TAG, "WARNING: Disabling old user mode! (for social network access)");
                oldUser = false;
            }

            //Если для данных игры разрешен альтернативный сервис покупки
            if(isAlternativePaymentsEnabled())
            {
                //Считываем альтернативную ссылку
                alternativeUrl = httpClient.getResponseValue("url");

                // The "url" reply value is read only when alternative payments are enabled;
                // otherwise alternativeUrl stays "" and the native purchase screen is used.
                if(debugLogging) Log.i(TAG, "=> Alternative payments URL: " + alternativeUrl);
            }

            //Если дошли до сюда - все данные получены
            return true;
        }

        /**
         * Обрабатываем выполнение запроса проверки пользователя перед покупкой
         */
        protected void onPostExecute(Boolean res)
        {
            // The early returns come before stopWaiting, so a task that never started, or an
            // activity that is finishing, leaves the wait state to its owner.
            if(debugLogging) Log.d(TAG, "{AsyncStartPurchase.onPostExecute} res="+res);

            //Если процесс не запускался - выходим
            if(!startProcess) return;

            //Если активити закрывается - выходим
            if(isFinishing()) return;

            //Останавливаем ожидание
            stopWaiting();

            //Если запрос не выполнен
            if(!res)
            {
                // A failed request falls back to other payments; the error toast appears only when
                // those are not allowed either.
                if(debugLogging) Log.d(TAG, "**** Identification process failed!");

                //Если не удалось открыть покупку через дополнительные сервисы
                if(!openOtherPayments())
                {
                    //Выводим сообщение об ошибке
                    showToastResource(StringRes.purchase_start_error);
                }

                //Выходим
                return;
            }

            //Проверяем данные пользователя
            if(uid.equals("") || uid.equals("0"))
            {
                // The user goes back to the main page without campaign formatting, as in
                // onPreExecute.
                if(debugLogging) Log.d(TAG, "User undefined! Purchase process cancelled!");

                //Показываем сообщение об ошибке
                showToastResource(StringRes.purchase_start_error);

                //Возвращаемся на главную страницу
                openBrowserUrl(mainUrl);

                //Выходим
                return;
            }

            //Формируем дополнительные данные
            extraData = buildExtraData(uid + "##" + getPurchaseChannel() + "##" + referrerExtra);

            // sessionId is set only here, on success, matching the reset to "" in onPreExecute.
            sessionId = session;

            //Сохраняем текст акции
            BillingGameActivity.this.actionText = actionText;
            // The task's fields shadow the activity's, so each value is copied explicitly;
            // startPurchaseActivity later reads these activity fields.
            BillingGameActivity.this.actionNotify = actionNotify;
            BillingGameActivity.this.actionUrl = actionUrl;
            BillingGameActivity.this.actionLast = actionLast;
            BillingGameActivity.this.logEnabled = logEnabled;
            BillingGameActivity.this.personalText = personalText;
            BillingGameActivity.this.personalUrl = personalUrl;

            //В случае специального теста - тестовые данные
            if(actionText.equals("") && debugLogging && debugMode)
            {
                // Placeholder promo shown only when the server sent no promo text and both
                // debugLogging and debugMode are on; the check uses the task's own actionText.
                BillingGameActivity.this.actionText = "(DEBUG) Текст акции. Длинный текст, возможно на несколько строчек. Как это будет смотреться на разных экранах.";
                BillingGameActivity.this.actionNotify = "(DEBUG) Уведомление об акции";
                BillingGameActivity.this.actionUrl = "http://promo.example/";
                BillingGameActivity.this.actionLast = "1";
            }

            //Если разрешена альтернативная покупка и получена ссылка - используем ее
            if(isAlternativePaymentsEnabled() && alternativeUrl.length() > 0)
            {
                // Branch taken when alternative payments are enabled and the server sent a URL;
                // the purchase then happens in the web view instead of the purchase activity.
                if(debugLogging) Log.d(TAG, "User undefined! Purchase process cancelled!");

                //Сохраняем ссылку для аварийной покупки
                alternativePaymentsUrl = alternativeUrl;

                //Дополняем ссылку для покупки необходимой информацией
                if(alternativePaymentsUrl.indexOf("?") < 0) alternativePaymentsUrl += "?";
                // A "?" is added only when missing, and every parameter starts with "&"; e.g.
                // "pay" becomes "pay?&app=android&lang=EN&country=US…", and "pay?a=1" becomes
                // "pay?a=1&app=android…".
                alternativePaymentsUrl += "&app=android";
                alternativePaymentsUrl += "&lang="+language;
                alternativePaymentsUrl += "&country="+country;
                alternativePaymentsUrl += "&apk="+(apkFlag ? "1" : "0");
                alternativePaymentsUrl += "&debug="+(debugFlag ? "1" : "0");
                alternativePaymentsUrl += "&version="+appVersion;
                alternativePaymentsUrl += "&package="+packageName;
                alternativePaymentsUrl += "&guid="+guid;
                alternativePaymentsUrl += "&currency="+currency;
                // The current page is remembered before navigating, so processBackButton can
                // return to it from the alternative payment page.
                alternativePaymentsUrl += "&uid="+uid;

                //Запоминаем последнюю ссылку перед покупкой
                lastUrlBeforePurchase = currentUrl;

                //Открываем ссылку
                openBrowserUrl(formatCampaign(alternativePaymentsUrl));
            }
            else
            {
                //Если дошли до сюда - все в порядке и мы можем показать процесс покупки
                openPurchase();
            }
        }

        /**
         * Выполняем подготовительные операции
         */
        protected void onPreExecute()
        {
            // Runs on the UI thread. Each early return below leaves startProcess false, which
            // turns doInBackground and onPostExecute into no-ops.
            if(debugLogging) Log.d(TAG, "{AsyncStartPurchase.onPreExecute}");

            //Получаем cookie и регулярное выражение из настроек
            String cookie = cookieManager.getCookie(internalUrl) + ";";
            // Appending ";" gives the regex a delimiter after the last cookie. The loop keeps the
            // last match, so "PHPSESSID=abc; PHPSESSID=def;" yields "def".
            String template = sessionCookiePattern; //Формат сессии

            //Обрабатываем регулярное выражение
            Pattern pattern = Pattern.compile(template);
            Matcher matcher = pattern.matcher(cookie);

            //Ищем данные
            while(matcher.find())
            {
                //Запоминаем найденную сессию
                session = matcher.group(1);
            }

            //Выводим информцию
            if(debugLogging) Log.i(TAG, "template: "+template);
            if(debugLogging) Log.i(TAG, "cookie: "+cookie);
            if(debugLogging) Log.i(TAG, "session: "+session);

            //Если у нас в активити настроено использование в качестве ID сессии пользователя вместо реально сессии
            if(userIdAsSession)
            {
                // Replaces the cookie session entirely; an empty user id still ends the flow
                // through the check below.
                session = getGameUserId();
                if(debugLogging) Log.i(TAG, "Using user ID as session: " + session);
            }

            //Если данные сессии отсутствуют - возвращаемся на главную
            if(session.equals(""))
            {
                //Показываем сообщение об ошибке
                showToastResource(StringRes.purchase_start_error);

                //Возвращаемся на главную страницу
                openBrowserUrl(mainUrl);

                //Выходим
                return;
            }

            //Режим работы
            apkFlag = apkMode;
            // The language sent to the server is the upper-cased gameLanguage value, not the
            // device locale. The country comes from the system configuration, or is "" when there
            // is no locale.
            language = gameLanguage.toUpperCase(); //Язык игры
            // The country comes from the system-wide configuration, not the app's, so an in-app
            // language change does not affect it.
            Locale defaultLocale = Resources.getSystem().getConfiguration().locale;
            // Both are upper-cased, e.g. gameLanguage "en" → "EN" and locale country "us" → "US";
            // a null locale sends "".
            country = defaultLocale == null ? "" : defaultLocale.getCountry().toUpperCase(); //Текущая выбранная страна
            appVersion = String.valueOf(versionCode); //Версия приложения
            packageName = getPackageName(); //Название пакета приложения
            // The qualifier is needed because the task's own guid field shadows the activity's.
            guid = BillingGameActivity.this.guid;
            debugFlag = debugLogging;
            currency = currencyCode;

            //Если уже запущена загрузка процесса - выходим
            if (waitProcessRunning)
            {
                // A wait already in progress stops this start before startProcess is set, so a
                // second tap while one handshake is running does nothing more.
                if (debugLogging) Log.w(TAG, "Already waiting for process! id=" + waitProcessId);
                return;
            }

            //Показываем ожидание
            startWaiting(20);

            //Настолйка значений по умолчанию
            extraData = "";
            // Cleared before the request, so a failed handshake leaves no data from an earlier
            // purchase attempt.
            sessionId = "";

            //Проверяем разрешен ли доступ из социальных сетей
            socialAccess = canShowBrowser();

            //Создаем объект доступа к серверу
            httpClient = new ValsarexApi(getApplicationContext());
            // A fresh client per purchase attempt, set up with the same server values that
            // startPurchaseActivity later passes to the purchase screen.
            httpClient.debug = debugLogging;
            httpClient.configure(valsarexUrl, valsarexProject, valsarexSecret);

            //Процесс запущен
            startProcess = true;

            //Показываем прогресс загрузки
            showLoadingProgress();
        }
    }

    /**
     * Обработчик операции после покупки
     */
    protected void onPurchaseDone(Bundle extra, String purchase, String signature)
    {
        // Hook for subclasses; reached from purchase result 10000 and from PURCHASE_DONE
        // broadcasts, where purchase and signature are empty strings.
        if(debugLogging) Log.i(TAG, "Purchase done event");
    }

    /**
     * Empty here; called from onCreate when the saved currency is fresh and again after a new
     * currency is saved, so subclasses can act on currencyCode.
     */
    public void refreshCurrency()
    {
    }

    /**
     * Идентификатор текущего состояния обработки валюты
     */
    int currencyState = 0; //0 - не начат, 1 - в процессе, 2 - сброс

    /**
     * Клиент для взаимодействия с Google Play Billing
     */
    BillingClient billingClient = null;

    /**
     * Запуск идентификации валюты
     */
    protected void identifyCurrency()
    {
        // Only one identification may run: state 1 refuses a new start, while 0 (idle) and 2
        // (finishing) allow one, and a new start replaces billingClient.
        if(debugLogging) Log.d(TAG, "{Currency} Starting identification...");

        //Проверяем режим
        if(currencyState!=0 && currencyState!=2)
        {
            if(debugLogging) Log.d(TAG, "{Currency} Cant start identification now!");
            return;
        }

        //Меняем режим
        currencyState = 1;

        try
        {
            //Обработчик событий покупки в приложении (не используется)
            PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener()
            {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
                {
                }
            };

            //Выводим отладочную информация
            if(debugLogging) Log.d(TAG, "{Currency} Initialize a BillingClient...");

            //Инициализируем объект для работы с биллингом
            billingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();
        }
        catch(Exception e)
        {
            // If the client cannot be built the state goes straight back to 0 and no stop task is
            // scheduled, since there is nothing to close.
            ErrorLogger.logError(TAG, "{Currency} Problem initializing Billing client!", e);

            // Cleared so stopCurrencyTask and the product callback see that no client exists.
            billingClient = null;
            currencyState = 0;
            return;
        }

        try
        {
            //Выводим отладочную информация
            if(debugLogging) Log.d(TAG, "{Currency} Starting connection...");

            //Подключаемся к GooglePlay
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    //Проверяем код результата
                    if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
                    {
                        // Product details are queried only on an OK setup result; any other code
                        // leaves the process to the 60-second stop task.
                        if(debugLogging) Log.d(TAG, "{Currency} The BillingClient is ready! Checking currecny...");

                        //Составляем список идентификаторов продуктов
                        List<String> skuList = new ArrayList<>();
                        // The list always starts with this fixed id, followed by each
                        // ";"-separated entry of itemsList; e.g. "a;b" gives three ids.
                        skuList.add("android.test.purchased");
                        if(itemsList!=null && itemsList.length()>0)
                        {
                            // split drops trailing empty parts, but an empty part between two ";"
                            // is still added as a product id.
                            String[] items = itemsList.split(";");
                            for(String item: items) skuList.add(item);
                        }

                        //Преобразуем идентификаторы предметов в формат запроса
                        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        // Every id is queried as a one-time in-app product, because the currency
                        // is read from one-time purchase offers.
                        for (String item: skuList)
                        {
                            //Добавляем продукт в список
                            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType(BillingClient.ProductType.INAPP).build());
                        }

                        //Составляем запрос
                        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

                        //Запрашиваем данные продуктов
                        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            // Results are used only while state is still 1, a client exists and
                            // the activity is alive; a late reply after stopCurrencyTask has reset
                            // state to 0 ends up in the else branch below.
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                //Если результат получен и идентификация еще выполняется
                                if(billingResult!=null && currencyState==1 && billingClient!=null && !isFinishing())
                                {
                                    //Проверяем код результата
                                    int responseCode = billingResult.getResponseCode();
                                    // An OK code with a non-null list is processed; any other
                                    // code, or a null list, goes to the error branch.
                                    if(responseCode==BillingClient.BillingResponseCode.OK && productDetailsList!=null)
                                    {
                                        //Если результат пустой
                                        if(productDetailsList.size()==0)
                                        {
                                            if(debugLogging) Log.d(TAG, "{Currency} {querySkuDetailsAsync} Error: SKU list is empty!");

                                            // Every end path sets state 2 and closes the client
                                            // after one second, earlier than the 60-second limit.
                                            currencyState = 2;
                                            handler.postDelayed(stopCurrencyTask, 1000);

                                            return;
                                        }

                                        //Обрабатываем данные
                                        for(int i=0; i<productDetailsList.size(); i++)
                                        {
                                            //Получаем предмет из списка
                                            ProductDetails details = productDetailsList.get(i);

                                            //Если данные получены
                                            if(details!=null)
                                            {
                                                //Получаем данные разовой покупки
                                                ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

                                                //Если данные получены
                                                if(offerDetails!=null)
                                                {
                                                    //Выводим отладочную информацию
                                                    if (debugLogging) Log.d(TAG, "{Currency} Item: " + details.getProductId() + "=" + offerDetails.getFormattedPrice()+ " currency=" + offerDetails.getPriceCurrencyCode());

                                                    //Получаем идентифкатор валюты
                                                    String identifiedCurrencyCode = offerDetails.getPriceCurrencyCode();
                                                    // The first product offering a non-empty currency
                                                    // code wins; the loop then breaks, so later products
                                                    // are never read.
                                                    if(identifiedCurrencyCode!=null && identifiedCurrencyCode.length()>0)
                                                    {
                                                        if(debugLogging) Log.d(TAG, "{Currency} Identified currency: " + identifiedCurrencyCode);

                                                        //Сохраняем данные
                                                        currencyCode = identifiedCurrencyCode.toUpperCase();
                                                        // Stamped with server time, the clock onCreate uses
                                                        // for its five-day age check.
                                                        currencyTime = GameUtil.getServerTime();

                                                        if(debugLogging) Log.d(TAG, "{Currency} Saving values");

                                                        //Сохраняем данные в настройках
                                                        try
                                                        {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            editor.putString("currecny_code", currencyCode);
                                                            editor.putLong("currecny_time", currencyTime);
                                                            // A failure to save only logs; the new values are
                                                            // still held in memory and passed on to
                                                            // refreshCurrency.
                                                            applySharedPreferences(editor);
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            ErrorLogger.logError(TAG, "{Currency} Problem saving values!", e);
                                                        }

                                                        //Продолжаем обрабатывать данные
                                                        refreshCurrency();

                                                        // Stops at the first usable currency; if no product
                                                        // has one, currencyCode keeps its previous value.
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        //Выходим
                                        currencyState = 2;
                                        // Reached both after a currency was found and when no
                                        // product had one.
                                        handler.postDelayed(stopCurrencyTask, 1000);
                                    }
                                    else
                                    {
                                        // A failed query is logged with the billing code and debug
                                        // message, then handled like the other end paths.
                                        if(debugLogging) Log.d(TAG, "{Currency} {querySkuDetailsAsync} Error: (" + responseCode + ") " + billingResult.getDebugMessage());

                                        currencyState = 2;
                                        handler.postDelayed(stopCurrencyTask, 1000);

                                        return;
                                    }
                                }
                                else
                                {
                                    // Also covers a late reply after identification was stopped or
                                    // the activity began finishing.
                                    if(debugLogging) Log.d(TAG, "{Currency} {billingResult} is null! Error preparing items list!");

                                    currencyState = 2;
                                    handler.postDelayed(stopCurrencyTask, 1000);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // A disconnect only logs; it neither reconnects nor changes the state, and the
                    // scheduled stop task still cleans up.
                    if(debugLogging) Log.d(TAG, "{IdentifyCurrency} WARNING: Billing service disconnected!");
                }
            });
        }
        catch(Exception e)
        {
            // If starting the connection throws, the state moves to 2 and the normal stop task
            // cleans up after one second.
            ErrorLogger.logError(TAG, "{Currency} Problem making connection to GooglePlay!", e);

            currencyState = 2;
            handler.postDelayed(stopCurrencyTask, 1000);
            return;
        }

        //Запускаем завершение процесса
        handler.postDelayed(stopCurrencyTask, 60000);
    }

    /**
     * Задание для остановки задачи идентификации валют
     */
    private Runnable stopCurrencyTask = new Runnable() {

        // Shared stop step for identification. A second posting (the 1-second stop and the
        // 60-second stop can both be queued) finds the client null and returns without doing
        // anything.
        @Override
        public void run()
        {
            if(debugLogging) Log.d(TAG, "{Currency} Task: taskStopCurrencyIdentification");

            //Проверяем состояние
            if(currencyState==0 || billingClient==null)
            {
                // State 0 or a null client means cleanup already happened or nothing started.
                if(debugLogging) Log.d(TAG, "{Currency} Identification process not started!");
                return;
            }

            //Завершаем работу
            try
            {
                // endConnection errors are only logged, so the reset below always runs.
                billingClient.endConnection();
            }
            catch(Exception e)
            {
                ErrorLogger.logError(TAG, "{Currency} Problem ending connection!", e);
            }

            //Обнуляем все данные
            billingClient = null;
            // Back to 0, so identifyCurrency can start again.
            currencyState = 0;

            if(debugLogging) Log.d(TAG, "{Currency} Task finished");
        }
    };

    //=======================================[======================]=======================

    class SendPurchaseLogTask extends AsyncTask<Void, Void, Boolean>
    {
        //Информация о том что процесс был запущен
        boolean startProcess = false;

        //Данные для запроса
        private ValsarexApi httpClient;

        /**
         * Sends the request prepared in onPreExecute; the result is judged in onPostExecute from
         * the client's fields, not from this return value.
         */
        protected Boolean doInBackground(Void... params)
        {
            //Если нет данных для запуска процесса - выходим
            if(!startProcess) return false;

            //Отправляем запрос на сервер
            httpClient.sendRequest();

            //Если дошли до сюда - все в порядке
            return true;
        }

        /**
         * Обрабатываем результат отправки лога
         */
        protected void onPostExecute(Boolean res)
        {
            //Если процесс запускался и активити не закрывается
            if(startProcess && !isFinishing())
            {
                //Если запрос не выполнен и ошибки не получено - повторяем попытку через минуту
                if(!httpClient.success && httpClient.errorCode == 0)
                {
                    // Only a failure without a server error code is retried after one minute,
                    // keeping lastLog; any server answer, even an error, clears the log.
                    handler.postDelayed(sendLogTask, 60000);
                }
                else
                {
                    //Запрос обработан и мы можем удалить сохраненный лог
                    lastLog = "";
                }
            }

            //Сбрасываем флаг отправки
            sendingLog = false;
        }

        //Подгорвка данных
        protected void onPreExecute()
        {
            //Если уже выполняется процесс - выходим
            if(sendingLog) return;

            //Получаем данные
            sendingLog = true;
            // The server URL and project are reread from resources; the secret comes from the
            // activity field.
            String wskUrl = getString(StringRes.valsarex_url);
            String wskProject = getString(StringRes.valsarex_project);
            // With no server configured, or no log to send, startProcess stays false, so nothing
            // is sent and onPostExecute just clears sendingLog.
            if(isNullOrEmpty(wskUrl) || isNullOrEmpty(wskProject)) return;

            //Если данных отправки нет - выходим
            if(isNullOrEmpty(lastLog)) return;

            //Проверяем подключение к сети
            if(!GameUtil.isOnline(BillingGameActivity.this))
            {
                // Offline, the same Runnable is posted again for one minute later, so sending is
                // retried until the network returns.
                if(debugLogging) Log.d(TAG, "[taskSendPurchaseLog] No network connectoin!");

                //Повторяем попытку отправки информации через минуту
                handler.postDelayed(sendLogTask, 60000);

                return;
            }

            //Создаем запрос для взаимодействия с сервером
            httpClient = new ValsarexApi(getApplicationContext());
            httpClient.debug = debugLogging;
            // Built only after every check has passed, since onPostExecute reads this client only
            // when startProcess is true.
            httpClient.configure(wskUrl, wskProject, valsarexSecret);

            //Получаем данные локали
            String currentCountry = getResources().getConfiguration().locale.getCountry();
            // Unlike StartPurchaseTask, country and language come from the app's resource
            // configuration and are sent as returned, without upper-casing.
            String currentLang = getResources().getConfiguration().locale.getLanguage();

            //Формируем запрос
            httpClient.setAction("log");
            httpClient.addParam("package_name", packageName);
            httpClient.addParam("version_code", String.valueOf(versionCode));
            httpClient.addParam("version_name", versionName);
            httpClient.addParam("version_extra", installReferrer);

            httpClient.addParam("referrer_channel", getPurchaseChannel());
            httpClient.addParam("referrer_extra", referrerExtra);
            httpClient.addParam("referrer_url", referrerUrl);

            httpClient.addParam("os_type", "android");
            httpClient.addParam("os_version", Build.VERSION.RELEASE);
            httpClient.addParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
            httpClient.addParam("brand", Build.BRAND);
            httpClient.addParam("model", Build.MODEL);
            httpClient.addParam("country", currentCountry);
            httpClient.addParam("lang", currentLang);
            // The log text received from the purchase screen is sent unchanged next to the device
            // and install details.
            httpClient.addParam("log", lastLog);
            httpClient.addParam("debug", debugLogging ? "1" : "0");

            //Запускаем запрос
            startProcess = true;
        }
    }
}
