/*
 * Settings for the production environment, which AppConfiguration.getConfig returns under the
 * current TALK_TO_ENV: logging off; error reporting, push and metrics on; crash comment form
 * hidden.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;

public class ProductionConfig extends CommonAppConfig {
    private static final String PROXY_ENDPOINT_RESOLUTION_URL  = "http://tcp-proxy1.chatapp.example/frontend?v=1.2&erlang=true&selfsigned=true";

    /**
     * The only shown configuration that returns true here; the others inherit or repeat the false
     * from CommonAppConfig.
     */
    public boolean graphiteEnabled() {
        return true;
    }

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
