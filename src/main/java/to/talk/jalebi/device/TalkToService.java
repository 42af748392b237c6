/*
 * Keeps a started, unbound service for the app: onStartCommand returns START_STICKY, so the system
 * restarts it after killing it. onBind returns null, so clients cannot bind. Its lifecycle methods
 * only log under the application's shared tag.
 */
package to.talk.jalebi.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import to.talk.jalebi.utils.Utils;

public class TalkToService extends Service {

	public TalkToService() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.logD(TalkToApplication.LIFE_CYCLE_TAG, getClass().getSimpleName() + " onStartCommand");
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.logD(TalkToApplication.LIFE_CYCLE_TAG, getClass().getSimpleName() + " onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.logD(TalkToApplication.LIFE_CYCLE_TAG, getClass().getSimpleName() + " onDestroy");
	}
}
