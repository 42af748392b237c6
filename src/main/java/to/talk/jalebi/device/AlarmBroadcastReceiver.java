/*
 * Broadcast receiver that runs an update check each time it fires. The check is also a public
 * static method, so other code can trigger it without a broadcast. The work is delegated to
 * Utils.checkForUpdate with a callback that ignores success and only logs when the check fails.
 */
package to.talk.jalebi.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.utils.Utils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	private static final String LOGTAG = "TALKTO_AlarmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		checkForUpdate();
	}

	public static void checkForUpdate() {
		Utils.logD(LOGTAG, "checking for update");
		Utils.checkForUpdate(new ICallback<ICustomHttpResponse, ICustomHttpResponse>() {

			@Override
			public void success(ICustomHttpResponse result) {
			}

			@Override
			public void failure(ICustomHttpResponse result) {
				Utils.logD(LOGTAG, "No updates available");
			}

		});
	}

}
