/*
 * Staging QA settings: logging, error reporting and push on, and metrics off. It uses the same
 * address as StagingDevConfig but port 5222, and it uses the production configurations' history
 * URI rather than StagingDevConfig's staging one.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;

public class StagingQAConfig extends CommonAppConfig {

    private static final String STAGING_SERVER_IP = "203.0.113.10";
    private static final int STAGING_SERVER_PORT = 5222;

    public boolean loggingEnabled() {
        return true;
    }

    public boolean errorReportingEnabled() {
        return true;
    }

    public boolean hideUserCommentFormOnCrash() {
        return true;
    }

    /**
     * This and the following overrides return the same values that CommonAppConfig already
     * supplies. Because they are overridden, a change to one of those shared values in
     * CommonAppConfig does not reach this class.
     */
    public String pingBackHeartbeatUri(){
        return "http://pingback.chatapp.example/heartbeat/android";
    }

    public String crashReportingFormUri(){
        return "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY";
    }

    public String historyUri(){
        return "http://chatapp.example/api/history/v2.0/";
    }

    public boolean pushEnabled(){
        return true;
    }

    public String getUpdateUrl(){
        return AppConfiguration.updateUrl;
    }

    public String getVersionNumber(){
        return AppConfiguration.versionNumber;
    }

    public String getUserGroup(){
        // Concatenating with an empty string calls the enum's toString, which gives the same text
        // as the name() used in CommonAppConfig, for example "PRODUCTION".
        return AppConfiguration.TALK_TO_ENV + "";
    }

    public String getTag(){
        return AppConfiguration.tag;
    }

    public int getCheckForUpdateInSeconds(){
        return AppConfiguration.checkForUpdateInSeconds;
    }

    @Override
    public ServerEndpoint getTCPProxyEndpoint() {
        return new ServerEndpoint(STAGING_SERVER_IP, STAGING_SERVER_PORT);
    }

    @Override
    public String getGraphiteHttpEndpoint() {
        return AppConfiguration.mGraphiteHttpEndpoint;
    }

    @Override
    public boolean graphiteEnabled() {
        return false;
    }
}
