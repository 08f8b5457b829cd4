/*
 * The HTTP client consults getKeepAliveDuration after each response, and the milliseconds it
 * returns bound how long that idle connection may be reused.
 */
package unnamed;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection for the timeout that the response's Keep-Alive header names, else 30 s.
 */
public final class KeepAliveStrategy implements ConnectionKeepAliveStrategy {
    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // Splits the header into its parameters, so "timeout=5, max=100" yields the elements
        // timeout and max.
        HeaderElementIterator iterator = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
        while (iterator.hasNext()) {
            HeaderElement element = iterator.nextElement();
            if ("timeout".equalsIgnoreCase(element.getName()) && element.getValue() != null) {
                try {
                    // Converts seconds to milliseconds, so timeout=5 gives 5000; the first timeout
                    // that parses wins.
                    return Long.parseLong(element.getValue()) * 1000;
                } catch (NumberFormatException e) {
                    // Not a number: the default
                }
            }
        }
        return 30000;
    }
}
