/* Stand-in for the phone's PIM store (JSR-75): thrown when a value is added to a field that holds no more values. */
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {

	private final int field;

	public FieldFullException() {
		this(null, -1);
	}

	public FieldFullException(String detailMessage) {
		this(detailMessage, -1);
	}

	public FieldFullException(String detailMessage, int field) {
		super(detailMessage);
		this.field = field;
	}

	public int getField() {
		return field;
	}
}
