package cs.jdbc.driver.resources;

/**
 * The driver's messages: the bundle JdbcMessages.properties beside this interface holds one message
 * a key, the key being the message's vendor code, which the message repeats at its end as
 * "[code]" so that JdbcUtil.getErrorCode finds it again.
 */
public interface JdbcMessageKeys {

    /**
     * Base name for ResourceBundle, without the .properties suffix. It must match the file's
     * package path.
     */
    String MESSAGES_BUNDLE = "cs.jdbc.driver.resources.JdbcMessages";
}
