package net.valsarex.onlinegame;

public abstract class IconIds {
    /**
     * Fixed resource ids; pushNotificationLayout is the layout that AlarmReceiver gives RemoteViews.
     */
    public static final int pushNotificationLayout = 2131230723;
    public static final int iconSmall = 2131230724;
    public static final int iconTint = 2131230729;
    public static final int iconBadge = 2131230750;
};
