/*
 * Holds view ids of net.valsarex.onlinegame's R for two layouts, so other code can find views by
 * these names. Several constants share one id, so view.getId() == buttonBack is the same test as
 * view.getId() == browser_button_2, and renaming an id in a layout means updating every alias of
 * it.
 */
package net.valsarex.onlinegame;

/**
 * View ids of the game screen (layout soft_keyboard_layout) and of the custom push view (layout
 * push_notification). The browser bar's six buttons are bound under two sets of names, and the
 * WebView's container is ad_layout.
 */
public abstract class ViewIds {
    public static final int layoutRoot = R.id.layoutRoot;
    public static final int layoutMain = R.id.layoutMain;
    public static final int layoutBrowser = R.id.ad_layout;
    public static final int layoutHeader = R.id.layoutHeader;
    public static final int layoutError = R.id.layoutError;
    public static final int layoutBottom = R.id.layoutBottom;
    public static final int layoutContent = R.id.layoutContent;
    public static final int layoutFooter = R.id.layoutFooter;
    public static final int layoutBrowserButtons = R.id.layoutBrowserButtons;
    public static final int layoutErrorWait = R.id.layoutErrorWait;
    public static final int layoutProgress = R.id.layoutProgress;
    public static final int layoutRateRequest = R.id.layoutRateRequest;
    public static final int progressBar = R.id.progressBar;
    public static final int buttonProgress = R.id.buttonProgress;
    public static final int buttonMainMenuPlay = R.id.buttonMainMenuPlay;
    public static final int browser_button_1 = R.id.browser_button_1;
    public static final int browser_button_2 = R.id.browser_button_2;
    public static final int browser_button_3 = R.id.browser_button_3;
    public static final int browser_button_4 = R.id.browser_button_4;
    public static final int browser_button_extra = R.id.browser_button_extra;
    public static final int browser_button_6 = R.id.browser_button_6;
    /**
     * The second names in button order are: 1 buttonBack2, 2 buttonBack, 3 buttonForward, 4
     * buttonForward2, extra buttonCenter, 6 buttonHome; moving a button in the layout changes
     * which of these names points at it.
     */
    public static final int buttonBack2 = R.id.browser_button_1;
    public static final int buttonBack = R.id.browser_button_2;
    public static final int buttonForward = R.id.browser_button_3;
    public static final int buttonForward2 = R.id.browser_button_4;
    public static final int buttonCenter = R.id.browser_button_extra;
    public static final int buttonHome = R.id.browser_button_6;
    /**
     * close_button and buttonClose are one id under two names, like the browser buttons above.
     */
    public static final int close_button = R.id.close_button;
    public static final int buttonClose = R.id.close_button;
    public static final int extra_button = R.id.extra_button;
    public static final int login_links_layout = R.id.login_links_layout;
    public static final int login_title_text = R.id.login_title_text;
    public static final int login_hint_text = R.id.login_hint_text;
    public static final int login_status_text = R.id.login_status_text;
    public static final int error_text_default = R.id.error_text_default;
    public static final int error_text_retry = R.id.error_text_retry;
    public static final int versionText = R.id.versionText;
    public static final int siteText = R.id.siteText;
    public static final int codeText = R.id.codeText;
    public static final int partnerUrlText = R.id.partnerUrlText;
    public static final int partnerButton = R.id.partnerButton;
    public static final int pushRoot = R.id.push_root;
    public static final int pushIcon = R.id.push_icon;
    public static final int pushTitle = R.id.push_title;
    public static final int pushText = R.id.push_text;
}
