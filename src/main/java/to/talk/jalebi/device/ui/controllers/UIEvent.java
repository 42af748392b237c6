/*
 * Pairs an activity with a handler so that a controller on any thread can raise a typed event,
 * whose handler then runs on that activity's UI thread.
 */
package to.talk.jalebi.device.ui.controllers;

import android.app.Activity;

public class UIEvent<T, U> {

    private UIEventHandler<T, U> mHandler;
    private Activity mActivity;

    public UIEvent(Activity activity, UIEventHandler<T, U> handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Posts the handler through runOnUiThread, so a caller off the UI thread returns before the
     * handler runs.
     */
    public void raiseEvent(final T type, final U data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                mHandler.run(type, data);
            }
        });
    }

}
