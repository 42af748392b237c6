/*
 * Reads and writes a few string entries in the key-value store: per-user name fields and an
 * app-wide first-run marker. Every access builds a fresh StorageFactory from the Device
 * singleton's database and file system.
 */
package to.talk.jalebi.utils;

import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.store.IStorageFactory;
import to.talk.jalebi.device.Device;
import to.talk.jalebi.store.StorageFactory;

public class DBUtils {

    public String getFBDisplayInfo(String userId) {
        String name = getKeyValueStore().get(
                "user_real_name_" + userId);
        String display = getKeyValueStore().get(
                "user_display_id_" + userId);

        String toRet;
        // Picks the real name, then the display id, then the raw user id; for example, no stored
        // name and display id "bob" gives "bob". A missing key reads as "", so it falls through.
        if (!name.equals(""))
            toRet = name;
        else if (!display.equals(""))
            toRet = display;
        else
            toRet = userId;
        return toRet;
    }

    public IKeyValueStore getKeyValueStore() {
        IDevice device = Device.getInstance();
        // A new factory and store are built on every call, so getFBDisplayInfo builds two.
        IStorageFactory storageFactory = new StorageFactory(device.getDatabase(), device.getFileSystem());
        return storageFactory.getKeyValueStore();
    }

    public String getFirstRun() {
        // Returns "" until setFirstRun has stored a value.
        return getKeyValueStore().get("firstRunOnUpgradeTo91");
    }

    public void setFirstRun(String value) {
        getKeyValueStore().set("firstRunOnUpgradeTo91", value);
    }
}
