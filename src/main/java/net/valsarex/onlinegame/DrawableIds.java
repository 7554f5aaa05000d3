/*
 * Lists the custom push view's drawable ids from net.valsarex.onlinegame's R: a default icon,
 * eight numbered icons, a background and a large icon. Each constant holds only an id to pass to
 * the resource or notification APIs.
 */
package net.valsarex.onlinegame;

/**
 * Images of the custom push notification.
 */
public abstract class DrawableIds {
    public static final int pushIconDefault = R.drawable.push_icon_default;
    public static final int pushIcon1 = R.drawable.push_icon_1;
    public static final int pushIcon2 = R.drawable.push_icon_2;
    public static final int pushIcon3 = R.drawable.push_icon_3;
    public static final int pushIcon4 = R.drawable.push_icon_4;
    public static final int pushIcon5 = R.drawable.push_icon_5;
    public static final int pushIcon6 = R.drawable.push_icon_6;
    public static final int pushIcon7 = R.drawable.push_icon_7;
    public static final int pushIcon8 = R.drawable.push_icon_8;
    public static final int pushBackground = R.drawable.push_background;
    public static final int largeIcon = R.drawable.push_large_icon;
}
