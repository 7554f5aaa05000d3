/*
 * Copies Android view ids from the generated R class into constants, so other code can refer to
 * the help popup, win amount, popup background, browser bar and new-version views.
 */
package app.tracking;

public abstract class ViewIds {
	public static final int helpPopupCount = R.id.help_popup_count;
	public static final int helpPopupTitle = R.id.help_popup_title;
	public static final int youWinAmountCash = R.id.you_win_amount_cash;
	public static final int popupWindowBackground = R.id.popup_window_background;
	public static final int mainPageButton = R.id.browser_button_1; // the browser bar button with tag "1" (main page)
	public static final int profileButton = R.id.browser_button_2; // tag "2" (profile)
	public static final int newVersionButton = R.id.newVersionButton;
	public static final int newVersionText = R.id.newVersionText;
}
