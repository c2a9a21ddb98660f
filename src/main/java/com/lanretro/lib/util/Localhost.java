/*
 * Gathers the addresses of all network interfaces on this machine into one flat list, in the order
 * the platform reports interfaces and their addresses.
 */
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Addresses of this machine.
 */
public final class Localhost
{
    private Localhost(){
    }

    /**
     * Every address of every network interface.
     */
    public static List<InetAddress> getInetAddresses() throws SocketException {
        final List<InetAddress> addresses = new ArrayList<>();
        // Collections.list copies each Enumeration into a list; a SocketException from the
        // interface lookup propagates to the caller.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            addresses.addAll(Collections.list(ni.getInetAddresses()));
        return addresses;
    }
}
