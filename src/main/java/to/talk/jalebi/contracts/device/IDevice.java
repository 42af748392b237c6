package to.talk.jalebi.contracts.device;

import java.util.List;

import to.talk.jalebi.app.businessobjects.NetworkState;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.contracts.store.IFileSystem;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.device.DeviceType;
import to.talk.jalebi.device.PhoneBookContact;
import to.talk.jalebi.device.notification.IAppNotifier;
import to.talk.jalebi.device.push.PushManager;
import to.talk.jalebi.utils.event.Event;

/**
 * Aggregates important device functions that might be platform or manufacturer dependent.
 * 
 */
public abstract class IDevice {

    /**
     * IDevice is an abstract class despite its name, because an interface cannot hold this
     * instance field. The event carries Void, so subscribers get no payload.
     */
    public Event<Void> appInForeground = new Event<Void>("Device_AppInForeground");

    /**
     * @return the current network state.
     */
    public abstract NetworkState getNetworkState();

    /**
     * Set a listener for changes of the network state.
     * 
     * @param listener
     */
    public abstract void addNetworkListener(NetworkListener listener);

    /**
     * Remove a previously set listener.
     * 
     * @param listener
     */
    public abstract void removeNetworkListener(NetworkListener listener);


    /**
     * @return the identifier of the device.
     */
    public abstract String getDeviceId();

    /**
     * @return the type of the device.
     */
    public abstract DeviceType getDeviceType();


    /**
     * Returns contacts read from the device phone book.
     */
    public abstract List<PhoneBookContact> getPhoneBookContacts();


    /**
     * @return the application notifier.
     */
    public abstract IAppNotifier getNotifier();


    /**
     * A separate storage accessor from getNativeKeyValueStore and getDatabase.
     */
    public abstract IFileSystem getFileSystem();


    /**
     * @return the key-value store on internal memory
     */
    public abstract IKeyValueStore getNativeKeyValueStore();


    public abstract PushManager getPushManager();

    /**
     * Polls the current state, while appInForeground notifies on change.
     */
    public abstract boolean isAppInBackground();


    public abstract IDatabase getDatabase();
}
