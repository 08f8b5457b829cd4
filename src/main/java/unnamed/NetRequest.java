package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A POST request. The app may set any of its fields before sending it.
 */
public final class NetRequest extends BaseRequest {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public String host;
    // -1 when the URL names no port
    public int[] ports;
    public boolean https;
    public String path;
    public byte[] body;
    public Map<String, String> headers = new HashMap<String, String>();
    // Names the request in the Halley-sdk header and in the statistics
    public String key = String.valueOf(COUNTER.incrementAndGet());
    public long startTime;
    public int maxRetries = 2;
    public long timeoutMs = 30000;
    // Redirects are followed only when this is true
    public boolean allowRetry = true;
    // Reads the body into data, up to bufferSize bytes, instead of handing on the HttpResponse
    public boolean fixedSize = false;
    public int bufferSize;
    public String extraInfo;
    // Each recorded attempt's statistics, in order
    public final List<RequestStat> stats = new ArrayList<RequestStat>();

    public NetRequest(String host, int[] ports) {
        this.host = host;
        this.ports = ports;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void record(RequestStat requestStat) {
        stats.add(requestStat);
    }

    @Override
    public String getKey() {
        return key;
    }
}
