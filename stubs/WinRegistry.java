/**
 * Stand-in for the Windows registry, which this host does not have: no value is ever found.
 */
public class WinRegistry {
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	public static String readString(int hkey, String key, String valueName) {
		return null;
	}
}
