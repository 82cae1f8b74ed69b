/**
 * Stand-in for the Mac hardware id lookup: this host is no Mac, so there is no id.
 */
public class Hardware4Mac {
	public static String getUUID() {
		return null;
	}
}
