/*
 * Handles a recurring alarm broadcast and may post one reminder notification, only between hours
 * 11 and 21. onReceive applies the saved language and loads the alarm state kept in the
 * "AlarmReceiver" preferences. It counts online checks and, once the interval for the current
 * stage has passed, picks the next message from a ';'-separated resource. When online, allowed by
 * counter and config, and holding a full set of session ids, it calls goAsync and starts a thread
 * on run(). run() queries the API and may replace the message with action text, then calls
 * sendNotification and finishes the pending result. Otherwise onReceive calls sendNotification
 * itself.
 */
package net.valsarex.onlinegame.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import app.push.GameUtil;
import app.push.ValsarexApi;

import androidx.core.app.NotificationCompat;

import ipc.PendingIntentFlags;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.valsarex.onlinegame.DrawableIds;
import net.valsarex.onlinegame.ViewIds;
import net.valsarex.onlinegame.IconIds;
import net.valsarex.onlinegame.SmallIconIds;
import net.valsarex.onlinegame.Strings;

import logging.ErrorLogger;

import org.json.JSONObject;

/**
 * The receiver is also the Runnable. The thread started in onReceive runs on this same instance
 * and reads the fields onReceive filled in: context, settingsName, pendingMessage, currentAction,
 * actionRequest and pendingResult.
 */
public class AlarmReceiver extends BroadcastReceiver implements Runnable {

    /**
     * This flag is static, so it is shared by every instance. onReceive clears it once the hour
     * check passes, and run() sets it when it adopts new action text. sendNotification reads it to
     * choose the page=action launch URI and, with custom icons, icon 1.
     */
    public static boolean actionPending = false;
    /**
     * When true, run() notifies even if the new action text equals the stored current_action.
     * Without it, repeated action text is dropped.
     */
    public static boolean alwaysNotify = false;

    /**
     * onReceive sets this from the receiver debug setting and sendNotification overwrites it from
     * the general one. Nearly all logging here checks it.
     */
    public boolean debug = false;
    /**
     * Kept so run() can still write preferences and post the notification after onReceive has
     * returned.
     */
    public Context context = null;
    /**
     * Set in onReceive to the package name plus "_preferences". run() writes current_action and
     * current_action_url to the same file that onReceive read them from.
     */
    public String settingsName = "";
    /**
     * An empty value means nothing is posted. onReceive fills it from the alarm messages, and
     * run() may replace it with action text.
     */
    public String pendingMessage = "";
    /**
     * The action text stored by an earlier run. run() compares new text against it so the same
     * action is not announced twice.
     */
    public String currentAction = "";

    /**
     * Built only when every session value is present. run() sends it; if it is null, run() skips
     * the request and goes straight to the notification.
     */
    public ValsarexApi actionRequest = null;
    /**
     * Holds the result from goAsync. run() calls finish() on it last, after the notification.
     */
    private PendingResult pendingResult = null;

    private NotificationManager mNotificationManager;

    /**
     * Posts notification id 1, so each call replaces the previous one instead of adding another.
     * It returns early on a null context or null or empty text, and any exception inside ends in a
     * log line with nothing posted. The launch target, the custom view and the builder type depend
     * on actionPending, on three "1"-valued config strings and on the SDK level.
     */
    public void sendNotification(Context _context, String _text) {
        ErrorLogger.init(_context);
        // This replaces the receiver-level flag set in onReceive, so logging after this call,
        // including the rest of run(), follows the general debug setting.
        debug = ErrorLogger.isDebugEnabled();

        if (debug) Log.i("WSK:AlarmReceiver", "{sendNotification}");

        if (_context == null || _text == null || _text.length() == 0) {
            if (debug) Log.w("WSK:AlarmReceiver", "{sendNotification} WARNING: Wrong parameters!");
            return;
        }

        try {
            mNotificationManager = (NotificationManager)
                    _context.getSystemService(Context.NOTIFICATION_SERVICE);

            final String packageName = _context.getPackageName();
            Intent launchIntent;
            // The query page=action or page=game tells MainActivity which screen the tap should
            // open.
            if (actionPending) {
                launchIntent = new Intent(
                        "ACTION_VIEW",
                        Uri.parse("omgame://notification?page=action"));
            } else {
                launchIntent = new Intent(
                        "ACTION_VIEW",
                        Uri.parse("omgame://notification?page=game"));
            }
            // Naming the component makes the intent explicit, so it reaches MainActivity in this
            // package rather than depending on the action string matching a filter.
            launchIntent.setClassName(packageName, packageName + ".MainActivity");
            // Request code 0 means every call reuses the same PendingIntent slot.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    _context,
                    0,
                    launchIntent,
                    PendingIntentFlags.MUTABLE_FLAG);

            final String title = _context.getString(Strings.appName);
            // For example, app name "Game" and text "Hi" give "Game: Hi". This combined string is
            // the ticker and, below SDK 26, the big-text body.
            final String message = title + ": " + _text;

            // Each flag is on only when its string resource is exactly "1". Any other value,
            // including "true", leaves it off.
            final boolean pushCustom = _context.getString(Strings.customPushView).equals("1");
            final boolean pushHtml = _context.getString(Strings.customPushHtml).equals("1");

            // This is built on every call but used only when both custom view and HTML are on. The
            // format gets the title first and the text second; for example, "<b>%s</b> %s" with
            // "Game" and "Hi" gives "<b>Game</b> Hi".
            final String htmlText = String.format(_context.getString(Strings.customPushHtmlFormat), title, _text);

            RemoteViews remoteView = null;
            if (pushCustom) {
                if (debug) Log.i("WSK:AlarmReceiver", "{sendNotification} Using custom push view...");
                final String customPushIconsString = _context.getString(Strings.customPushIcons);
                // If parsing fails, this stays 0 and the default icon is used.
                int customPushIcons = 0;
                try {
                    customPushIcons = Integer.parseInt(customPushIconsString);
                } catch (Exception e) {
                    Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
                    Log.w("WSK:AlarmReceiver", "WARNING: {R.string.custom_push_icons} is incorrect: " + customPushIconsString);
                }
                int customIconId = DrawableIds.pushIconDefault;
                if (customPushIcons > 0) {
                    // Math.random() is in [0,1), so the result runs from 1 to customPushIcons. For
                    // example, with 3 icons, 0.7 gives floor(2.1)+1 = 3. Counts above 8 can
                    // produce indices with no case, and those keep the default icon.
                    final int iconIndex = (int) Math.floor((Math.random() * customPushIcons)) + 1;
                    if (debug)
                        Log.i("WSK:AlarmReceiver", "{sendNotification} Custom icon index: " + iconIndex);
                    switch (iconIndex) {
                        case 1:
                            customIconId = DrawableIds.pushIcon1;
                            break;
                        case 2:
                            customIconId = DrawableIds.pushIcon2;
                            break;
                        case 3:
                            customIconId = DrawableIds.pushIcon3;
                            break;
                        case 4:
                            customIconId = DrawableIds.pushIcon4;
                            break;
                        case 5:
                            customIconId = DrawableIds.pushIcon5;
                            break;
                        case 6:
                            customIconId = DrawableIds.pushIcon6;
                            break;
                        case 7:
                            customIconId = DrawableIds.pushIcon7;
                            break;
                        case 8:
                            customIconId = DrawableIds.pushIcon8;
                            break;
                        default:
                            break;
                    }
                    // An action notification always shows icon 1, but only when customPushIcons is
                    // above 0. With a count of 0, the default icon is used even for actions.
                    if (actionPending) {
                        customIconId = DrawableIds.pushIcon1;
                    }
                }

                // Builds the view from IconIds.pushNotificationLayout. The ViewIds constants must
                // name views inside that layout for the setters below to find them.
                remoteView = new RemoteViews(packageName, IconIds.pushNotificationLayout);
                remoteView.setImageViewResource(
                        ViewIds.pushIcon,
                        customIconId);
                // RemoteViews cannot call view methods directly. setInt with the method name makes
                // the root view call setBackgroundResource with this drawable id.
                remoteView.setInt(
                        ViewIds.pushRoot,
                        "setBackgroundResource",
                        DrawableIds.pushBackground);
                remoteView.setTextViewText(
                        ViewIds.pushTitle,
                        title);
                // With HTML on, the text shown is the formatted htmlText rendered by
                // Html.fromHtml, which includes the title again, rather than the plain text alone.
                remoteView.setTextViewText(
                        ViewIds.pushText,
                        !pushHtml ? _text : Html.fromHtml(htmlText));
            }

            // Notification channels exist only from SDK 26, so older devices take the compat
            // builder without a channel.
            if (Build.VERSION.SDK_INT < 26) {
                if (debug) Log.i("WSK:AlarmReceiver", "{sendNotification} Using builder SDK<26 ...");
                Bitmap icon = null;
                // This builder adds the default sound. The SDK 26 branch gets its sound from the
                // channel's high importance instead.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setSmallIcon(SmallIconIds.smallIconId)
                        .setContentTitle(title)
                        .setTicker(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(_text);

                // setContent swaps the standard collapsed layout for the custom view. Title and
                // text are still set above for the ticker and for other surfaces.
                if (pushCustom) {
                    builder.setContent(remoteView);
                }

                // A failed decode only loses the large icon. The notification is still posted.
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    icon = BitmapFactory.decodeResource(_context.getResources(), DrawableIds.largeIcon, o);
                    builder.setLargeIcon(icon);
                } catch (Exception e) {
                    if (debug)
                        ErrorLogger.logException("WSK:AlarmReceiver", "WARNING: Cant prepare icon bitmap!", e);
                }

                builder.setContentIntent(contentIntent);

                // The same id, 1, is used in both branches, so a later alarm or action
                // notification replaces the one already shown.
                mNotificationManager.notify(
                        1,
                        builder.build());
            } else {
                if (debug) Log.i("WSK:AlarmReceiver", "{sendNotification} Using builder SDK>=26 ...");
                // The channel is created on every call. For an id that already exists with the
                // same values, the platform performs no operation and keeps the user's settings
                // for it.
                final String channel = "default";
                NotificationChannel mChannel = new NotificationChannel(
                        channel,
                        "Channel Name",
                        NotificationManager.IMPORTANCE_HIGH);
                // Creating the channel must come before building and notifying on it, or the
                // notification has no valid channel on SDK 26 and above.
                mNotificationManager.createNotificationChannel(mChannel);
                Notification.Builder builder = new Notification.Builder(_context, channel)
                        .setChannelId(channel)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(SmallIconIds.smallIconId)
                        .setColor(0xFF000000)
                        .setContentTitle(title)
                        .setTicker(message)
                        .setContentText(_text);

                if (pushCustom) {
                    builder.setCustomContentView(remoteView);
                }

                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    Bitmap icon = BitmapFactory.decodeResource(_context.getResources(), DrawableIds.largeIcon, o);
                    builder.setLargeIcon(icon);
                } catch (Exception e) {
                    if (debug)
                        ErrorLogger.logException("WSK:AlarmReceiver", "WARNING: Cant prepare icon bitmap!", e);
                }

                builder.setContentIntent(contentIntent);

                mNotificationManager.notify(
                        1 /* id */,
                        builder.build());
            }
        } catch (Exception e) {
            Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
            Log.w("WSK:AlarmReceiver", "WARNING: Problem sending notification!");
        }
    }

    @Override
    public void onReceive(Context _context, Intent _intent) {
        // Stored for run(), which has no parameters and needs a context after onReceive returns.
        context = _context;
        ErrorLogger.init(_context);
        // Uses the receiver-specific debug setting. sendNotification later replaces it with the
        // general one.
        debug = ErrorLogger.isReceiverDebugEnabled();

        if (debug) Log.i("WSK:AlarmReceiver", "{onReceive}");

        final Date now = Calendar.getInstance().getTime();
        // Gives the local hour from 0 to 23 through the deprecated Date.getHours.
        final int cHour = now.getHours();
        if (debug) Log.i("WSK:AlarmReceiver", "{onReceive} Current hour: " + cHour);

        // Only hours 11 through 21 go on. For example, 10:59 gives 10 and 22:05 gives 22, and both
        // return here before any counter or alarm state changes.
        if (cHour < 11 || cHour > 21) {
            if (debug) Log.i("WSK:AlarmReceiver", "{onReceive} Alert notification skipped by hours limit!");
            return;
        }

        // Clears any action state left in the static flag, so this alarm starts as an ordinary
        // reminder until run() finds new action text.
        actionPending = false;

        // This is the file name the default preference manager uses. Here it holds lang, feedback,
        // the current_* session values and current_action.
        settingsName = _context.getPackageName() + "_preferences";
        if (debug) Log.i("WSK:AlarmReceiver", "Settings ID: " + settingsName);

        final SharedPreferences sharedPrefs = _context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        String languageString = "";
        try {
            languageString = sharedPrefs.getString("lang", "");
        } catch (Exception e) {
            if (debug) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
            if (debug) Log.w("WSK:AlarmReceiver", "WARNING: Problem reading app settings!");
        }
        Log.i("WSK:AlarmReceiver", "Current language: " + languageString);

        // Setting both the default Locale and the resource configuration makes later getString
        // calls, such as the alarm messages and the app name, return the user's chosen language.
        // An empty lang keeps the system language.
        if (languageString.length() > 0) {
            try {
                Locale locale = new Locale(languageString);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setToDefaults();
                config.setLocale(locale);
                _context.getResources().updateConfiguration(
                        config,
                        _context.getResources().getDisplayMetrics());
            } catch (Exception e) {
                ErrorLogger.logException("WSK:AlarmReceiver", "Problem setting locale language!", e);
            }
        }

        // Every value defaults to 0, both when a key is missing and when reading throws. A zero
        // alarmed time is treated below as a first run.
        int currentIndex = 0;
        int currentMessage = 0;
        long alarmedTimeMills = 0;
        long checkCounter = 0;
        try {
            final SharedPreferences alarmPrefs = _context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
            currentIndex = alarmPrefs.getInt("ar_index", 0);
            currentMessage = alarmPrefs.getInt("ar_msg", 0);
            alarmedTimeMills = alarmPrefs.getLong("ar_alarmed", 0);
            checkCounter = alarmPrefs.getLong("ar_counter", 0);
        } catch (Exception e) {
            if (debug) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
            if (debug) Log.w("WSK:AlarmReceiver", "WARNING: Problem reading parameters!");
        }
        Log.i("WSK:AlarmReceiver", "Current parameters: index=" + currentIndex + " msg=" + currentMessage + " alarmed=" + alarmedTimeMills);

        // The counter counts only checks made while online, and it is saved right away even if
        // nothing else is saved. The action-request gate below uses it.
        if (GameUtil.isOnline(_context)) {
            checkCounter++;
        } else {
            if (debug) Log.i("WSK:AlarmReceiver", "NOTE: Without network counter not incremented!");
        }
        if (debug) Log.i("WSK:AlarmReceiver", "Counter: " + checkCounter);
        try {
            SharedPreferences.Editor editor = _context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE).edit();
            editor.putLong("ar_counter", checkCounter);
            editor.apply();
        } catch (Exception e) {
            if (debug) ErrorLogger.logException("WSK:AlarmReceiver", "Problem saving counter!", e);
        }

        boolean needToSave = false;

        final long now_mills = Calendar.getInstance().getTimeInMillis();

        // First alarm
        if (alarmedTimeMills == 0) {
            // Starting the clock now means the first run never notifies. With stage 0 at two days,
            // the first message comes at the first alarm inside the hour window at least two days
            // later.
            alarmedTimeMills = now_mills;
            needToSave = true;
            currentIndex = 0;
        }

        // Periods by stage: 0 and 1 wait 2 days (172,800,000 ms), 2 waits 3 days (259,200,000 ms)
        // and 3 waits 4 days (345,600,000 ms). All fit in int arithmetic. At stage 4 and above the
        // period stays 0, so the check below never passes again.
        long checkPeriod = 0;
        if (currentIndex == 3) {
            checkPeriod = 172800 * 1000 * 2;
        } else if (currentIndex == 2) {
            checkPeriod = 172800 * 1000 + 86400 * 1000;
        } else if (currentIndex == 1) {
            checkPeriod = 86400 * 1000 * 2;
        } else if (currentIndex == 0) {
            checkPeriod = 86400 * 1000 * 2;
        }
        if (checkPeriod == 0) {
            if (debug) Log.i("WSK:AlarmReceiver", "Period undefined!");
        }

        // For example, at stage 1 with the last message 2.5 days ago, 2.5 days is at least 2 days.
        // The message goes out and the stage becomes 2, which then waits 3 days from now.
        if (checkPeriod > 0 && (now_mills - alarmedTimeMills) >= checkPeriod) {
            needToSave = true;
            currentIndex++;

            if (debug) Log.i("WSK:AlarmReceiver", "Notification needed! Index: " + (currentIndex - 1));

            final String messagesString = _context.getString(Strings.alarmMessages);
            // For example, "A;B;C" splits into 3 messages. A stored index of 3, or a negative one,
            // is reset to 0 and picks "A", and the next index saved is 1, so messages cycle in
            // order.
            final String[] messages = messagesString.split(";");
            if (currentMessage < 0) {
                currentMessage = 0;
            }
            if (currentMessage >= messages.length) {
                currentMessage = 0;
            }
            pendingMessage = messages[currentMessage];
            if (debug) Log.i("WSK:AlarmReceiver", "Message: [" + currentMessage + "] " + pendingMessage);

            currentMessage++;
            // The next period is measured from this message, not from the first alarm.
            alarmedTimeMills = now_mills;
        } else {
            if (debug) Log.i("WSK:AlarmReceiver", "Notification not needed! [period]: " + checkPeriod + " [mills]:" + now_mills + " [alarmed]:" + alarmedTimeMills + " [mills-alarmed]:" + (now_mills - alarmedTimeMills));
        }
        // The time, stage and message index are written only when something changed: a first run
        // or a chosen message. The counter was saved separately above.
        if (needToSave) {
            if (debug) Log.i("WSK:AlarmReceiver", "Saving alarm parameters...");
            try {
                SharedPreferences.Editor editor = _context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE).edit();
                editor.putLong("ar_alarmed", alarmedTimeMills);
                editor.putInt("ar_index", currentIndex);
                editor.putInt("ar_msg", currentMessage);
                editor.apply();
            } catch (Exception e) {
                if (debug) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
                if (debug) Log.w("WSK:AlarmReceiver", "WARNING: Problem saving parameters!");
            }
        }

        // These defaults allow the action request on every online check unless the feedback JSON
        // says otherwise. A parse error leaves checksCount at 1.
        int checksCount = 1;
        boolean notifyAction = true;
        final String feedbackString = sharedPrefs.getString("feedback", "");
        if (debug)
            Log.d("WSK:AlarmReceiver", "{onReceive} feedbackString: " + feedbackString);
        if (feedbackString.length() > 0) {
            try {
                JSONObject feedback = new JSONObject(feedbackString);
                final String notifyActionCheckString = feedback.optString("notify_action_check");
                if (debug)
                    Log.d("WSK:AlarmReceiver", "{onReceive} notifyActionCheckString: " + notifyActionCheckString);
                // For example, "3" allows the request only when checkCounter is a multiple of 3
                // (3, 6, 9 and so on). An empty value keeps 1, and a non-number throws into the
                // catch.
                checksCount = notifyActionCheckString.length() > 0 ? Integer.valueOf(notifyActionCheckString) : 1;
            } catch (Exception e) {
                if (debug) ErrorLogger.logException("WSK:AlarmReceiver", "WARNING: Cant prepare feedback params!", e);
            }
        }
        if (debug)
            Log.d("WSK:AlarmReceiver", "{onReceive} Notify action check value: " + checksCount);

        // A value of 0 or below disables action requests entirely, and it also avoids a modulo by
        // zero.
        if (checksCount > 0) {
            if (checkCounter % checksCount == 0) {
                if (debug) Log.d("WSK:AlarmReceiver", "{onReceive} Notify action allowed by counter");
            } else {
                notifyAction = false;
            }
            // Even when the counter allows it, the request runs only if the notifyAction resource
            // is exactly "1".
            boolean notifyActionEnabled = _context.getString(Strings.notifyAction).equals("1");
            if (!notifyActionEnabled) {
                notifyAction = false;
                if (debug) Log.d("WSK:AlarmReceiver", "{onReceive} Notify disabled by config");
            }
        } else {
            notifyAction = false;
        }

        if (GameUtil.isOnline(_context) && notifyAction) {
            if (debug)
                Log.d("WSK:AlarmReceiver", "{onReceive} Request for user state and action data...");
            final String apiServer = _context.getString(Strings.apiServer);
            final String current_pid = sharedPrefs.getString("current_pid", "");
            final String current_xid = sharedPrefs.getString("current_xid", "");
            final String current_sid = sharedPrefs.getString("current_sid", "");
            final String current_uid = sharedPrefs.getString("current_uid", "");
            currentAction = sharedPrefs.getString("current_action", "");
            // Every session value must be non-empty and the uid must not be "0". Otherwise no
            // request is built and any alarm message is posted directly below.
            if (apiServer.length() > 0
                    && current_pid.length() > 0
                    && current_xid.length() > 0
                    && current_sid.length() > 0
                    && current_uid.length() > 0
                    && !current_uid.equals("0")) {
                actionRequest = new ValsarexApi(_context);
                actionRequest.debug = debug;
                actionRequest.configure(apiServer, current_pid, current_xid);
                actionRequest.setAction("action");
                actionRequest.addParam("session", current_sid);
                actionRequest.addParam("action_check", "1");
                // Connect and read each time out after 5000 ms. This bounds how long the
                // background thread keeps the async result open.
                actionRequest.connectTimeout = 5000;
                actionRequest.readTimeout = 5000;

                // The request runs on a new thread. run() then sends pendingMessage, so returning
                // here avoids posting it twice.
                // goAsync keeps the receiver alive until run() finishes the request and the notification.
                pendingResult = goAsync();
                Thread requestThread = new Thread(this);
                requestThread.start();

                return;
            } else {
                if (debug) Log.i("WSK:AlarmReceiver", "{onReceive} No conditions for request!");
            }
        } else {
            if (debug) Log.i("WSK:AlarmReceiver", "{onReceive} No network connectoin or action request not allowed!");
        }

        // This is reached only when no request thread was started. An empty message, meaning no
        // period elapsed, posts nothing.
        if (pendingMessage.length() > 0) {
            sendNotification(_context, pendingMessage);
        }
    }

    /**
     * Runs on the thread from onReceive. It sends the request, decides whether its action text
     * replaces pendingMessage, posts at most one notification and only then finishes the async
     * result.
     */
    @Override
    public void run() {
        if (debug) Log.i("WSK:AlarmReceiver", "{@} This is runnable thread!");
        if (debug) Log.i("WSK:AlarmReceiver", "{@} We know that text is: " + pendingMessage);

        if (debug) Log.i("WSK:AlarmReceiver", "{@} Sending API request...");
        if (actionRequest != null) {
            actionRequest.sendRequest();
        }
        // The result counts only if the request is no longer in progress, reported success and has
        // error code 0. Anything else keeps the alarm message, if there is one.
        if (actionRequest != null
                && !actionRequest.requestInProgress
                && actionRequest.success
                && actionRequest.errorCode == 0) {
            final String uid = actionRequest.getResponseValue("uid");
            String actionText = actionRequest.getResponseValue("action_text");
            final String actionURL = actionRequest.getResponseValue("action_url");
            String personalActionText = actionRequest.getResponseValue("personal_promo_text");
            if (debug) Log.i("WSK:AlarmReceiver", "=> Action text: " + actionText);
            if (debug) Log.i("WSK:AlarmReceiver", "=> Personal text: " + personalActionText);
            if (debug) Log.i("WSK:AlarmReceiver", "=> Action url: " + actionURL);
            // Only one trailing dot is removed. For example, "Sale today." becomes "Sale today",
            // and "Wow.." becomes "Wow.".
            if (actionText.endsWith(".")) {
                actionText = actionText.substring(0, actionText.length() - 1);
                if (debug)
                    Log.i("WSK:AlarmReceiver", "=> Action text updated: [" + actionText + "]");
            }
            if (actionText.length() <= 0) {
                actionText = "";
            }
            // The personal text falls back to the general action text, so a response with only
            // action_text still produces a message.
            if (personalActionText.length() <= 0) {
                personalActionText = actionText;
            }

            // Notifying is skipped when there is no text, when the uid is "0", or when the text
            // equals the stored current_action and alwaysNotify is off. For example, a stored
            // "Sale today" with the same new text posts only the alarm message, if one was chosen.
            if (personalActionText.length() == 0
                    || uid.equals("0")
                    || (personalActionText.equals(currentAction)
                    && !alwaysNotify)) {
                if (debug)
                    Log.d("WSK:AlarmReceiver", "{onReceive} Action text is the same or impossible to show action! No need to notify");
            } else {
                // The action text replaces any alarm message, and the flag switches
                // sendNotification to the action page and icon. The text and URL are stored so the
                // next run can detect a repeat.
                pendingMessage = personalActionText;
                actionPending = true;
                if (debug) Log.i("WSK:AlarmReceiver", "Saving action text...");
                try {
                    SharedPreferences.Editor editor = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE).edit();
                    editor.putString("current_action", personalActionText);
                    editor.putString("current_action_url", actionURL);
                    editor.apply();
                } catch (Exception e) {
                    if (debug) Log.e("WSK:AlarmReceiver", "EXCEPTION: " + e.getMessage());
                    if (debug) Log.w("WSK:AlarmReceiver", "WARNING: Problem saving action text!");
                }
            }
        } else {
            if (debug) Log.i("WSK:AlarmReceiver", "{onReceive} Something wrong with request!");
        }

        if (debug) Log.i("WSK:AlarmReceiver", "{@} Actions done!");

        // This posts whatever pendingMessage now holds: new action text, the alarm message, or
        // nothing if both are empty.
        if (pendingMessage != null && pendingMessage.length() > 0) {
            sendNotification(context, pendingMessage);
        }
        // finish() comes last, so the broadcast stays alive through the request and the
        // notification. It is null only if run() is entered without onReceive having called
        // goAsync.
        if (pendingResult != null) pendingResult.finish();
    }
}
