/*
 * Holds a single fixed integer layout resource id as a static constant.
 */
package net.valsarex.onlinegame;

public abstract class LayoutIds {
    public static final int layoutId
            = 2130903040;
};
