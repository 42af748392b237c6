/*
 * Staging developer settings: logging and push on, error reporting off, and history from the
 * staging host. The proxy endpoint is given directly by address and port instead of a resolution
 * URL.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;

public class StagingDevConfig extends CommonAppConfig {
    private static final String STAGING_SERVER_IP = "203.0.113.10";
    /**
     * Differs from StagingQAConfig only in this port; both use the same address.
     */
    private static final int STAGING_SERVER_PORT = 5223;


    public boolean loggingEnabled() {
        return true;
    }

    public boolean errorReportingEnabled() {
        return false;
    }

    public boolean hideUserCommentFormOnCrash() {
        return true;
    }

    public String historyUri() {
        return "http://staging.chatapp.example/api/history/v2.0/";
    }

    public boolean pushEnabled() {
        return true;
    }

    @Override
    public ServerEndpoint getTCPProxyEndpoint() {
        return new ServerEndpoint(STAGING_SERVER_IP, STAGING_SERVER_PORT);
    }

}
