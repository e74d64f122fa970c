package jtools.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A text sent as one UDP datagram to the licence-monitor group, whose address and port are the
 * settings license.monitor.address and license.monitor.port.
 */
public class MulticastMessage {
    public MulticastMessage(String text_) {
        _text = text_;
    }

    public static InetAddress getGroupAddress() throws IOException {
        return InetAddress.getByName(System.getProperty("license.monitor.address", "127.0.0.1"));
    }

    public static int getPort() {
        return Integer.getInteger("license.monitor.port", 5150);
    }

    public void send() throws IOException {
        byte[] data = _text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, getGroupAddress(), getPort()));
        }
    }

    private final String _text;
}
