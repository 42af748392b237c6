/*
 * Holds build-wide constants and mutable static settings, and picks the environment-specific
 * IConfiguration from the TALK_TO_ENV constant. The CommonAppConfig getters read these static
 * fields on each call. A value assigned here later, such as versionNumber, therefore shows up
 * through every configuration object.
 */
package to.talk.jalebi.app.config;

public class AppConfiguration {

    public static final String crashReportingFormUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY";
    public static final String supportEmailId = "android-support@chatapp.example";
    public static final TalkToEnvironment TALK_TO_ENV = TalkToEnvironment.PRODUCTION;
    public final static String buildDate = "15OCT2012";
    /**
     * Has no initializer, so it stays null, and getVersionNumber returns null, until some code
     * assigns it.
     */
    public static String versionNumber;
    public static String updateUrl = "http://updates.chatapp.example/checkforupdate";
    public static String tag = "local_0";
    public static int checkForUpdateInSeconds = 3600;
    public static String mGraphiteHttpEndpoint = "http://ggw.chatapp.example/v1/metrics";
    public static int databaseVersion = 91;

    public static final int SOCKET_TIMEOUT = 8000;


    /**
     * Returns a new object on every call. With TALK_TO_ENV fixed at PRODUCTION this is a
     * ProductionConfig; the default branch is reached only by an enum constant not listed in the
     * cases.
     */
    public static IConfiguration getConfig(){
        IConfiguration configuration;
        switch(TALK_TO_ENV){
            case STAGING_DEV:
                configuration = new StagingDevConfig();
                break;
            case STAGING_QA:
                configuration = new StagingQAConfig();
                break;
            case PM:
                configuration = new PMBuildConfig();
                break;
            case PRODUCTION_DEV:
                configuration = new ProductionDevConfig();
                break;
            case PRODUCTION:
                configuration = new ProductionConfig();
                break;
            default:
                configuration = new StagingDevConfig();
                break;
        }
        return configuration;
    }

    public enum TalkToEnvironment {
        STAGING_DEV,
        STAGING_QA,
        PM,
        PRODUCTION_DEV,
        PRODUCTION
    };
}
