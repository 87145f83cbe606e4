/*
 * Stand-in: a replacement of kryonet's ServerDiscoveryHandler interface (kryonet 2.22.0-RC1).
 * The game's Server implements the later form onDiscoverHost(DatagramChannel, InetSocketAddress,
 * Serialization), which no served kryonet has; the served one takes a package-private
 * UdpConnection that no code outside kryonet can name. This file sits in kryonet's package, so
 * kryonet's Server calls the UdpConnection form, and that hands the connection's channel on.
 */
package com.esotericsoftware.kryonet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public interface ServerDiscoveryHandler {
    /** Answers every discovery request with an empty packet. */
    ServerDiscoveryHandler DEFAULT = new ServerDiscoveryHandler() {
        @Override
        public boolean onDiscoverHost(DatagramChannel datagramChannel, InetSocketAddress fromAddress,
                                      Serialization serialization) throws IOException {
            datagramChannel.send(ByteBuffer.allocate(0), fromAddress);
            return true;
        }
    };

    boolean onDiscoverHost(DatagramChannel datagramChannel, InetSocketAddress fromAddress,
                           Serialization serialization) throws IOException;

    /** The form kryonet's own Server calls. */
    default boolean onDiscoverHost(UdpConnection udp, InetSocketAddress fromAddress,
                                   Serialization serialization) throws IOException {
        return onDiscoverHost(udp.datagramChannel, fromAddress, serialization);
    }
}
