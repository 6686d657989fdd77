package cs.jdbc.driver.protocol;

/**
 * An unchecked failure that the code does not expect to happen, such as a missing cipher or charset,
 * or a value of a type the encoder cannot write.
 */
public class UnexpectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public UnexpectedException() {
        super();
    }

    /**
     * The message becomes the cause's toString.
     */
    public UnexpectedException(Throwable cause) {
        super(cause);
    }
}
