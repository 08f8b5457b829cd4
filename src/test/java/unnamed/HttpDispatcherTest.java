package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpDispatcherTest {
    /**
     * Holds every server a test starts, so tearDown can stop them even when an assertion fails
     * midway.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @Before
    public void setUp() {
        // A non-null id is what lets the dispatcher record and report statistics; one test clears
        // it to show the other case.
        setDeviceId("test-device");
        // Stores the application context that NetConfig and DeviceInfo.deviceId read through the
        // static field.
        DeviceInfo.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            // A delay of 0 closes at once rather than waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void setNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow sets what getActiveNetworkInfo returns; null means there is no active
        // network, so isNetworkAvailable is false.
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static NetworkInfo network(int type, int subtype) {
        // Builds a connected NetworkInfo with the given type and subtype, the two fields that
        // NetConfig classes networks by.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    // A server on 127.0.0.1 that hands every request to the handler
    private HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 asks the system for a free port; the second 0 keeps the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // Drains the request body before answering, so a handler that doesn't read the body still
        // consumes what the client sent.
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes();
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so an empty body sends no content.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String localUrl(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static NetRequest request(String url) throws RequestException {
        // A request with no body and default settings: two retries, redirects allowed, and the
        // reply handed on unread.
        return (NetRequest) HttpDispatcher.createRequest(url, null);
    }

    private static NetResponse send(NetRequest request) {
        // Uses a fresh dispatcher for each call; the proxy test reuses one instead, to show that
        // the proxy setting is read at each send.
        return (NetResponse) new HttpDispatcher().send(request);
    }

    @Test
    public void createRequestTakesTheUrlApart() throws Exception {
        byte[] body = "hello".getBytes();
        // Explicit port, https and a query; the query stays part of path.
        NetRequest request = (NetRequest) HttpDispatcher.createRequest("https://example.com:8443/a/b?c=d", body);
        assertEquals("example.com", request.host);
        assertArrayEquals(new int[]{8443}, request.ports);
        assertEquals("/a/b?c=d", request.path);
        assertTrue(request.https);
        assertArrayEquals(body, request.body);

        // Surrounding spaces are trimmed and a missing scheme becomes http, so the port is -1 and
        // https is false.
        request = (NetRequest) HttpDispatcher.createRequest(" example.com/x ", null);
        assertEquals("example.com", request.host);
        assertArrayEquals(new int[]{-1}, request.ports);
        assertEquals("/x", request.path);
        assertFalse(request.https);

        // An empty URL and an unknown scheme both fail, with the URL appended to the message.
        for (String malformed : new String[]{"", "bad://example.com/"}) {
            try {
                HttpDispatcher.createRequest(malformed, null);
                fail(malformed);
            } catch (RequestException e) {
                assertEquals("url format error:" + malformed, e.getMessage());
            }
        }
    }

    @Test
    public void sendPostsHeadersAndBodyAndReadsTheReply() throws Exception {
        List<String> received = new ArrayList<String>();
        // Records the method, path, custom header and body of each arrival as one string.
        HttpServer server = serve(exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            reply(exchange, 200, "pong");
        });
        NetRequest request = (NetRequest) HttpDispatcher.createRequest(localUrl(server, "/echo"), "ping".getBytes());
        request.addHeader("X-Test", "yes");
        // fixedSize with a 1024-byte buffer makes send read "pong" into data.
        request.fixedSize = true;
        request.bufferSize = 1024;
        NetResponse response = send(request);
        assertEquals(0, response.code);
        assertEquals("pong", new String(response.data));
        // Confirms that the POST, the path, the added header and the body all reached the server,
        // exactly once.
        assertEquals("[POST /echo yes ping]", received.toString());

        // Without fixedSize the reply is handed on to be read
        response = send(request(localUrl(server, "/echo")));
        assertEquals(0, response.code);
        assertEquals("pong", EntityUtils.toString(response.httpResponse.getEntity()));

        // A body that fills the buffer is too long, on every host tried
        received.clear();
        // A bufferSize of 4 equals the 4 bytes of "pong"; a read that fills the buffer counts as
        // too long and yields -1.
        request = request(localUrl(server, "/echo"));
        request.fixedSize = true;
        request.bufferSize = 4;
        assertEquals(-1, send(request).code);
        // Three arrivals: the first attempt plus the two default retries, so this failure is
        // retried like any other.
        assertEquals(3, received.size());
    }

    @Test
    public void routesToTheResolvedAddressFirstThenRetriesOnTheNextRoute() throws Exception {
        List<String> received = new ArrayList<String>();
        HttpServer server = serve(exchange -> {
            // Keeps the Host and x-tx-host headers of each arrival.
            received.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestHeaders().getFirst("x-tx-host"));
            // The first arrival always gets 500, and so does every /fail arrival; all others get
            // 200.
            reply(exchange, received.size() == 1 || exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, "");
        });
        int port = server.getAddress().getPort();
        NetRequest request = request(localUrl(server, "/"));
        assertEquals(0, send(request).code);
        assertEquals("localhost localhost", received.get(0));
        assertEquals(2, request.stats.size());
        // Attempt one went to the resolved address and failed with 500; attempt two went to the
        // host name and ended with code 0.
        assertEquals("127.0.0.1:" + port + " 500", request.stats.get(0).address + " " + request.stats.get(0).resultCode);
        assertEquals("localhost:" + port + " 0", request.stats.get(1).address + " " + request.stats.get(1).resultCode);

        // maxRetries bounds the attempts
        received.clear();
        request = request(localUrl(server, "/fail"));
        request.maxRetries = 3;
        assertEquals(500, send(request).code);
        // maxRetries 3 gives four arrivals, each answered with 500, and the last status becomes
        // the code.
        assertEquals(4, received.size());
    }

    @Test
    public void followsRedirectsUpToSixHops() throws Exception {
        List<String> paths = new ArrayList<String>();
        // /to lands; /nowhere gets a 302 with no Location; /from redirects to /to; any other path
        // redirects to itself, making a loop.
        HttpServer server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            if (path.equals("/to")) {
                reply(exchange, 200, "landed");
                return;
            }
            if (!path.equals("/nowhere")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()
                        + (path.equals("/from") ? "/to" : path));
            }
            reply(exchange, 302, "");
        });
        NetRequest request = request(localUrl(server, "/from"));
        request.fixedSize = true;
        request.bufferSize = 1024;
        NetResponse response = send(request);
        assertEquals(0, response.code);
        assertEquals("landed", new String(response.data));
        // Only two arrivals, because the hop to /to is followed within the same attempt.
        assertEquals("[/from, /to]", paths.toString());
        // The hop is not recorded
        assertEquals(1, request.stats.size());

        paths.clear();
        request = request(localUrl(server, "/loop"));
        request.maxRetries = 0;
        // /loop redirects to itself; with no retries, send gives -5 after seven arrivals, the
        // request plus six followed hops.
        assertEquals(-5, send(request).code);
        assertEquals(7, paths.size());

        request = request(localUrl(server, "/from"));
        request.allowRetry = false;
        // With allowRetry false the 302 is not followed, and the code is -7 rather than 302.
        assertEquals(-7, send(request).code);

        request = request(localUrl(server, "/nowhere"));
        request.maxRetries = 0;
        // A 302 with no Location header gives -6.
        assertEquals(-6, send(request).code);
    }

    @Test
    public void mapsFailuresToCodes() throws Exception {
        // Binds a port and then closes it, so nothing listens there and the connection is refused,
        // which gives -15.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        assertEquals(-15, send(request(refusedUrl)).code);
        // The .invalid top-level domain never resolves, so the -14 comes from the lookup.
        assertEquals(-14, send(request("http://unknown-host.invalid/")).code);
        HttpServer server = serve(exchange -> reply(exchange, 404, ""));
        // An HTTP error status comes back as the code itself.
        assertEquals(404, send(request(localUrl(server, "/"))).code);

        // Without a network any failure is -4, at once
        setNetwork(null);
        NetRequest request = request(refusedUrl);
        // With no active network the refused connection gives -4, and the single stat shows that
        // only one attempt is made.
        assertEquals(-4, send(request).code);
        assertEquals(1, request.stats.size());

        BaseRequest notNetRequest = new BaseRequest() {
            @Override
            public String getKey() {
                return "other";
            }
        };
        // Any BaseRequest that is not a NetRequest gets -19, still wrapped in a NetResponse.
        assertEquals(-19, ((NetResponse) new HttpDispatcher().send(notNetRequest)).code);
    }

    @Test
    public void recordsAndReportsEachAttemptOnlyWithADeviceId() throws Exception {
        HttpServer server = serve(exchange -> reply(exchange, 200, ""));
        NetRequest request = request(localUrl(server, "/stat"));
        // A fixed key, so the expected statistics key can be written out.
        request.key = "stat";
        assertEquals(0, send(request).code);
        RequestStat requestStat = request.stats.get(0);
        // The stat key joins the request key and the attempt number as "stat-0", and the full URL
        // uses the routed address, not localhost.
        assertEquals("stat-0 0 0 http://127.0.0.1:" + server.getAddress().getPort() + "/stat",
                requestStat.key + " " + requestStat.attempt + " " + requestStat.resultCode + " " + requestStat.fullUrl);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventReporter");
        // Exactly one EventReporter log line, the stat's toString, for the one recorded attempt.
        assertEquals(1, logs.size());
        assertEquals(requestStat.toString(), logs.get(0).msg);

        // Removing ANDROID_ID makes deviceId return null; the send still succeeds but records
        // nothing and logs no new event.
        setDeviceId(null);
        request = request(localUrl(server, "/stat"));
        assertEquals(0, send(request).code);
        assertTrue(request.stats.isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("EventReporter").size());
    }

    @Test
    public void classesTheNetwork() {
        setNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        // The order is available, fast, medium, slow; Wi-Fi is available and fast only.
        assertEquals("true true false false", networkClass());
        setNetwork(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        // UMTS is a 3G subtype, so the network is medium.
        assertEquals("true false true false", networkClass());
        setNetwork(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS));
        // GPRS is 2G, so the network is slow.
        assertEquals("true false false true", networkClass());
        setNetwork(null);
        assertEquals("false false false false", networkClass());
    }

    private static String networkClass() {
        return NetConfig.isNetworkAvailable() + " " + NetConfig.isFastNetwork() + " " + NetConfig.isMediumNetwork()
                + " " + NetConfig.isSlowNetwork();
    }

    @Test
    public void goesThroughTheSystemsProxyTellingItTheHost() throws Exception {
        List<String> proxied = new ArrayList<String>();
        HttpServer proxy = serve(exchange -> {
            proxied.add(exchange.getRequestHeaders().getFirst("X-Online-Host"));
            reply(exchange, 200, "");
        });
        List<String> direct = new ArrayList<String>();
        HttpServer server = serve(exchange -> {
            direct.add(exchange.getRequestHeaders().getFirst("X-Online-Host"));
            reply(exchange, 200, "");
        });
        // One dispatcher serves both sends and is created before the properties are set, so the
        // proxy must be picked up at send time and dropped once the properties are cleared.
        HttpDispatcher dispatcher = new HttpDispatcher();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            assertEquals(0, ((NetResponse) dispatcher.send(request(localUrl(server, "/")))).code);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The proxy server answers the request itself and sees X-Online-Host naming the request's
        // host, while the target server sees nothing.
        assertEquals("[localhost]", proxied.toString());
        assertTrue(direct.isEmpty());

        assertEquals(0, ((NetResponse) dispatcher.send(request(localUrl(server, "/")))).code);
        // Without a proxy the request goes direct and carries no X-Online-Host.
        assertEquals("[null]", direct.toString());
    }
}
