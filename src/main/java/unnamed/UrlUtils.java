package unnamed;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {
    /**
     * Trims the URL and puts http:// before one that names no scheme. Null and empty stay as they
     * are.
     */
    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        url = url.trim();
        return url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*") ? url : "http://" + url;
    }

    /**
     * The host of a URL, empty when it has none.
     */
    public static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    public static String exceptionMessage(Exception e) {
        return e.toString();
    }
}
