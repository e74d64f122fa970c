package jtools.license;

public interface LicenseEventListener {
    void announceReceived(LicenseEvent e_);

    void conflictDiscovered(LicenseEvent e_);

    void terminateReceived(LicenseEvent e_);

    /** A peer announced "TestStart". */
    void demoStarted(LicenseEvent e_);

    /** A peer sent "DemoTestConflict". */
    void demoConflictDiscovered(LicenseEvent e_);
}
