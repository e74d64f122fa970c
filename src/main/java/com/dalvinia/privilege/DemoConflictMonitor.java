package com.dalvinia.privilege;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitorMemento;
import jtools.net.MulticastMessage;

/**
 * Monitoring the possible conflicts between demo licenses.
 */
public class DemoConflictMonitor implements iProcessListener, LicenseEventListener {
    /**
     * Reacts to controller process events by type: 0 announces this controller's license and arms
     * monitoring, 1 carries out a pending halt, 2 disarms. Other types are ignored.
     */
    @Override
    public void update(ProcessEvent event_) {
        switch (event_.getType()) {
            case 0: {
                // set a flag that loadtest started and announce it
                if (!_in_test) {
                    // The _in_test guard makes a repeated type 0 event announce only once per
                    // test. The announcement carries the serial of the valid loadtest privilege
                    // set, or DEMO_LICENSE when there is none.
                    try {
                        LicenseMonitorMemento memento;
                        if (PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null) {
                            memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);
                        } else {
                            memento = new LicenseMonitorMemento("CONTROLLER", "0",
                                    PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet().getSerial());
                        }
                        new MulticastMessage("TestStart:" + memento).send();
                    } catch (IOException e) {
                        Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", e);
                    }

                    // The flags are set even when the send failed, so conflicts reported by peers
                    // are still acted on. Clearing _kill_test drops a conflict left over from an
                    // earlier test.
                    _in_test = true;
                    _kill_test = false;
                }
                break;
            }
            // The halt is deferred to here. The license callbacks only set _kill_test, and the
            // next type 1 event stops the test.
            case 1: {
                // check flag and halt the test if a conflict was detected
                if (_in_test && _kill_test) {
                    // [1] stop the current test
                    LoadtestController.getInstance().halt();

                    // [2] notify the user
                    _listener.demoConflictDetected(_address);

                    // Cleared so that later type 1 events in the same test do not halt and notify
                    // again. _address is the peer whose message flagged the halt.
                    _kill_test = false;
                }
                break;
            }
            case 2: {
                _in_test = false;
                _kill_test = false;

                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the single instance and registers it with the loadtest controller and the controller
     * license monitor. A failure to register with the license monitor is only logged. The instance
     * is kept, so later calls do not retry.
     */
    public static void setup() {
        if (INSTANCE == null) {
            INSTANCE = new DemoConflictMonitor();
            LoadtestController.getInstance().addListener(INSTANCE);
            try {
                ControllerLicenseMonitor.getInstance().addLicenseEventListener(INSTANCE);
            } catch (Exception e) {
                Debug.log.out("Exception - " + e);
            }
        }
    }


    /**
     * Calls setup first, so the first use also registers the listeners.
     */
    public static DemoConflictMonitor getInstance() {
        setup();
        return INSTANCE;
    }


    /**
     * LICENSE EVENT SUPPORT
     */
    @Override
    public void announceReceived(LicenseEvent e_) {
        // unused
    }


    @Override
    public void conflictDiscovered(LicenseEvent e_) {
        // unused
    }


    @Override
    public void terminateReceived(LicenseEvent e_) {
        // unused
    }


    /**
     * Decides which side must stop. A peer license starting with "demo-" counts as demo, and this
     * side counts as demo when no valid loadtest privilege set exists. If both are demo,
     * DemoTestConflict is broadcast with DEMO_LICENSE. If only this side is demo, its own test is
     * flagged for halting. If only the peer is demo, DemoTestConflict is broadcast with this
     * serial. If neither is demo, nothing happens.
     */
    @Override
    public void demoStarted(LicenseEvent e_) {
        // verify that this is a test, if so, then ignore the event
        if (e_.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE)) {
            return;
        }
        // don't keep track of this unless a loadtest is running
        if (!_in_test) {
            return;
        }

        try {
            Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test started on "
                    + e_.getMemento().getAddress());

            // determine this controller
            boolean peerUsesDemo = e_.getMemento().getLicense().startsWith("demo-");
            PrivilegeSet privilegeSet = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();
            boolean usedemo = privilegeSet == null;

            // only react if this instance or the other one uses a demo license
            if (usedemo || peerUsesDemo) {
                // notify instances when this instance using the demo license
                if (usedemo) {
                    if (!peerUsesDemo) {
                        // notify our instance that it has to kill the test
                        _kill_test = true;
                        _address = e_.getMemento().getAddress();
                    } else {
                        LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);
                        new MulticastMessage("DemoTestConflict:" + memento).send();
                    }
                } else {
                    LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0", privilegeSet.getSerial());
                    new MulticastMessage("DemoTestConflict:" + memento).send();
                }
            }
        } catch (IOException e) {
            Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", e);
        }
    }


    @Override
    public void demoConflictDiscovered(LicenseEvent e_) {
        // verify that this is a test, if so, then ignore the event
        if (e_.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE)) {
            return;
        }
        // don't keep track of this unless a loadtest is running
        if (!_in_test) {
            return;
        }

        // only process when running without a valid loadtest license
        boolean usedemo = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null;
        // A controller holding a valid loadtest license never stops on a conflict message.
        if (!usedemo) {
            return;
        }

        Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test conflict was received from "
                + e_.getMemento().getAddress());

        // if a test is running, then determine the best license and if it
        // is demo, then stop the test.
        if (LoadtestController.getInstance().isActive()
                && ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO) {
            // This only flags the halt and records the sender. update stops the test on the next
            // type 1 event and passes _address to the listeners.
            Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - halting the test.");
            _kill_test = true;
            _address = e_.getMemento().getAddress();
        }
    }


    public void addDemoConflictListener(DemoConflictListener listener_) {
        _listener_manager.addTarget(listener_);
    }

    /**
     * _listener is built from this dispatcher, so this field must be declared first, because field
     * initializers run in declaration order.
     */
    private MethodDispatcher _listener_manager = new MethodDispatcher(DemoConflictListener.class);
    protected DemoConflictListener _listener =
            (DemoConflictListener) MethodDispatcher.getImplementation(_listener_manager);
    private static DemoConflictMonitor INSTANCE = null;

    /**
     * True from a type 0 event until a type 2 event. License events are ignored outside that
     * window.
     */
    private boolean _in_test = false;

    private boolean _kill_test = false;
    private String _address = null;
}
