/*
 * Kinds of device the app can report; Device.getDeviceType returns ANDROID, the only value.
 */
package to.talk.jalebi.device;

public enum DeviceType {
	ANDROID
}
