package com.renlato.sdk.base;

/**
 * Constant build and product flags for the beacon SDK.
 */
public class AppBase {

    public static final boolean IsDebug = false;

    public static final boolean IsFactory = true;

    public static final String Version = "2.1.5.3";

    public static final String Product = "RenlaTo Config";

    public static final String Copyright = "Copyright 漏 Sample Vendor 2015";

}
