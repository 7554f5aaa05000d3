package billing.purchase;

/**
 * One row of the purchase list: a product, or the "action" / "personal" offer.
 */
public class MenuItem {
    public String sku;
    public String title;
    public String price;
    public String icon;

    /**
     * No argument is checked or copied, so null values pass straight through to whatever draws the
     * row.
     */
    public MenuItem(String sku, String title, String price, String icon) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.icon = icon;
    }
}
