/*
 * Settings for the PM environment: logging off, error reporting and push on, the crash comment
 * form hidden, and a proxy endpoint resolved from a URL.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;

public class PMBuildConfig extends CommonAppConfig {
    /**
     * Same resolution address as ProductionConfig, but with the ssl flag in place of the
     * selfsigned one.
     */
    private static final String PROXY_ENDPOINT_RESOLUTION_URL  = "http://tcp-proxy1.chatapp.example/frontend?v=1.2&erlang=true&ssl=true";

    public boolean loggingEnabled() {
        return false;
    }

    public boolean errorReportingEnabled() {
        return true;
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
        return new ServerEndpoint(PROXY_ENDPOINT_RESOLUTION_URL);
    }
}
