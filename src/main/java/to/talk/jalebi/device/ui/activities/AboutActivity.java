/*
 * Shows the about screen: version text, tappable policy and web links, and, outside production, a
 * block of configuration details. A long press on the logo opens a context menu whose debug-log
 * entry sends a silent error report, shows a toast and closes the screen. The action bar's home
 * button returns to HomeActivity. Layout work happens in onReady, which sets the content view;
 * onCreate only delegates.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.acra.ErrorReporter;

import to.talk.R;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.IConfiguration;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;

public class AboutActivity extends ActivityWithActionBar {

    /**
     * Read once when the class loads and shared by all instances.
     */
    private static final IConfiguration appConfig = AppConfiguration.getConfig();

    private TextView tvPolicyLink;
    private TextView tvWebLink;
    private ActionBarHelper actionBarHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReady(Bundle savedState) {
        super.onReady(savedState);

        setContentView(R.layout.about_activity);

        String versionNumber = "Version " + AppConfiguration.versionNumber;
        ((TextView)findViewById(R.id.version_number)).setText(versionNumber);

        tvPolicyLink = (TextView) findViewById(R.id.talkToPolicyLink);
        // LinkMovementMethod makes links embedded in the text respond to taps.
        tvPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

        tvWebLink = (TextView) findViewById(R.id.talkToWebLink);
        tvWebLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Long-pressing the logo opens the menu built in onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.imgLogo));

        // Show configuration details only if it is not production
        showConfigurationDetail();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.about_activity_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledEvent = false;
        if (item.getItemId() == R.id.menu_sendDebugLog) {
            // Sends a report through ACRA's ErrorReporter without throwing; the exception only
            // labels where the report came from.
            ErrorReporter.getInstance().handleSilentException(new Exception("debug logs from about screen"));
            Toast.makeText(this, getString(R.string.about_debug_log_msg), Toast.LENGTH_SHORT).show();
            finish();
            handledEvent = true;
        } else {
            handledEvent = super.onContextItemSelected(item);
        }

        return handledEvent;
    }

    private void showConfigurationDetail() {
        // Any user group whose text differs from the PRODUCTION constant's name shows the details;
        // otherwise the configuration_detail view keeps its layout text.
        if (!appConfig.getUserGroup().equals(AppConfiguration.TalkToEnvironment.PRODUCTION.toString())) {
            StringBuilder configurationDetail = new StringBuilder();
            configurationDetail.append("UserGroup: ").append(appConfig.getUserGroup()).append("\n");
            configurationDetail.append("LoggingEnabled: ").append(appConfig.loggingEnabled()).append("\n");
            configurationDetail.append("CrashReportingEnabled: ").append(appConfig.errorReportingEnabled()).append("\n");
            configurationDetail.append("PushEnabled: ").append(appConfig.pushEnabled()).append("\n");
            configurationDetail.append("TCPEndPoint: ").append(appConfig.getTCPProxyEndpoint().getResolutionEndpoint()).append("\n");

            ((TextView)findViewById(R.id.configuration_detail)).setText(configurationDetail.toString());
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //ActionBar
        actionBarHelper = getActionBarHelper();
        // Enables the up affordance; its clicks arrive as android.R.id.home in
        // onOptionsItemSelected.
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
    }

    /* Action bar menu callback */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        if (item.getItemId() == android.R.id.home) {
            // Starts HomeActivity explicitly, then finishes this screen; any other item returns
            // false without reaching the superclass.
            Intent startMain = new Intent(AboutActivity.this, HomeActivity.class);
            startActivity(startMain);
            finish();
            eventHandled = true;
        }

        return eventHandled;
    }
}
