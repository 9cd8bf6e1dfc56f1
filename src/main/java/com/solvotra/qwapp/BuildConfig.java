package com.solvotra.qwapp;

/** Written by hand: the Maven build has no Android plugin to generate it. */
public final class BuildConfig {
    public static final String FLAVOR = "as-qq";
    /** The customer-service group. */
    public static final String QY_GROUP_ID = "0";
    /** The shop server's address: the stand-in server of stubs/server on this machine. */
    public static final String BASE_HOST = "http://localhost:8765/";
}
