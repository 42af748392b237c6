/*
 * Single access point for the app's services: messaging, address book, accounts, presence, the two
 * auth helpers and the metrics service.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.instrumentation.IGraphiteService;
import to.talk.jalebi.service.FacebookGraphAPIService;
import to.talk.jalebi.service.GoogleAuthService;

public interface IServiceFactory
{
    public IMessageService getMessageService();

    public IAddressBookService getAddressBookService();

    public IAccountService getAccountService();

    public ITalkToService getTalkToService();

    public GoogleAuthService getGoogleAuthService();

    public FacebookGraphAPIService getFacebookGraphAPIService();

    public IPresenceService getPresenceService();

    public IGraphiteService getGraphiteService();
}
