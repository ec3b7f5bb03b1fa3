package dev.telneria.tftoverlay;

public final class BuildConfig {
    public static final boolean SELF_UPDATE = true;
    public static final boolean AUTO_UPDATE_DEFAULT = true;
    public static final String UPDATE_MANIFEST = "update-public.json";
    public static final boolean OWN_COMPS_ONLY = true;
    public static final boolean CAPTURE_DIAGNOSTICS = false;

    // Standard AGP fields.
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tftcodex.app.sideload";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "public";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "0.45.0-public";
}
