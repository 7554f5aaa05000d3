package com.adjust.sdk;

/** Stand-in for the Adjust attribution service's attribution callback. */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
