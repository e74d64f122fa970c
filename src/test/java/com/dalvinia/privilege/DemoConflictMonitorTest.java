/*
 * Checks demo-licence conflict handling over UDP on the loopback address. The test plays a peer
 * controller, sending "Type:application,instance,license" datagrams through MulticastMessage, and
 * watches both the licence events from ControllerLicenseMonitor and the conflicts reported by
 * DemoConflictMonitor. Starting a test on LoadtestController makes this controller announce itself
 * with the DEMO licence, and the tests check when a peer's message halts that test and when it is
 * only answered.
 */
package com.dalvinia.privilege;

import com.aldelix.trainer.controller.LoadtestController;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitorMemento;
import jtools.net.MulticastMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Demo licence conflicts on 127.0.0.1: this controller has no licence, so it runs on the demo side.
 */
class DemoConflictMonitorTest {

    static final BlockingQueue<String> CONFLICTS = new LinkedBlockingQueue<String>();
    static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void setUp() throws Exception {
        // Binding port 0 picks a free port; the socket is closed right away, so the port is free
        // again when the license.monitor.port setting is used.
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("license.monitor.port", String.valueOf(free.getLocalPort()));
        }
        DemoConflictMonitor.getInstance().addDemoConflictListener(CONFLICTS::add);
        ControllerLicenseMonitor.getInstance().addLicenseEventListener((LicenseEventListener) Proxy.newProxyInstance(
                LicenseEventListener.class.getClassLoader(), new Class<?>[] { LicenseEventListener.class },
                (proxy, method, args) -> MESSAGES.add(method.getName() + " " + ((LicenseEvent) args[0]).getMemento().getLicense()
                        + " from " + ((LicenseEvent) args[0]).getMemento().getAddress())));
    }

    @AfterEach
    void halt() {
        // halt does nothing when no test runs, so it is safe after tests that never started or
        // already stopped one.
        LoadtestController.getInstance().halt();
        CONFLICTS.clear();
        MESSAGES.clear();
    }

    /**
     * For example ("TestStart", "SERIAL-2") sends "TestStart:CONTROLLER,0,SERIAL-2".
     */
    static void peerSends(String type_, String license_) throws Exception {
        new MulticastMessage(type_ + ":" + new LicenseMonitorMemento("CONTROLLER", "0", license_)).send();
    }

    @Test
    void announcesTheTestAndHaltsItOnAPeersConflict() throws Exception {
        LoadtestController.getInstance().startLoadtest();
        // This controller's own announcement comes back over the loopback address as a demoStarted
        // event.
        assertEquals("demoStarted DEMO from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));

        peerSends("DemoTestConflict", "SERIAL-1");
        assertEquals("127.0.0.1", CONFLICTS.poll(5, TimeUnit.SECONDS));
        // The conflict halts the load test, so it is already inactive by the time the conflict has
        // been reported.
        assertFalse(LoadtestController.getInstance().isActive());
    }

    @Test
    void haltsWhenALicensedPeerStartsATest() throws Exception {
        LoadtestController.getInstance().startLoadtest();
        peerSends("TestStart", "SERIAL-2");
        assertEquals("127.0.0.1", CONFLICTS.poll(5, TimeUnit.SECONDS));
        assertFalse(LoadtestController.getInstance().isActive());
    }

    @Test
    void answersADemoPeerAndIgnoresMessagesOutsideATest() throws Exception {
        peerSends("DemoTestConflict", "SERIAL-3");
        peerSends("TestStart", "demo-4");
        // Outside a test both messages are only reported as events; no conflict follows.
        assertEquals("demoConflictDiscovered SERIAL-3 from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));
        assertEquals("demoStarted demo-4 from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));
        // no answer outside a test: the next message is this test's own announcement
        LoadtestController.getInstance().startLoadtest();
        assertEquals("demoStarted DEMO from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));
        peerSends("TestStart", "demo-5");
        assertEquals("demoStarted demo-5 from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));
        // A peer starting with licence demo-5 during a test is answered with a DemoTestConflict
        // carrying DEMO, while this test keeps running.
        assertEquals("demoConflictDiscovered DEMO from 127.0.0.1", MESSAGES.poll(5, TimeUnit.SECONDS));
        // Two tick periods give any halt time to happen before the test is checked to be still
        // active.
        Thread.sleep(LoadtestController.TICK_PERIOD_MS * 2);
        assertTrue(LoadtestController.getInstance().isActive());
        assertTrue(CONFLICTS.isEmpty());
    }
}
