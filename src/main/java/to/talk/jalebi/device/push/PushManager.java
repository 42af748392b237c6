/*
 * Holds this device's id and its current push address, and announces changes through three events.
 * setPushAddress stores the address and raises registeredForPush with it. resetPushAddress clears
 * it and raises unRegisteredForPush only when the given address matches the stored one, so an
 * unregister for some other address is ignored. pushReceived raises pullReceived without reading
 * the intent.
 */
package to.talk.jalebi.device.push;

import android.content.Intent;

import to.talk.jalebi.utils.event.Event;

/**
 * Manages pull/push related events
 */
public class PushManager {
    private static final String COLLAPSE_KEY = "collapse_key";
    private static final String REQUEST_PULL = "pull";

    private String mDeviceId;
    private String mPushAddress;

    public final Event<String> registeredForPush;
    public final Event<Void> unRegisteredForPush;
    public final Event<Void> pullReceived;

    public PushManager(String deviceId) {
        // An empty string means no address is registered, so resetPushAddress can call equals on
        // the field.
        mPushAddress = "";
        mDeviceId = deviceId;

        registeredForPush = new Event<String>("Device_RegisteredForPush");
        unRegisteredForPush = new Event<Void>("Device_UnregisteredForPush");
        pullReceived = new Event<Void>("Device_PullReceived");
    }

    public String getDeviceId() {
        return mDeviceId;
    }
    public String getPushAddress() {
        return mPushAddress;
    }

    public void setPushAddress(String pushAddress) {
        mPushAddress = pushAddress;
        registeredForPush.raiseEvent(pushAddress);
    }

    public void resetPushAddress(String pushAddress) {
        // Example: with "abc" stored, reset("xyz") changes nothing and raises no event, while
        // reset("abc") clears the address and notifies listeners.
        if (mPushAddress.equals(pushAddress)) {
            mPushAddress = "";
            unRegisteredForPush.raiseEvent(null);
        }
    }

    public void pushReceived(Intent intent) {
        pullReceived.raiseEvent(null);
    }
}
