package unnamed;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The routes of a request: each address that the host resolves to, with each of the request's
 * ports, then the host itself with its first port, last.
 */
public final class HostRouter {
    public List<HostAddress> hosts = new ArrayList<HostAddress>();
    public String name;
    // The first resolved address without its last part, empty when none resolves
    public String ipPrefix = "";

    public HostRouter(NetRequest netRequest) {
        name = netRequest.host;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            for (InetAddress address : addresses) {
                String ip = address.getHostAddress();
                if (address instanceof Inet6Address) {
                    ip = "[" + ip + "]";
                }
                for (int port : netRequest.ports) {
                    hosts.add(new HostAddress(ip, port));
                }
            }
            String first = addresses[0].getHostAddress();
            ipPrefix = first.substring(0, Math.max(first.lastIndexOf('.'), first.lastIndexOf(':')));
        } catch (UnknownHostException e) {
            // Nothing resolves: the host alone
        }
        hosts.add(new HostAddress(name, netRequest.ports[0]));
    }
}
