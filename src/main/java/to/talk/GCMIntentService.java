package to.talk;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import to.talk.jalebi.device.Device;
import to.talk.jalebi.device.push.GCMConfig;
import to.talk.jalebi.utils.Utils;

/**
 * The push service's callbacks. GCM's receiver finds this class by the package name plus
 * ".GCMIntentService", so it lives in the app's package.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String LOGTAG = "TALKTO_GCMIntentService";

	public GCMIntentService() {
		super(GCMConfig.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Device.getInstance().getPushManager().setPushAddress(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Device.getInstance().getPushManager().resetPushAddress(registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Device.getInstance().getPushManager().pushReceived(intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Utils.logW(LOGTAG, "push registration failed: " + errorId);
	}
}
