/*
 * Names eight string ids of net.valsarex.onlinegame's R; appName uses the resource name app_name,
 * which app.billing's StringRes also uses, though each class reads it from its own package's R.
 */
package net.valsarex.onlinegame;

/**
 * String resources read by the reminder and notification receiver.
 */
public abstract class Strings {
    public static final int appName = R.string.app_name;
    public static final int customPushView = R.string.custom_push_view;
    public static final int customPushHtml = R.string.custom_push_html;
    public static final int customPushHtmlFormat = R.string.custom_push_html_format;
    public static final int customPushIcons = R.string.custom_push_icons;
    public static final int alarmMessages = R.string.alarm_messages;
    public static final int notifyAction = R.string.notify_action;
    public static final int apiServer = R.string.api_server;
}
