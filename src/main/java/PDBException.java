/**
 * Thrown by the native database code.
 */
public class PDBException extends Exception {
	/**
	 * Fixed serial version; the class adds no serialized fields.
	 */
	private static final long serialVersionUID = 1L;

	public PDBException(String message) {
		super(message);
	}
}
