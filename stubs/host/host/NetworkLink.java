/*
 * Stand-in for the networks the phone is on: a validated mobile data network, the active one, and
 * the WE mini display's Wi-Fi, on which the phone holds the client address 192.168.4.2. As the
 * shadow of android.net.Network it opens connections with the JVM's own client, since Android's
 * okhttp cannot resolve names under Robolectric.
 */
package host;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

@Implements(Network.class)
public class NetworkLink extends ShadowNetwork {
    @Implementation protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    public static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities result = ShadowNetworkCapabilities.newInstance();
        shadowOf(result).addTransportType(transport);
        for (int capability : capabilities) shadowOf(result).addCapability(capability);
        return result;
    }

    /** Robolectric's manager starts with a mobile network (active) and a Wi-Fi network. */
    static void connect(ConnectivityManager manager) throws IOException {
        shadowOf(manager).setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 4, 2}), 24));
        shadowOf(manager).setLinkProperties(wifi, link);
    }
}
