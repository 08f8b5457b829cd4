package unnamed;

import java.util.Arrays;

/**
 * One attempt's statistics, as HttpDispatcher fills them in.
 */
public final class RequestStat {
    // The request's key and the attempt's number
    public String key;
    public int attempt;
    public String host;
    public HostAddress address;
    public int[] ports;
    public boolean https;
    // The prefix of the host's first resolved address
    public String dnsType;
    // Sent to an address with the host named in the headers
    public boolean hostSwitched;
    public int maxRetries;
    public boolean timedOut;
    public String fullUrl;
    public String redirectUrl;
    public boolean followed;
    public int resultCode;
    // 0 for success, 1 for a failed last attempt, -1 until set
    public int finalFlag = -1;
    public boolean lastAttempt;
    public String exceptionName;
    public String errorMessage;
    public String contentType;
    public int costTime;
    public int prepareMs;
    public int connectMs;
    public int readMs;
    public int attemptMs;
    public int totalMs;
    public int responseBytes;
    public long requestBytes;
    public String extra;

    @Override
    public String toString() {
        return "key=" + key + " attempt=" + attempt + " host=" + host + " address=" + address
                + " ports=" + Arrays.toString(ports) + " https=" + https + " dnsType=" + dnsType
                + " hostSwitched=" + hostSwitched + " maxRetries=" + maxRetries
                + " timedOut=" + timedOut + " fullUrl=" + fullUrl + " redirectUrl=" + redirectUrl
                + " followed=" + followed + " resultCode=" + resultCode + " finalFlag=" + finalFlag
                + " lastAttempt=" + lastAttempt + " exceptionName=" + exceptionName
                + " errorMessage=" + errorMessage + " contentType=" + contentType
                + " costTime=" + costTime + " prepareMs=" + prepareMs + " connectMs=" + connectMs
                + " readMs=" + readMs + " attemptMs=" + attemptMs + " totalMs=" + totalMs
                + " responseBytes=" + responseBytes + " requestBytes=" + requestBytes
                + " extra=" + extra;
    }
}
