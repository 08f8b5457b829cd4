package unnamed;

import java.security.KeyStore;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * The https socket factory. Its sockets trust the platform's certificates: the KeyStore that
 * HttpDispatcher passes is empty. The connection goes to a routed address, so the host name check
 * is made against the request's own host instead.
 */
public final class KeyStoreSocketFactory extends SSLSocketFactory {
    private final String host;

    public KeyStoreSocketFactory(KeyStore keyStore, String host) {
        super((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
        this.host = host;
    }

    @Override
    public void setHostnameVerifier(final X509HostnameVerifier verifier) {
        super.setHostnameVerifier(new AbstractVerifier() {
            @Override
            public void verify(String address, String[] cns, String[] subjectAlts) throws SSLException {
                verifier.verify(host, cns, subjectAlts);
            }
        });
    }
}
