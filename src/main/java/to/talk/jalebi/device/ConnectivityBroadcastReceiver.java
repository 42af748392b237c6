/*
 * Turns Android connectivity broadcasts into the app's NetworkState and passes the change to the
 * Device singleton through an executor, outside the receiver call itself.
 */
package to.talk.jalebi.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import to.talk.jalebi.app.businessobjects.NetworkState;
import to.talk.jalebi.utils.ExecutorUtils;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast without EXTRA_NO_CONNECTIVITY defaults to false, so it counts as Connected.
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		final NetworkState networkState = noConnectivity ? NetworkState.Disconnected
				: NetworkState.Connected;

		Runnable r = new Runnable() {

			@Override
			public void run() {
				Device device = Device.getInstance();
				// Device exists only after createInstance; before that the change is dropped.
				if (device != null) {
					device.networkStateChanged(networkState);
				}
			}

		};
		new ExecutorUtils().scheduleNow(r);
	}

}
