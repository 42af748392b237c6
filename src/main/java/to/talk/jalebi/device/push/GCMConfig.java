package to.talk.jalebi.device.push;

/**
 * Holds the device specific gcm configuration
 */
public class GCMConfig {
    // sender id provided by gcm
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
