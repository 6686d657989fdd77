package cs.jdbc.driver.protocol;

import java.io.IOException;

/**
 * A message or value that breaks the rules of the wire protocol.
 */
public class ProtocolException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, it passes up wherever a failed read or write does.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
