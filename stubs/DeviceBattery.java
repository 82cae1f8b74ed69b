/**
 * Stand-in for the connected-device reader: no device is connected to this host.
 */
public class DeviceBattery {
	public static String[] getDeviceUDIDs() {
		return null;
	}

	public static String getDeviceInfo(String udid) {
		return null;
	}
}
