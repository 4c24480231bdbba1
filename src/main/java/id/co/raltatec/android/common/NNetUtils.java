package id.co.raltatec.android.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NNetUtils {

    /** The first IPv4 address of this device that is not a loopback one, or "" when there is none. */
    public static String GetIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            NLog.e("NNetUtils", "Can't read the network interfaces", e);
        }
        return "";
    }
}
