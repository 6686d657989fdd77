package cs.jdbc.driver.protocol;

/**
 * The id of a cursor that the server keeps open, sent as type code CURSOR_ID.
 */
public class CursorId {

    /**
     * The server's cursor id, kept as given; toString returns it unchanged.
     */
    private final String id;

    public CursorId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
