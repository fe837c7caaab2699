/*
 * Checked exception for reader failures, built with a message, a cause or neither.
 */
package barcode;

public final class ReaderException extends Exception {

	  public ReaderException() { }

	  public ReaderException(String message) {
	    super(message);
	  }

	  public ReaderException(Throwable cause) {
	    super(cause);
	  }
}
