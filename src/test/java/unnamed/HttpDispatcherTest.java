package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDispatcherTest {
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @Before
    public void setUp() {
        DeviceInfo.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    // A server on 127.0.0.1 that hands every request to the handler
    private HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String localUrl(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static NetResponse send(NetRequest request) {
        return (NetResponse) new HttpDispatcher().send(request);
    }

    @Test
    public void createRequestTakesTheUrlApart() throws Exception {
        byte[] body = "hello".getBytes();
        NetRequest request = (NetRequest) HttpDispatcher.createRequest("https://example.com:8443/a/b?c=d", body);
        assertEquals("example.com", request.host);
        assertArrayEquals(new int[]{8443}, request.ports);
        assertEquals("/a/b?c=d", request.path);
        assertTrue(request.https);
        assertArrayEquals(body, request.body);

        request = (NetRequest) HttpDispatcher.createRequest(" example.com/x ", null);
        assertEquals("example.com", request.host);
        assertArrayEquals(new int[]{-1}, request.ports);
        assertEquals("/x", request.path);
        assertFalse(request.https);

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
        HttpServer server = serve(exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            reply(exchange, 200, "pong");
        });
        NetRequest request = (NetRequest) HttpDispatcher.createRequest(localUrl(server, "/echo"), "ping".getBytes());
        request.addHeader("X-Test", "yes");
        request.fixedSize = true;
        request.bufferSize = 1024;
        NetResponse response = send(request);
        assertEquals(0, response.code);
        assertEquals("pong", new String(response.data));
        assertEquals("[POST /echo yes ping]", received.toString());

        // Without fixedSize the reply is handed on to be read
        response = send((NetRequest) HttpDispatcher.createRequest(localUrl(server, "/echo"), null));
        assertEquals(0, response.code);
        assertEquals("pong", EntityUtils.toString(response.httpResponse.getEntity()));

        // A body that fills the buffer is too long, on every host tried
        received.clear();
        request = (NetRequest) HttpDispatcher.createRequest(localUrl(server, "/echo"), null);
        request.fixedSize = true;
        request.bufferSize = 4;
        assertEquals(-1, send(request).code);
        assertEquals(3, received.size());
    }
}
