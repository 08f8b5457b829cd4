package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The active network's class and proxy, as the settings of each request.
 */
public final class NetConfig {
    // Whether the client goes through a proxy, which is then told the host in X-Online-Host
    public static boolean sendOnlineHost;

    /**
     * Routes the client through the proxy that the system properties name (Android sets them), or
     * through none.
     */
    public static void configure(DefaultHttpClient client) {
        String proxyHost = System.getProperty("http.proxyHost");
        HttpHost proxy = TextUtils.isEmpty(proxyHost) ? null
                : new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80));
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        sendOnlineHost = proxy != null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isFastNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMediumNetwork() {
        return mobileGeneration() == 3;
    }

    public static boolean isSlowNetwork() {
        return mobileGeneration() == 2;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) DeviceInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * 2 for a 2G mobile network, 3 for 3G or newer, 0 for any other network or none.
     */
    private static int mobileGeneration() {
        NetworkInfo info = activeNetwork();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 0;
            default:
                return 3;
        }
    }
}
