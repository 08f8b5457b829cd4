package unnamed;

/**
 * One route: an address (IPv6 in brackets, as a URL writes it) or the host name, and a port.
 */
public final class HostAddress {
    public String ip;
    // -1 when the URL names no port
    public int port;

    public HostAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
