/*
 * Receives licence messages from other controllers over UDP and passes them to listeners. The
 * first getInstance call binds the socket, joins the group when the address is multicast, and
 * starts a daemon thread that reads datagrams in an endless loop. Each datagram is split into a
 * type, a colon and memento text. Two of the types reach the listeners through a MethodDispatcher
 * proxy.
 */
package jtools.license;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

import jtools.net.MulticastMessage;

/**
 * Listens on the licence-monitor group for the messages of other controllers and hands them to
 * its listeners.
 */
public class ControllerLicenseMonitor {
    /**
     * Lazy and synchronized, so only one socket is bound; if the constructor throws, INSTANCE
     * stays null and a later call tries again.
     */
    public static synchronized ControllerLicenseMonitor getInstance() throws IOException {
        if (INSTANCE == null) {
            INSTANCE = new ControllerLicenseMonitor();
        }
        return INSTANCE;
    }

    private ControllerLicenseMonitor() throws IOException {
        final MulticastSocket socket = new MulticastSocket(MulticastMessage.getPort());
        InetAddress group = MulticastMessage.getGroupAddress();
        if (group.isMulticastAddress()) {
            socket.joinGroup(group);
        }
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 4096-byte buffer is reused for every datagram; longer datagrams are cut off,
                // and getLength limits decoding to the bytes actually received.
                byte[] buffer = new byte[4096];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        received(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                                packet.getAddress().getHostAddress());
                    } catch (Exception e) {
                        // Any failure, a malformed message included, is logged, and the loop keeps
                        // reading.
                        Debug.log.out("ControllerLicenseMonitor - bad message", e);
                    }
                }
            }
        }, "licence monitor");
        // Daemon, so the endless loop does not keep the JVM running.
        listener.setDaemon(true);
        listener.start();
    }

    private void received(String message_, String address_) {
        int colon = message_.indexOf(':');
        // Text without a colon gives -1 here, and substring throws, which the loop logs. For
        // TestStart:app,inst,DEMO the type is TestStart, and the rest is parsed together with the
        // sender's address.
        String type = message_.substring(0, colon);
        // The memento is parsed before the type is checked, so text with fewer than three comma
        // parts throws even when its type is unknown.
        LicenseEvent event = new LicenseEvent(LicenseMonitorMemento.parse(message_.substring(colon + 1), address_));
        // Only TestStart and DemoTestConflict reach the listeners; any other type is dropped
        // without a log entry.
        if (type.equals("TestStart")) {
            _listener.demoStarted(event);
        } else if (type.equals("DemoTestConflict")) {
            _listener.demoConflictDiscovered(event);
        }
    }

    public void addLicenseEventListener(LicenseEventListener listener_) {
        _listener_manager.addTarget(listener_);
    }

    private final MethodDispatcher _listener_manager = new MethodDispatcher(LicenseEventListener.class);
    private final LicenseEventListener _listener =
            (LicenseEventListener) MethodDispatcher.getImplementation(_listener_manager);
    private static ControllerLicenseMonitor INSTANCE = null;
}
