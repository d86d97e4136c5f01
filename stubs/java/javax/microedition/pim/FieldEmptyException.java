/* Stand-in for the phone's PIM store (JSR-75): thrown when a field with no value is read. */
package javax.microedition.pim;

public class FieldEmptyException extends RuntimeException {

	private final int field;

	public FieldEmptyException() {
		this(null, -1);
	}

	public FieldEmptyException(String detailMessage) {
		this(detailMessage, -1);
	}

	public FieldEmptyException(String detailMessage, int field) {
		super(detailMessage);
		this.field = field;
	}

	public int getField() {
		return field;
	}
}
