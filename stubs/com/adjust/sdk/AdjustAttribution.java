package com.adjust.sdk;

/** Stand-in for the Adjust attribution service's attribution data (the fields the app reads). */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
}
