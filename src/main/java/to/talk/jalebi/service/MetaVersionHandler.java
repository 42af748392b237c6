/*
 * Keeps a roster version string in memory, seeded from the key-value store and written back on the
 * DB executor whenever it is set. A contact counts as updated when its numeric version grows.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.contracts.service.IVersionHandler;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.utils.IExecutorUtils;

public class MetaVersionHandler implements IVersionHandler
{
	private String mVersion;
	private IKeyValueStore mKeyValueStore;
	private IExecutorUtils mExecutor;

    private final String key = "roster_version";
	public MetaVersionHandler(IKeyValueStore keyValueStore, IExecutorUtils executor)
	{
		mKeyValueStore = keyValueStore;
		mExecutor = executor;
		String version = mKeyValueStore.get(key);
		// An empty stored value, as when nothing has been saved yet, starts the version at "0".
		if(version.length() == 0)
			version = "0";
		mVersion = version;
	}

	@Override
	public void setVersion(final String version)
	{
		// The in-memory value changes at once, so getVersion returns the new version even before
		// the scheduled store write runs.
		mVersion = version;
		mExecutor.scheduleOnDBExecutor(new Runnable()
		{
			@Override
			public void run()
			{
				mKeyValueStore.set(key, version);
			}
		});
	}

	@Override
	public String getVersion()
	{
		return mVersion;
	}

	@Override
	public boolean isUpdatedContact(AddressBookContact contact, AddressBookContact updatedContact)
	{
		// Versions compare as integers, so "9" to "10" counts as an update but equal versions do
		// not. Text that is not a number makes parseInt throw NumberFormatException.
		return Integer.parseInt(contact.getVersion()) < Integer.parseInt(updatedContact.getVersion());
	}

}
