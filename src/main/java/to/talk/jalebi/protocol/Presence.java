/*
 * Holds the presence of one contact resource, identified by its full JID, in mutable fields filled
 * through setters. A new instance starts with type and show both AVAILABLE, and every other field
 * stays null until its setter runs.
 */
package to.talk.jalebi.protocol;

public class Presence {
    /**
     * Represents the presence of a contact.
     * This class is an more detailed expression of protocol level idea of a contact presnece
     */
    private String mStatusMessage;
    private PresenceType mType;
    private PresenceShow mShow;
    private String mDeviceType;
    private String mDeviceName;
    private String mFulljid;
    private String mVersion;
    private String mVCardHash;

    /**
     * Because of these defaults, a presence built from the JID alone reads as available until
     * setType or setShow changes it. Status message and vCard hash read back as null until they
     * are set.
     */
    public Presence(String fullJid) {
        mFulljid = fullJid;
        mType = PresenceType.AVAILABLE;
        mShow = PresenceShow.AVAILABLE;
    }

    public void setType(PresenceType type) {
        mType = type;
    }

    public void setShow(PresenceShow show) {
        mShow = show;
    }

    public void setStatusMessage(String status) {
        mStatusMessage = status;
    }

    public void setDevice(String device) {
        mDeviceType = device;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setVCardHash(String vcardHash) {
        mVCardHash = vcardHash;
    }

    public String getFullJid() {
        return mFulljid;
    }

    public PresenceType getType() {
        return mType;
    }

    public String getStatus() {
        return mStatusMessage;
    }

    public PresenceShow getShow() {
        return mShow;
    }

    public String getVCardHash() {
        return mVCardHash;
    }
}
