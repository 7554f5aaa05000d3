/*
 * Gives the billing code named int constants, each copied from a string id of the R class in
 * package app.billing, since the unqualified R resolves to that package's own R when nothing else
 * is imported. A constant holds only the id, so reading the text still means passing it to the
 * Android resource API. Most constant names repeat their resource's name, but errorNoNetwork does
 * not.
 */
package app.billing;

/**
 * String resources read by the billing activity and the purchase screen.
 */
public abstract class StringRes {
    public static final int app_name = R.string.app_name;
    public static final int billing_alternative_enabled = R.string.billing_alternative_enabled;
    public static final int billing_items = R.string.billing_items;
    public static final int billing_other_disabled = R.string.billing_other_disabled;
    public static final int button_cancel = R.string.button_cancel;
    public static final int button_ok = R.string.button_ok;
    /**
     * Reads billing_network_error, not the text_no_network resource below; these are two different
     * resources, so changing one text leaves the other as it was.
     */
    public static final int errorNoNetwork = R.string.billing_network_error;
    public static final int purchase_delayed = R.string.purchase_delayed;
    public static final int purchase_error_message = R.string.purchase_error_message;
    public static final int purchase_error_title = R.string.purchase_error_title;
    public static final int purchase_method_exchange1 = R.string.purchase_method_exchange1;
    public static final int purchase_method_exchange2 = R.string.purchase_method_exchange2;
    public static final int purchase_method_google = R.string.purchase_method_google;
    public static final int purchase_method_title = R.string.purchase_method_title;
    public static final int purchase_order_url = R.string.purchase_order_url;
    public static final int purchase_select_method = R.string.purchase_select_method;
    public static final int purchase_start_error = R.string.purchase_start_error;
    public static final int purchase_title = R.string.purchase_title;
    public static final int session_pattern = R.string.session_pattern;
    public static final int support_chooser_title = R.string.support_chooser_title;
    public static final int support_dialog_message = R.string.support_dialog_message;
    public static final int support_dialog_title = R.string.support_dialog_title;
    public static final int support_email = R.string.support_email;
    public static final int text_no_network = R.string.text_no_network;
    public static final int text_support_info = R.string.text_support_info;
    public static final int text_support_subject = R.string.text_support_subject;
    public static final int text_type = R.string.text_type;
    public static final int user_id_as_session = R.string.user_id_as_session;
    /**
     * The three valsarex_* ids keep the server's URL, the project and the matching key in
     * resources rather than in code; GameStringIds.projectId in another package also names a
     * resource called valsarex_project.
     */
    public static final int valsarex_project = R.string.valsarex_project;
    public static final int valsarex_secret = R.string.valsarex_secret;
    public static final int valsarex_url = R.string.valsarex_url;
    public static final int webview_payments = R.string.webview_payments;
    public static final int webview_payments_google = R.string.webview_payments_google;
    public static final int webview_payments_xsolla = R.string.webview_payments_xsolla;
}
