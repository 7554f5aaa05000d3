package receiver;

import android.content.Context;

public class ReceiverBase {
    /** The colour value of a colour resource, in the context's theme. */
    public static int resolveThemeColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes, context.getTheme());
    }
}
