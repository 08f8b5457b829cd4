/*
 * Sends a POST request with a byte body to a list of host addresses, retrying, following redirects
 * and turning every failure into a numeric result code. createRequest parses a URL into a
 * NetRequest. send stamps the request's start time and hands it to executeWithRetry. Each attempt
 * there picks a host, builds the URL, gets the client from createClient, sets headers and
 * executes, then reads the status and records a RequestStat. The outcome decides whether to try
 * again, follow a redirect or return. The client is kept in a field and reused by later attempts
 * and later sends, so its scheme setup follows the https flag of the request that first built it.
 */
package unnamed;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public final class HttpDispatcher {
    /**
     * Built lazily by createClient and reused from then on; left null if the HTTPS setup throws,
     * so a later call builds it again.
     */
    private DefaultHttpClient httpClient;

    public HttpDispatcher() {
        this.httpClient = null;
    }

    /**
     * Any Throwable ends here as a response with code -19, including a wrong BaseRequest subtype
     * failing the cast and anything passed on by rethrow. The start time set here is the base for
     * timeoutMs and for totalTime.
     */
    public final BaseResponse send(BaseRequest baseRequest) {
        NetResponse netResponse;
        try {
            NetRequest netRequest = (NetRequest) baseRequest;
            netRequest.startTime = System.currentTimeMillis();
            DebugLog.logDone();
            netResponse = executeWithRetry(netRequest);
            DebugLog.logDone();
        } catch (Throwable th) {
            netResponse = new NetResponse();
            netResponse.code = -19;
        }
        return netResponse;
    }

    public static BaseRequest createRequest(String netUrl, byte[] body)
            throws RequestException {
        try {
            URL url = new URL(UrlUtils.normalizeUrl(netUrl));
            NetRequest netRequest = new NetRequest(url.getHost(), new int[]{url.getPort()});
            if (!TextUtils.isEmpty(netUrl) && netUrl.toLowerCase().startsWith("https://")) {
                netRequest.https = true;
            }
            netRequest.path = url.getFile();
            netRequest.body = body;
            return netRequest;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            StringBuilder stringBuilder = new StringBuilder("url format error:");
            stringBuilder.append(netUrl);
            throw new RequestException(stringBuilder.toString());
        }
    }

    /**
     * Applies the network-dependent timeouts on every call, whether or not the client is new. The
     * client's own retries are turned off, so all retrying happens in executeWithRetry's loop.
     */
    private DefaultHttpClient createClient(NetRequest netRequest) {
        int connectTimeout;
        int socketTimeout;
        if (httpClient == null) {
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            // Redirects are not followed by the client, so 3xx replies reach executeWithRetry,
            // which follows them itself and counts them.
            HttpClientParams.setRedirecting(basicHttpParams, false);
            httpClient = new DefaultHttpClient(basicHttpParams);
            if (netRequest.https) {
                try {
                    // Loading with a null stream gives an empty key store, which
                    // KeyStoreSocketFactory receives together with the request's host.
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    SSLSocketFactory keyStoreSocketFactory = new KeyStoreSocketFactory(keyStore, netRequest.host);
                    keyStoreSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("https", keyStoreSocketFactory, 443));
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    // The thread-safe connection manager lets the one cached client serve calls
                    // from several threads.
                    httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry), basicHttpParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    httpClient = null;
                }
            } else {
                httpClient = new DefaultHttpClient(basicHttpParams);
            }
        }
        NetConfig.configure(httpClient);
        // Times are in seconds and are converted to milliseconds below: fast 5/5, medium 15/15,
        // slow 15 connect and 10 socket, anything else 10/20. On a slow network, for example, the
        // client gets 15000 and 10000.
        if (NetConfig.isFastNetwork()) {
            connectTimeout = 5;
            socketTimeout = 5;
        } else if (NetConfig.isMediumNetwork()) {
            connectTimeout = 15;
            socketTimeout = 15;
        } else if (NetConfig.isSlowNetwork()) {
            connectTimeout = 15;
            socketTimeout = 10;
        } else {
            connectTimeout = 10;
            socketTimeout = 20;
        }
        httpClient.getParams().setParameter("http.connection.timeout", connectTimeout * 1000);
        httpClient.getParams().setParameter("http.socket.timeout", socketTimeout * 1000);
        // Zero retries, and requests already sent are not retried either.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        try {
            // Setting the keep-alive strategy is best-effort, so any Throwable from it is ignored.
            httpClient.setKeepAliveStrategy(new KeepAliveStrategy());
        } catch (Throwable th) {
        }
        return httpClient;
    }

    /**
     * Attempt numbers run from 0 to maxRetries, so there are up to maxRetries + 1 tries. A
     * followed redirect repeats the same attempt number, up to 6 times. The loop ends early when a
     * result is finished, the code is -4 or -17, one iteration exceeds isTimedOut, or timeoutMs
     * has passed.
     */
    private NetResponse executeWithRetry(NetRequest netRequest) {
        NetResponse netResponse = new NetResponse();
        HostRouter hostRouter = new HostRouter(netRequest);
        List<HostAddress> hosts = hostRouter.hosts;
        String hostName = hostRouter.name;
        int lastIndex = hosts.size() - 1;
        int hostCount = hosts.size();
        // Measured once before the loop, so every attempt's stat carries the same value.
        int costTime = (int) (System.currentTimeMillis() - netRequest.startTime);
        // Carries a Location target from a redirect reply into the next iteration, which uses it
        // and clears it.
        String redirectUrl = "";
        String contentType = "";
        boolean stopRetrying = false;
        // True from a redirect reply until the next iteration that builds its URL from a host; it
        // decides where the headers are set.
        boolean isJump = false;
        int redirectCount = 0;
        int attempt = 0;
        while (attempt <= netRequest.maxRetries && !stopRetrying) {
            long attemptStart = System.currentTimeMillis();
            netResponse = new NetResponse();
            RequestStat requestStat = new RequestStat();
            requestStat.host = hostName;
            requestStat.costTime = costTime;
            requestStat.dnsType = hostRouter.ipPrefix;
            boolean lastAttempt = attempt == netRequest.maxRetries;
            // Reported with the error message to tell how far the attempt got
            int stage = 2;
            // The attempt produced the final result, retries end here
            boolean finished = false;
            // Thrown again unless the result is final anyway
            Throwable pending = null;
            try {
                // With 3 hosts and maxRetries 4, attempts 0 to 4 use indexes 0, 1, 2, 0, 1. Only
                // the last host (index 2) is sent without the Host and x-tx-host headers.
                int index = attempt % hostCount;
                Map<String, String> hostHeaders = new HashMap<>();
                if (index < lastIndex) {
                    // Not the last host: pass the original host name in this attempt's headers
                    requestStat.hostSwitched = true;
                    hostHeaders.put("Host", netRequest.host);
                    hostHeaders.put("x-tx-host", netRequest.host);
                }
                HostAddress hostAddress = hosts.get(index);
                requestStat.address = hostAddress;
                requestStat.ports = netRequest.ports;
                requestStat.https = netRequest.https;
                requestStat.maxRetries = netRequest.maxRetries;
                // Elapsed time counts from send's start, so it includes all earlier attempts.
                // requestStat.address keeps the host picked by index even when the last host is
                // used instead.
                if (System.currentTimeMillis() - netRequest.startTime > netRequest.timeoutMs) {
                    // Out of time: one more attempt on the last host, then stop
                    hostAddress = hosts.get(lastIndex);
                    stopRetrying = true;
                    requestStat.timedOut = true;
                }
                String url;
                // A redirect target is used exactly as received and then set to null. The next
                // iteration therefore falls back to the host list unless another redirect sets it
                // again. fullUrl is not updated here.
                if (!TextUtils.isEmpty(redirectUrl)) {
                    requestStat.redirectUrl = redirectUrl;
                    url = redirectUrl;
                    redirectUrl = null;
                } else {
                    isJump = false;
                    StringBuilder stringBuilder3;
                    if (netRequest.https) {
                        if (hostAddress.port == -1) {
                            url = "https://" + hostAddress.ip;
                        } else {
                            stringBuilder3 = new StringBuilder("https://");
                            stringBuilder3.append(hostAddress.ip);
                            stringBuilder3.append(":");
                            stringBuilder3.append(hostAddress.port);
                            url = stringBuilder3.toString();
                        }
                    } else if (hostAddress.port != -1) {
                        stringBuilder3 = new StringBuilder("http://");
                        stringBuilder3.append(hostAddress.ip);
                        stringBuilder3.append(":");
                        stringBuilder3.append(hostAddress.port);
                        url = stringBuilder3.toString();
                    } else {
                        stringBuilder3 = new StringBuilder("http://");
                        stringBuilder3.append(hostAddress.ip);
                        url = stringBuilder3.toString();
                    }
                    String path = netRequest.path;
                    // Path "/x" is appended as it is and "x" gets a leading slash, so both give
                    // ".../x"; an empty path leaves the bare host URL.
                    if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith("/")) {
                            stringBuilder3 = new StringBuilder();
                            stringBuilder3.append(url);
                            stringBuilder3.append(path);
                        } else {
                            stringBuilder3 = new StringBuilder();
                            stringBuilder3.append(url);
                            stringBuilder3.append("/");
                            stringBuilder3.append(path);
                        }
                        url = stringBuilder3.toString();
                    }
                    requestStat.fullUrl = url;
                }
                stage = 3;
                DebugLog.logStep();
                // The client is configured before the headers, which follow its proxy setting
                stage = 4;
                DefaultHttpClient client = createClient(netRequest);
                HttpPost httpPost = new HttpPost(url);
                Map<String, String> headers = new HashMap<>();
                // The host headers are added last, so they replace request headers with the same
                // key, such as "Host".
                headers.putAll(netRequest.headers);
                headers.putAll(hostHeaders);
                // The headers are set before the identifying header on a normal attempt and after
                // it on a redirect. On a redirect, X-Online-Host names the redirect target's host
                // instead of the original one.
                if (headers.size() > 0 && !isJump) {
                    for (String headerName : headers.keySet()) {
                        httpPost.setHeader(headerName, headers.get(headerName));
                    }
                    if (NetConfig.sendOnlineHost) {
                        httpPost.setHeader("X-Online-Host", netRequest.host);
                    }
                }
                // The value ends in "key-attempt", for example "key:k1-2" on attempt 2, and stays
                // the same across redirects within one attempt.
                StringBuilder stringBuilder5 = new StringBuilder("sdk:");
                stringBuilder5.append(DeviceInfo.sdkInfo());
                stringBuilder5.append(" key:");
                stringBuilder5.append(netRequest.key);
                stringBuilder5.append("-");
                stringBuilder5.append(attempt);
                httpPost.setHeader("Halley-sdk", stringBuilder5.toString());
                if (isJump) {
                    for (String headerName : headers.keySet()) {
                        httpPost.setHeader(headerName, headers.get(headerName));
                    }
                    if (NetConfig.sendOnlineHost) {
                        httpPost.setHeader("X-Online-Host", UrlUtils.hostOf(url));
                    }
                }
                byte[] body = netRequest.body;
                // A null or empty body sends the POST with no entity.
                if (body != null && body.length > 0) {
                    httpPost.setEntity(new ByteArrayEntity(body));
                }
                stage = 5;
                // Covers URL building, client setup and headers, but not the network call.
                requestStat.prepareMs = (int) (System.currentTimeMillis() - attemptStart);
                long executeStart = System.currentTimeMillis();
                // Any exception here is caught below with stage 5, which tells that the request
                // was sent but no reply came.
                HttpResponse execute = client.execute(httpPost);
                netResponse.connectTime = (int) (System.currentTimeMillis() - executeStart);
                stage = 6;
                DebugLog.logStep();
                int statusCode = execute.getStatusLine().getStatusCode();
                netResponse.httpResponse = execute;
                // Kept across iterations, so the report carries the content type of the latest
                // reply that had one.
                if (execute != null) {
                    if (execute.getFirstHeader("Content-Type") != null) {
                        contentType = execute.getFirstHeader("Content-Type").getValue();
                    }
                }
                requestStat.connectMs = netResponse.connectTime;
                stage = 7;
                // Only a 200's content is read. Any other reply's content is consumed, which gives
                // its connection back to the client.
                if (statusCode != 200 && execute.getEntity() != null) {
                    execute.getEntity().consumeContent();
                }
                switch (statusCode) {
                    case 200:
                        // Without fixedSize the content is left for the app to read from the
                        // HttpResponse: an entity's content can be taken only once.
                        InputStream inputStream = netRequest.fixedSize ? execute.getEntity().getContent() : null;
                        stage = 8;
                        // A 200 counts as the last attempt, so the stat reports it as final even
                        // when reading it fails.
                        lastAttempt = true;
                        if (netRequest.fixedSize) {
                            // Reads until the buffer is full or the stream ends. With bufferSize
                            // 1024, a 300-byte body is copied into a 300-byte array with code 0. A
                            // body that fills all 1024 bytes gets code -1, because the read stops
                            // at a full buffer without looking for more.
                            int bufferSize = netRequest.bufferSize;
                            byte[] buffer;
                            try {
                                buffer = new byte[bufferSize];
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                buffer = null;
                            }
                            if (buffer == null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                netResponse.code = -8;
                                requestStat.errorMessage = "OutOfMemory buffSize:" + bufferSize;
                                requestStat.responseBytes = bufferSize;
                                // An allocation failure is final: no further attempt is made.
                                finished = true;
                            } else {
                                long readStart = System.currentTimeMillis();
                                int total = 0;
                                while (total < bufferSize) {
                                    int read = inputStream.read(buffer, total, bufferSize - total);
                                    if (read == -1) {
                                        break;
                                    }
                                    total += read;
                                }
                                stage = 9;
                                netResponse.readTime = (int) (System.currentTimeMillis() - readStart);
                                requestStat.readMs = netResponse.readTime;
                                requestStat.responseBytes = total;
                                boolean outOfMemory = false;
                                if (total < bufferSize) {
                                    try {
                                        netResponse.data = new byte[total];
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        outOfMemory = true;
                                    }
                                    if (!outOfMemory) {
                                        System.arraycopy(buffer, 0, netResponse.data, 0, total);
                                        netResponse.code = 0;
                                    }
                                } else {
                                    requestStat.errorMessage = "Response data too long,size:" + total;
                                    // Code -1 leaves finished false, so the loop moves on to the
                                    // next attempt and host.
                                    netResponse.code = -1;
                                }
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (outOfMemory) {
                                    netResponse.code = -8;
                                    requestStat.errorMessage = "OutOfMemory buffSize:" + bufferSize;
                                    finished = true;
                                }
                            }
                        } else {
                            DebugLog.logDone();
                            netResponse.code = 0;
                        }
                        // A 200 ends the loop only on success (code 0) or on an out-of-memory
                        // result.
                        if (!finished && netResponse.code == 0) {
                            requestStat.finalFlag = 0;
                            finished = true;
                        }
                        break;
                    case 204:
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                        // 204 is handled with the redirects. Code -21 keeps the hop out of the
                        // report unless it is changed below. With a Location and allowRetry, the
                        // next iteration requests that URL under the same attempt number. Without
                        // allowRetry the result is final with -7. With no Location the code is -6
                        // and the next attempt follows.
                        netResponse.code = -21;
                        stage = 10;
                        Header firstHeader = execute.getFirstHeader("location");
                        if (firstHeader != null) {
                            redirectUrl = firstHeader.getValue();
                            DebugLog.logDone();
                        }
                        requestStat.followed = true;
                        isJump = true;
                        if (!TextUtils.isEmpty(redirectUrl)) {
                            if (!netRequest.allowRetry) {
                                DebugLog.logDone();
                                netResponse.code = -7;
                                finished = true;
                            }
                        } else {
                            redirectUrl = null;
                            netResponse.code = -6;
                        }
                        break;
                    default:
                        // Any other status becomes the code itself, for example 500, and the next
                        // attempt follows.
                        netResponse.code = statusCode;
                        break;
                }
            } catch (Exception e) {
                try {
                    DebugLog.logError();
                    requestStat.exceptionName = e.getClass().getSimpleName();
                    requestStat.errorMessage = stage + " " + UrlUtils.exceptionMessage(e);
                    // The order of the tests matters. HttpHostConnectException is a
                    // ConnectException, and so a SocketException, so it must be tested before
                    // SocketException. If the network is reported unavailable the code is -4,
                    // whatever the exception, and the loop returns right away.
                    netResponse.code = NetConfig.isNetworkAvailable()
                            ? e instanceof ConnectTimeoutException ? -10
                            : e instanceof SocketTimeoutException ? -11
                            : e instanceof NoHttpResponseException ? -13
                            : e instanceof UnknownHostException ? -14
                            : e instanceof HttpHostConnectException ? -15
                            : e instanceof IllegalArgumentException ? -16
                            : e instanceof IllegalStateException ? -22
                            : e instanceof SocketException ? -12
                            : e instanceof SSLHandshakeException ? -24 : -3
                            : -4;
                    // errorMessage always starts with the stage, so it is never null here. A
                    // message mentioning Permission replaces the code with -18.
                    if (requestStat.errorMessage.contains("Permission")) {
                        netResponse.code = -18;
                    }
                } catch (Throwable th) {
                    // A failure while classifying is kept and rethrown only after this attempt's
                    // stat has been handled.
                    pending = th;
                }
            } catch (Throwable th) {
                // Errors other than exceptions just end this attempt
            }
            requestStat.key = netRequest.key + "-" + attempt;
            requestStat.attempt = attempt;
            // A finished or failed attempt keeps its attempt number, and only gets -5 when a
            // redirect is pending past the limit.
            if (finished || pending != null) {
                if (!TextUtils.isEmpty(redirectUrl) && redirectCount + 1 > 6) {
                    netResponse.code = -5;
                }
            } else if (TextUtils.isEmpty(redirectUrl)) {
                // With no redirect pending, move on to the next attempt and host and reset the
                // redirect count.
                attempt++;
                redirectCount = 0;
            } else if (++redirectCount > 6) {
                // Too many redirects: give up on this attempt
                attempt++;
                // The seventh consecutive redirect within one attempt (count goes from 6 to 7)
                // ends that attempt with -5.
                netResponse.code = -5;
                redirectCount = 0;
            }
            // Stats are reported only when a device id exists, and never for an intermediate
            // redirect hop that is still -21.
            if (!TextUtils.isEmpty(DeviceInfo.deviceId()) && netResponse.code != -21) {
                netResponse.totalTime = (int) (System.currentTimeMillis() - netRequest.startTime);
                requestStat.resultCode = netResponse.code;
                requestStat.contentType = contentType;
                requestStat.totalMs = netResponse.totalTime;
                requestStat.attemptMs = (int) (System.currentTimeMillis() - attemptStart);
                requestStat.redirectUrl = redirectUrl;
                requestStat.requestBytes = netRequest.body != null ? netRequest.body.length : 0L;
                requestStat.lastAttempt = lastAttempt;
                // finalFlag 1 marks a last attempt that failed; a success already set 0.
                if (lastAttempt && requestStat.resultCode != 0) {
                    requestStat.finalFlag = 1;
                }
                requestStat.extra = netRequest.extraInfo;
                try {
                    // Failures in reporting or recording are swallowed so they cannot change the
                    // result.
                    EventReporter.getInstance().report(new ReportEvent(requestStat));
                    netRequest.record(requestStat);
                    DebugLog.logDone();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // Unlike timeoutMs, this measures only the current iteration, from attemptStart.
            // Exceeding it returns whatever this iteration produced.
            boolean timedOut = isTimedOut(attemptStart);
            if (finished || netResponse.code == -4 || netResponse.code == -17 || timedOut) {
                return netResponse;
            }
            if (pending != null) {
                // Thrown only after the stat is reported; send turns it into code -19.
                throw rethrow(pending);
            }
        }
        // Reached when the attempts run out or when the timeoutMs attempt is done; holds the
        // response of the last iteration.
        return netResponse;
    }

    /**
     * The limit is 6000 ms on a fast network and 10000 ms otherwise.
     */
    private static boolean isTimedOut(long startTime) {
        if (NetConfig.isFastNetwork()) {
            return System.currentTimeMillis() - startTime > 6000;
        }
        if (NetConfig.isMediumNetwork()) {
            return System.currentTimeMillis() - startTime > 10000;
        }
        return System.currentTimeMillis() - startTime > 10000;
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared return type lets callers write "throw rethrow(x)", so the compiler sees the
        // path end there.
        throw (T) thrown;
    }

}
