package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The ANDROID_ID makes the dispatcher record statistics, which the first request's
        // assertions read.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        DeviceInfo.init(application);

        // A key pair for localhost, which the server presents and the platform trusts. It is made
        // here, in Robolectric's sandbox, so that it uses the sandbox's security provider.
        File keyStoreFile = new File(Files.createTempDirectory("https-test").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-dname", "CN=localhost", "-keyalg", "RSA", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // keytool must exit with 0, or the keystore file would be missing.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so the client accepts this self-signed
        // certificate.
        trustManagers.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The platform's certificates are read once: an earlier test may have read them already
        SSLContext.setDefault(sslContext);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> HttpDispatcherTest.reply(exchange, 200, "secure"));
        server.createContext("/missing", exchange -> HttpDispatcherTest.reply(exchange, 404, "not here"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The timeout turns a hang, such as waiting for a pooled connection that never comes back,
     * into a failure.
     */
    @Test(timeout = 60000)
    public void postsToTheRoutedAddressAtTheUrlsPortCheckingTheRequestsHost() throws Exception {
        int port = server.getAddress().getPort();
        NetRequest request = (NetRequest) HttpDispatcher.createRequest("https://localhost:" + port + "/", "ping".getBytes());
        request.fixedSize = true;
        request.bufferSize = 1024;
        NetResponse response = (NetResponse) new HttpDispatcher().send(request);
        assertEquals(0, response.code);
        assertEquals("secure", new String(response.data));
        assertEquals(1, request.stats.size());
        // The connection went to the resolved address, yet the host check passed against
        // localhost.
        assertEquals("127.0.0.1:" + port, request.stats.get(0).address.toString());

        // The certificate names localhost, not the host that this request names
        request = (NetRequest) HttpDispatcher.createRequest("https://127.0.0.1:" + port + "/", null);
        // Gives -3 because the certificate's name does not match the host that the URL names.
        assertEquals(-3, ((NetResponse) new HttpDispatcher().send(request)).code);

        // Each reply other than 200 gives its connection back: the pool holds two a route
        HttpDispatcher dispatcher = new HttpDispatcher();
        // The third 404 on the same route would wait for a connection if an earlier reply still
        // held one.
        for (int i = 0; i < 3; i++) {
            request = (NetRequest) HttpDispatcher.createRequest("https://localhost:" + port + "/missing", null);
            request.maxRetries = 0;
            assertEquals(404, ((NetResponse) dispatcher.send(request)).code);
        }
    }
}
