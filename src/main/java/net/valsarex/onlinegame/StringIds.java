package net.valsarex.onlinegame;

public abstract class StringIds {
    /**
     * Fixed resource id constant; keep it matching the generated resources.
     */
    public static final int stringId
            = 2131623940;
};
