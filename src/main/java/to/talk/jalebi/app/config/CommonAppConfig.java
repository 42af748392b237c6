/*
 * Base for the environment configurations: supplies the settings they share and leaves the
 * logging, push, history, error-reporting and proxy-endpoint choices to subclasses. Most getters
 * forward to AppConfiguration static fields at call time rather than copying them.
 */
package to.talk.jalebi.app.config;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.protocol.ProtocolFeatures;

public abstract class CommonAppConfig implements IConfiguration {

    public String pingBackHeartbeatUri(){
        return "http://pingback.chatapp.example/heartbeat/android";
    }

    public String crashReportingFormUri(){
        return "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY";
    }

    public String getUpdateUrl() {
        return AppConfiguration.updateUrl;
    }

    public String getVersionNumber() {
        return AppConfiguration.versionNumber;
    }

    public String getUserGroup(){
        // Yields the enum constant's name, for example "PRODUCTION" with the current environment.
        return AppConfiguration.TALK_TO_ENV.name();
    }

    public String getTag(){
        return AppConfiguration.tag;
    }

    public int getCheckForUpdateInSeconds(){
        return AppConfiguration.checkForUpdateInSeconds;
    }

    public String getGraphiteHttpEndpoint(){
        return AppConfiguration.mGraphiteHttpEndpoint;
    }

    public boolean graphiteEnabled(){
        return false;
    }

    public List<ProtocolFeatures> getProtocolFeatures() {
        // Double-brace initialization builds a new anonymous ArrayList subclass on each call, so a
        // caller that changes the list does not affect later calls.
        return new ArrayList<ProtocolFeatures>() {{
            add(ProtocolFeatures.ENABLE_GTALK_O_AUTH);
            add(ProtocolFeatures.DISABLE_TILDA);
        }};
    }

    public String getHandlerVersion(){
        return "1.0";
    }

}
