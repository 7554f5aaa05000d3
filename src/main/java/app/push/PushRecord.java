/*
 * Holds four strings of one push message, each also copied once into named alias fields.
 */
package app.push;

public class PushRecord {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String code, packageName, name, label, text;

    public PushRecord(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        // name and label both take third.
        code = first; packageName = second; name = label = third; text = fourth;
    }
}
