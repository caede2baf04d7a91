package com.fendeto.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "server";
    public static final String DEPLOYMENT = "prod";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "20261129165533-08a4b0a62c11";
    public static final int VERSION_CODE = 29932855;
    public static final String RUNTIME_BUILD_ID = "20261129165533-08a4b0a62c11";
    public static final boolean SERVER_EDITION = true;
    public static final String APPLICATION_ID = "com.fendeto.app.prod.server";
    public static final String INSTALL_API_ORIGIN = "https://install-api.example";
}
