/*
 * Works like the plain activity base but for activities that host support fragments. It holds back
 * setup until the application is ready, sending the user to Startup otherwise, and calls onReady
 * with the saved state. Each lifecycle step is logged under "TalkTo_LifeCycle", and
 * appInForeground is raised on the first interaction after each pause. When the application is not
 * ready, the saved state is withheld from the superclass, so restored fragments are not recreated.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import to.talk.jalebi.device.Device;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.utils.Utils;

public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Runs from onCreate only after the application is ready. At that point it receives the same
     * saved state the superclass got.
     */
    public abstract void onReady(Bundle savedState);

    /**
     * True after the first interaction of a foreground stretch. onPause clears it.
     */
    private boolean raisedEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments saved by an earlier process are restored only once the application is ready,
        // since they make their controllers in onCreate.
        super.onCreate(TalkToApplication.isReady() ? savedInstanceState : null);

        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onCreate");

        if (!TalkToApplication.isReady()) {

            startActivity(new Intent(this, Startup.class));
            // Finishing keeps this activity from showing an unready screen. The user continues
            // from Startup instead.
            finish();
        } else {
            onReady(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onResume");
    }

    @Override
    public void onUserInteraction() {
        // A null Device leaves the flag unset, so the event is tried again on the next
        // interaction.
        if (!raisedEvent && Device.getInstance() != null) {
            raisedEvent = true;
            // raised once until the flag is reset in onPause
            Device.getInstance().appInForeground.raiseEvent(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        raisedEvent = false;
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.logV("TalkTo_LifeCycle", getClass().getSimpleName() + " onDestroy");
    }
}
