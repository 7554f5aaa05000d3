package net.valsarex.onlinegame;

/**
 * String resources of the game read by the tracking activity.
 */
public abstract class GameStringIds {
    public static final int aboutSiteUrl = R.string.game_string_about_site_url;
    /**
     * This is the same resource as StringRes.valsarex_project in the billing package.
     */
    public static final int projectId = R.string.valsarex_project;
    public static final int versionLabel = R.string.game_string_version_label;
}
