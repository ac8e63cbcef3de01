package sdk;

/** The Android SDK level read by reflection; null off Android. */
public final class AndroidVersion {
    public static final Integer apiLevel = read();

    static Integer read() {
        try {
            Object level = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            return level instanceof Integer && (Integer) level > 0 ? (Integer) level : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
