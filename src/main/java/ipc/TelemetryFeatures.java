package ipc;

import com.google.android.gms.common.Feature;

/** Feature constants for client telemetry. */
public abstract class TelemetryFeatures {
    /** Feature "CLIENT_TELEMETRY", version 1. */
    public static final Feature TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);

    /**
     * Only constants listed here are included; a new feature must be added to this array too.
     */
    public static final Feature[] ALL_FEATURES = { TELEMETRY_FEATURE };
}
