package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The library's start: the app calls init once, before its first request.
 */
public final class DeviceInfo {
    static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * The device's ANDROID_ID, null when it has none. Statistics are kept only when it has one.
     */
    public static String deviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String sdkInfo() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
