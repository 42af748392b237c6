/*
 * Builds and wires the app's services in dependency order from a device and a server client, then
 * hands them out through getters. The chat protocol and storage factory come first because the
 * services are built on them, and the account, address book, presence and message services are
 * each set up right after they are made. The services live in static fields, so every factory
 * instance returns the same objects, each call to createAndSetupServices replaces them, and
 * getters return null before the first call.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.app.instrumentation.GraphiteService;
import to.talk.jalebi.app.instrumentation.IGraphiteService;
import to.talk.jalebi.contracts.app.IFeatureConfig;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IHistoryService;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.contracts.service.ITalkToService;
import to.talk.jalebi.contracts.service.IVersionHandler;
import to.talk.jalebi.contracts.store.IContactInfoStore;
import to.talk.jalebi.contracts.store.IStorageFactory;
import to.talk.jalebi.protocol.ProtocolFactory;
import to.talk.jalebi.store.SQLMessageStore;
import to.talk.jalebi.store.StorageFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class ServiceFactory implements IServiceFactory
{
	private static IAccountService mAccountService;
	private static IAddressBookService mAddressBookService;
	private static IPresenceService mPresenceService;
	private static IMessageService mMessageService;
	private static IGraphiteService mGraphiteService;
	private static FacebookGraphAPIService mFacebookService;
	private static GoogleAuthService mGoogleAuthService;

	public void createAndSetupServices(IDevice device, IServerClient serverClient)
	{
		IFeatureConfig talkToFeatureConfig = FeatureConfig.getInstance();
		IChatProtocol chatProtocol = new ProtocolFactory().getChatProtocol(serverClient);
		// The protocol is set up before the services that take it are created and set up.
		chatProtocol.setup();

		IStorageFactory sf = new StorageFactory(device.getDatabase(), device.getFileSystem());
		ExecutorUtils executor = new ExecutorUtils();

		// Configuration decides whether metrics go to GraphiteService, backed by the metric and
		// key-value stores, or to DummyGraphiteService.
		if(AppConfiguration.getConfig().graphiteEnabled())
			mGraphiteService = new GraphiteService(sf.getMetricStore(), sf.getKeyValueStore());
		else
			mGraphiteService = new DummyGraphiteService();

		mAccountService = new AccountService(chatProtocol, sf.getAccountStore());
		// Account setup receives the server client's connected entities.
		mAccountService.setup(serverClient.getConnectedEntities());

		IVersionHandler versionHandler;
		// The feature flag picks the version handler: MetaVersionHandler keeps a numeric roster
		// version in the key-value store, while SimpleVersionHandler keeps none and compares
		// contact fields instead.
		if(talkToFeatureConfig.isUsingMRS())
		{
			versionHandler = new MetaVersionHandler(sf.getKeyValueStore(), executor);
		}
		else
		{
			versionHandler = new SimpleVersionHandler();
		}
		// One contact info store for both: its locks keep an avatar file from being read while the
		// vCard listener writes it.
		IContactInfoStore contactInfoStore = sf.getContactInfoStore();
		AddressBook addressBook = new AddressBook(sf.getAddressBookStore(), contactInfoStore, executor);
		// The address book is set up before the address book service, the history service and the
		// message service that take it are made.
		addressBook.setup();
		mAddressBookService =  new AddressBookService(chatProtocol, addressBook, contactInfoStore,versionHandler);
		mAddressBookService.setup();

		// The presence service gets an ExecutorUtils of its own rather than the one shared by the
		// address book and the version handler.
		mPresenceService = new PresenceService(chatProtocol, sf.getPresenceStore(), new ExecutorUtils());
		mPresenceService.setup();

		// The history source wraps the history service and goes to the message service together
		// with the message store.
		IHistoryService historyService = new HistoryService(mAccountService, addressBook);
		HistorySource historySource = new HistorySource(historyService);

		SQLMessageStore messageStore = sf.getMessageStore();

		mMessageService = new MessageService(chatProtocol, addressBook, historySource, messageStore);
		mMessageService.setup() ;

		mFacebookService = new FacebookGraphAPIService(sf.getKeyValueStore());
		mGoogleAuthService = new GoogleAuthService();
	}

	@Override
	public IAddressBookService getAddressBookService()
	{
		return mAddressBookService;
	}

	@Override
	public ITalkToService getTalkToService()
	{
		return null;
	}

	@Override
	public IMessageService getMessageService()
	{
		return mMessageService;
	}

	@Override
	public IAccountService getAccountService()
	{
		return mAccountService;
	}

	@Override
	public IPresenceService getPresenceService()
	{
		return mPresenceService;
	}

	@Override
	public IGraphiteService getGraphiteService()
	{
		return mGraphiteService;
	}

	@Override
	public FacebookGraphAPIService getFacebookGraphAPIService()
	{
		return mFacebookService;
	}

	@Override
	public GoogleAuthService getGoogleAuthService()
	{
		return mGoogleAuthService;
	}

}
