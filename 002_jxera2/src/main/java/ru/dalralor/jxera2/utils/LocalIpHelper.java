package ru.dalralor.jxera2.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalIpHelper {

    /**
     * prefix + address for each IPv4 address of each interface that is up and not loopback, one
     * a line; "" when there is none.
     */
    public static String getLocalIpList(String prefix) {
        List<String> lines = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        lines.add(prefix + address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        return String.join("\n", lines);
    }
}
