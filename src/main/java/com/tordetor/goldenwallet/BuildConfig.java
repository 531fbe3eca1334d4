package com.tordetor.goldenwallet;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tordetor.goldenwallet";
}
