/* Stand-in for the phone's PIM store (JSR-75): thrown when a field the list does not support is used. */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {

	private final int field;

	public UnsupportedFieldException() {
		this(null, -1);
	}

	public UnsupportedFieldException(String detailMessage) {
		this(detailMessage, -1);
	}

	public UnsupportedFieldException(String detailMessage, int field) {
		super(detailMessage);
		this.field = field;
	}

	public int getField() {
		return field;
	}
}
