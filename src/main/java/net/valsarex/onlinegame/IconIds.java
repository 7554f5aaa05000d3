package net.valsarex.onlinegame;

public abstract class IconIds {
    /**
     * Fixed resource ids; AlarmReceiver passes iconLarge as a layout to RemoteViews.
     */
    public static final int iconLarge = 2131230723;
    public static final int iconSmall = 2131230724;
    public static final int iconTint = 2131230729;
    public static final int iconBadge = 2131230750;
};
