/*
 * Production servers with developer settings: identical to ProductionConfig except that logging is
 * on, error reporting is off and metrics stay at the inherited false.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;

public class ProductionDevConfig extends CommonAppConfig {
    private static final String PROXY_ENDPOINT_RESOLUTION_URL  = "http://tcp-proxy1.chatapp.example/frontend?v=1.2&erlang=true&selfsigned=true";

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
        return "http://chatapp.example/api/history/v2.0/";
    }

    public boolean pushEnabled() {
        return true;
    }

    @Override
    public ServerEndpoint getTCPProxyEndpoint() {
        // Builds a new endpoint on every call, from the same resolution URL that ProductionConfig
        // uses.
        return new ServerEndpoint(PROXY_ENDPOINT_RESOLUTION_URL);
    }


}
