package to.talk.jalebi.contracts.protocol.listenersForService;

/**
 * IResponseListener is meant to be a universal message listener.
 * 
 */
public class IResponseListener {
}
