package local.wuwei.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "local.wuwei.app.o2";
    public static final String BUILD_TYPE = "debug";
    public static final String BASE_URL = "https://servidor.example/";
    public static final String VERSION_NAME = "1.1.39";
    public static final int VERSION_CODE = 39;
}
