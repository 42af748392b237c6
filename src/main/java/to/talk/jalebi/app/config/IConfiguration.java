/*
 * Contract that each environment configuration fulfils: logging, crash and error reporting, push,
 * history and update endpoints, metrics, protocol features and the TCP proxy endpoint.
 * AppConfiguration.getConfig returns one of its implementations, chosen by TALK_TO_ENV.
 */
package to.talk.jalebi.app.config;

import java.util.List;

import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;
import to.talk.jalebi.protocol.ProtocolFeatures;

public interface IConfiguration {

    boolean loggingEnabled();

    ServerEndpoint getTCPProxyEndpoint();

    boolean errorReportingEnabled();

    boolean hideUserCommentFormOnCrash();

    String pingBackHeartbeatUri();

    String historyUri();

    boolean pushEnabled();

    String crashReportingFormUri();

    String getUpdateUrl();

    String getVersionNumber();

    String getUserGroup();

    String getTag();

    int getCheckForUpdateInSeconds();

    String getGraphiteHttpEndpoint();

    boolean graphiteEnabled();

    List<ProtocolFeatures> getProtocolFeatures();

    String getHandlerVersion();

}
