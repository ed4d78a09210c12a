package tr.valvavan.pos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tr.valvavan.pos";
    public static final String BUILD_TYPE = "sideload";
    public static final int VERSION_CODE = 2026080201;
    public static final String VERSION_NAME = "1.4.5-staff";
    public static final String DEFAULT_BASE_URL = "https://test7.vendor.example";
    public static final boolean FORCE_SOFTPOS_DEMO = false;
    public static final boolean SOFTPOS_SDK_READY = false;
    public static final String UPDATE_BASE = "https://test7.vendor.example";
    public static final String UPDATE_MANIFEST_URL = "https://test7.vendor.example/downloads/android/version.json";
}
