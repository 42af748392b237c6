/*
 * Schedules an hourly heartbeat, with the first run one minute after start. Each run first asks
 * the account service for the connected accounts and posts only if there is at least one. The post
 * sends the device id and app version as a form body to the heartbeat URI from configuration. The
 * reply, or null on failure, is ignored, so a missed heartbeat waits for the next hour.
 */
package to.talk.jalebi.utils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.IConfiguration;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.device.Device;
import to.talk.jalebi.service.ServiceFactory;

public class PingBack {

    /**
     * 1 * 60 * 60 = 3600 seconds, one hour.
     */
    private final int INTERVAL_IN_SECONDS = 1 * 60 * 60;
    private final int INITIAL_DELAY_IN_SECONDS =  60;
    private final String contentType = "application/x-www-form-urlencoded";

    public void initSubmitHeartBeatTask() {
        ExecutorUtils executorUtils = new ExecutorUtils();
        executorUtils.scheduleAtFixedRate(getRunnable() ,INITIAL_DELAY_IN_SECONDS, INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    private Runnable getRunnable() {
        return new Runnable() {
            // The configuration object is fetched once when the runnable is built, but the URI is
            // read from it again on each run.
            final IConfiguration config = AppConfiguration.getConfig();
            @Override
            public void run() {
                // A new ServiceFactory is built on every run, so the account list is always
                // current.
                if (getConnectedAccounts().size() > 0){
                    HttpClient client = new HttpClient();
                    // Values are appended as they are into key=value pairs joined by "&", the
                    // layout the form content type expects.
                    String payload = "device_id=" + Device.getInstance().getDeviceId() + "&version=" + AppConfiguration.versionNumber;
                    URI pingBackUri = URI.create(config.pingBackHeartbeatUri());
                    client.post(pingBackUri, payload, contentType);
                }
            }
        };
    }

    private List<Account> getConnectedAccounts() {
        IServiceFactory serviceFactory = new ServiceFactory();
        IAccountService accountService = serviceFactory.getAccountService();
        return accountService.getConnectedAccountList();
    }
}
