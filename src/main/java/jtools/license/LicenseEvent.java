/*
 * Immutable wrapper that hands one parsed LicenseMonitorMemento to licence listeners.
 */
package jtools.license;

public class LicenseEvent {
    public LicenseEvent(LicenseMonitorMemento memento_) {
        _memento = memento_;
    }

    public LicenseMonitorMemento getMemento() {
        return _memento;
    }

    private final LicenseMonitorMemento _memento;
}
