package com.adjust.sdk;

/** Stand-in for the Adjust attribution service's log levels (the two the app sets). */
public enum LogLevel {
    VERBOSE, SUPRESS
}
