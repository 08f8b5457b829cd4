// Stand-in server for the example: answers every request with 200 and the body that it was sent.
// It listens on 127.0.0.1, at the port given (8080 by default): java stubs/EchoServer.java 8080
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public final class EchoServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
