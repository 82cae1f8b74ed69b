import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the licence server's client, which is not available here. It always refuses:
 * no code checks as valid, no signature verifies, and every server call fails as an
 * unreachable server would.
 */
public class License {
	public enum CodeCheckResult { OK, INVALID }

	public static CodeCheckResult check(String code, byte product) {
		return CodeCheckResult.INVALID;
	}

	public static Byte getProductCode(String code) {
		return null;
	}

	public static boolean verify(String code, byte product, String udid, byte[] sig) throws IOException {
		return false;
	}

	public static byte[] register(String host, String code, byte product, String udid, String name) throws IOException {
		throw new IOException("No licence server");
	}

	public static byte[] registerOLD(String host, String code, byte product, String info) throws IOException {
		throw new IOException("No licence server");
	}

	public static int remainingActivations(String host, String code, byte product) throws IOException {
		throw new IOException("No licence server");
	}

	public static ArrayList<String[]> getActivations(String host, String code, byte product) throws IOException {
		return null;
	}

	public static String lookup(String host, String code, byte product) throws IOException {
		throw new IOException("No licence server");
	}
}
