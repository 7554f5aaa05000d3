package net.valsarex.onlinegame;

/**
 * Layouts inflated by the game activity.
 */
public abstract class LayoutRes {
    // The exit dialog's content: stay, logout and quit buttons.
    public static final int aboutMessage = R.layout.about_message;
}
