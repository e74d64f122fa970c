package jtools.license;

/**
 * What a controller announces of its licence. The text form, "application,instance,license", is
 * parsed back by the receiver, which adds the sender's address.
 */
public class LicenseMonitorMemento {
    public LicenseMonitorMemento(String application_, String instance_, String license_) {
        _application = application_;
        _instance = instance_;
        _license = license_;
    }

    static LicenseMonitorMemento parse(String text_, String address_) {
        String[] parts = text_.split(",", 3);
        LicenseMonitorMemento memento = new LicenseMonitorMemento(parts[0], parts[1], parts[2]);
        memento._address = address_;
        return memento;
    }

    public String getLicense() {
        return _license;
    }

    /**
     * @return the sender's address, null on the sending side
     */
    public String getAddress() {
        return _address;
    }

    @Override
    public String toString() {
        return _application + "," + _instance + "," + _license;
    }

    private final String _application;
    private final String _instance;
    private final String _license;
    private String _address = null;
}
