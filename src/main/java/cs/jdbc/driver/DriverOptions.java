/*
 * Collects the driver's connection options, set one at a time or copied from a Properties map
 * through setProperty, and writes them as key/value rows to a WireEncoder when a connection
 * starts. Integer options use -1 to mean "unset": init sets them to -1, encode skips them, and the
 * getters return defaults in their place. The password is kept only in its hex-encoded TEAV form,
 * and each read decodes it into a temporary byte array that is zeroed afterwards. Before encode
 * sends a password under protocol 2.0 or later, setAndValidateCertificate has to run, because
 * rsaEncrypt and the symmetric encryptors use the certificate and sessionKey it stores.
 */
package cs.jdbc.driver;

import org.apache.commons.codec.binary.Base64;

import cs.jdbc.driver.protocol.Encryption;
import cs.jdbc.driver.protocol.TEAV;
import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.ietf.jgss.GSSCredential;

/**
 * Holds the connection options of the driver.
 */
public class DriverOptions {
    // Placeholder key for the password encoding.
    private static byte[] STR = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    /**
     * getPort returns this when port is still -1, but encode sends no port row in that case.
     */
    private static final int DEFAULT_PORT = 9401;
    /**
     * setFetchRows also uses this value for any negative argument, as getFetchRows does for -1.
     */
    public static final int DEFAULT_FETCH_ROWS = 500;
    /**
     * 128 * 1024 = 131072 bytes. getFetchBytes and setFetchBytes use it the same way the row
     * default is used.
     */
    public static final int DEFAULT_FETCH_BYTES = 128 * 1024; // 128KB
    
    /**
     * Returned by getRequestTimeout only when the field still holds the -1 sentinel.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = 0;
    
    /**
     * Package-private, so other driver classes can read it; getConnectTimeout returns it while
     * connectTimeout is -1.
     */
    static final int DEFAULT_CONNECT_TIMEOUT = 30;
    
    private static final int DEFAULT_SESSION_TIMEOUT = 0;
    private static final int DEFAULT_PING_INTERVAL = 0;
    private static final int DEFAULT_PING_TIMEOUT_WINDOW = 0;
    
    /**
     * With this default, isInfoEnabled and isDebugEnabled both return false, so info and debug
     * print nothing until a level is set.
     */
    private static final String DEFAULT_TRACE_LEVEL = "off";
    /**
     * Only getConvertToLocalTimezone applies this. encode sends the raw field, so no row goes out
     * while it is null.
     */
    private static final String DEFAULT_CONVERT_TO_LOCAL_TIMEZONE = "false";
    
    /**
     * encode compares the method against AUTHMETHOD_KERBEROS ignoring case; any other value,
     * including this one, sends a password.
     */
    public static final String AUTHMETHOD_CREDENTIAL = "credential";
    public static final String AUTHMETHOD_KERBEROS = "kerberos";

    private String url;
    private String host;
    private int port;
    private String user;
    /**
     * Holds the hex string produced by encodePassword, or whatever setEncryptedPassword stored,
     * and never the plain text. A null value means no password was set.
     */
    private String password;
    /**
     * Stays null until setAndValidateCertificate generates it. Its kind (AES or the older scheme)
     * follows serverProtocolVersion as it was at that moment.
     */
    private byte[] sessionKey;
    private String domain;
    private String catalog;
    private String dataSource;
    private String traceLevel;
    private String traceFile;
    private String traceFolder;
    private String tracePerf;
    private String testMode;
    /**
     * fetchRows and fetchBytes go back to -1 only through init. Their setters turn any negative
     * value into the default.
     */
    private int fetchRows;
    private int fetchBytes;
    private int requestTimeout;
    private int connectTimeout;
    private int sessionTimeout;
    private String locale;
    private String paramMode;
    private String sessionToken;
    private String unsupportedMode;
    private String commitFailure;
    private String compensate;
    private String commitInterrupt;
    private String registerOutputCursors;
    private String encrypt;
    private String validateRemoteCert;
    private String caseSensitive;
    private String ignoreTrailingSpaces;
    private String enableReconnectOnError;
    private int pingInterval;
    private int pingTimeoutWindow;
    private String user_tokens;
    private String alternateSecurityCredentials;
    private String convertToLocalTimezone;

    /**
     * These string flags start with defaults and encode always sends them, except that a field set
     * to null is skipped. requestNanosecond is the exception: its getter sends "false" instead.
     */
    private String requestNanosecond = "true";

    private String enableDecimal = "true";
    private String stripTrailingZeros = "false";
    private String enableDecimalLong = "true";
    private String enableCISTimestamp = "false";

    /**
     * encode sends this boolean as "true" or "false". setProperty sets it with
     * Boolean.parseBoolean, so any text other than a case-insensitive "true" turns it off.
     */
    private boolean enableFlood = true;
    private String stripDuplicates = "false";
    private boolean enableFastExec = false;
	private boolean nometadata;
    private String validateRemoteHostname;
    private String certificate;
    /**
     * Compared as a string against "2.3" and "2.0" in encode and setAndValidateCertificate. It has
     * to be final before the certificate is set so that the session key kind matches the
     * encryption encode picks.
     */
    private String serverProtocolVersion = "2.3";
    /**
     * Not sent by encode, and its getter returns the raw value, so callers see -1 when it is
     * unset.
     */
    private int workThreadIdleTimeout;
    /**
     * Starts as TRUE and its setter only assigns unboxed booleans, so the unboxing in
     * isDatabaseMetadataCaseSensitive never meets null.
     */
    private Boolean caseSensitiveDatabaseMetadata = Boolean.TRUE;

    // User's credentials when using Kerberos authentication.
    private GSSCredential userGSSCredential;
    public boolean isFastExec() {
		return enableFastExec;
	}

	public void setFastExec(String enableFastExec) {
		// trim runs first, so a null argument throws NullPointerException. " TRUE " gives true,
		// and any other text gives false.
		this.enableFastExec = Boolean.parseBoolean(enableFastExec.trim());
	}

    public boolean isNoMetadata() {
		return nometadata;
	}

	public void setNoMetadata(String s) {
		// Parsed the same way as setFastExec: trimmed, then "true" in any case gives true, and
		// null throws.
		this.nometadata = Boolean.parseBoolean(s.trim());
	}

	/**
	 * Only a case-insensitive match with AUTHMETHOD_KERBEROS makes encode leave out the password
	 * and session key.
	 */
	private String authenticationMethod = AUTHMETHOD_CREDENTIAL;

    // Kerberos settings supplied as properties prefixed with "kerberos."
    private Properties kerberosProps = new Properties();
    
    /**
     * Leaves every option unset: -1 sentinels, null strings and the JVM locale.
     */
    public DriverOptions() {
        init();
    }
    
    /**
     * Every entry goes through setProperty, so unknown keys are dropped and bad numbers throw
     * NumberFormatException. Keys are cast to String, so a non-String key throws
     * ClassCastException. Each key is handled on its own, so the order in which the map is
     * iterated does not change the result.
     */
    public DriverOptions(Properties info) throws SQLException {
        init();
        Iterator<Map.Entry<Object, Object>> iter = info.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();
            String key = (String) entry.getKey();
            setProperty(key, info.get(key));
        }
    }
    
    /**
     * The -1 values are what encode(WireEncoder, String, int) skips and the getters replace with
     * defaults. The locale's underscores become hyphens, so "en_US" is stored as "en-US".
     */
    private void init() {
        this.port = -1;
        this.fetchRows = -1;
        this.fetchBytes = -1;
        this.requestTimeout = -1;
        this.connectTimeout = -1;
        this.sessionTimeout = -1;
        this.pingInterval = -1;
        this.pingTimeoutWindow = -1;
        this.locale = Locale.getDefault().toString().replace('_', '-');
        this.workThreadIdleTimeout = -1;
    }
    
    /**
     * Writes one row per option that is set, in a fixed order, opening with a constant clientType
     * row. The credential part needs setAndValidateCertificate to have run first when the protocol
     * is 2.0 or later.
     */
    protected void encode(WireEncoder encoder) throws IOException {
        encode(encoder, "clientType", "JDBC");
        encode(encoder, "url", url);
        encode(encoder, "host", host);
        encode(encoder, "port", port);
        encode(encoder, "user", user);
        
        // Set isDebugEnabled to false so that the log doesn't contain value of password
        boolean b = encoder.isDebugEnabled();
        encoder.setDebugEnabled(false);

        // In case of Kerberos authentication, user password is not required.
        if (!AUTHMETHOD_KERBEROS.equalsIgnoreCase(getAuthenticationMethod())) {
            byte [] pwdBuffer = null;
            try {
                // The comparison is by string, character by character: "2.3", "2.4" or "3.0" take
                // the AES branch, "2.0" to "2.2" take the next one, and anything below "2.0" sends
                // the stored value.
                if ("2.3".compareTo(serverProtocolVersion) <= 0) {
                    // The session key is sent encrypted with the server certificate and
                    // base64-encoded, before the password that is encrypted with it.
                    encode(encoder, "sessionKey", rsaEncrypt(sessionKey)); //Send session key
                    // Holds the plain password bytes only until the finally block zeroes them.
                    pwdBuffer = decodePassword(password);
                    encode(encoder, "password", encryptAES(pwdBuffer)); //Send password encrypted with session key  
                } else if ("2.0".compareTo(serverProtocolVersion) <= 0) {
                    encode(encoder, "sessionKey", rsaEncrypt(sessionKey)); //Send session key
                    pwdBuffer = decodePassword(password);
                    encode(encoder, "password", encrypt(pwdBuffer)); //Send password encrypted with session key
                } else {
                    // password here is the stored hex-encoded form, not the decoded plain text.
                    encode(encoder, "password", password); //Send password as it is
                }
            } finally {
                // pwdBuffer is still null on the plain branch, and wipeArray ignores null.
                wipeArray(pwdBuffer);
            }
        }

        // The earlier state is restored only after the password branch finishes. The trace options
        // follow with the normal debug setting.
        encoder.setDebugEnabled(b);
        encode(encoder, "domain", domain);
        encode(encoder, "catalog", catalog);
        encode(encoder, "dataSource", dataSource);
        encode(encoder, "traceLevel", traceLevel);
        encode(encoder, "traceFile", traceFile);
        encode(encoder, "traceFolder", traceFolder);
        encode(encoder, "tracePerf", tracePerf);
        encode(encoder, "testMode", testMode);
        encode(encoder, "fetchRows", fetchRows);
        encode(encoder, "fetchBytes", fetchBytes);
        encode(encoder, "requestTimeout", requestTimeout);
        encode(encoder, "connectTimeout", connectTimeout);
        encode(encoder, "sessionTimeout", sessionTimeout);
        encode(encoder, "locale", locale);
        encode(encoder, "paramMode", paramMode);
        encode(encoder, "sessionToken", sessionToken);
        encode(encoder, "commitFailure", commitFailure);
        encode(encoder, "compensate", compensate);
        encode(encoder, "commitInterrupt", commitInterrupt);
        encode(encoder, "registerOutputCursors", registerOutputCursors);
        encode(encoder, "encrypt", encrypt);
        encode(encoder, "validateRemoteCert", validateRemoteCert);
        encode(encoder, "caseSensitive", caseSensitive);
        encode(encoder, "ignoreTrailingSpaces", ignoreTrailingSpaces);
        encode(encoder, "enableReconnectOnError", enableReconnectOnError);
        encode(encoder, "pingInterval", pingInterval);
        encode(encoder, "pingTimeoutWindow", pingTimeoutWindow);
        encode(encoder, "convertToLocalTimezone", convertToLocalTimezone);
        // sendWarnings and the constant rows after it have fixed values that no option can change.
        encode(encoder, "sendWarnings", "true");

        // Set isDebugEnabled to false so that the log doesn't contain value of user_tokens and alternateSecurityCredentials
        b = encoder.isDebugEnabled();
        encoder.setDebugEnabled(false);
        encode(encoder, "user_tokens", user_tokens);
        encode(encoder, "alternateSecurityCredentials", alternateSecurityCredentials);
        encoder.setDebugEnabled(b);
 
        // Goes through the getter so that a null requestNanosecond is sent as "false" rather than
        // skipped.
        encode(encoder, "requestNanosecond", this.getRequestNanosecond());
        encode(encoder, "enableDecimal", this.getEnableDecimal());
        encode(encoder, "enableDecimalLong", this.getEnableDecimalLong());
        encode(encoder, "enableCISTimestamp", this.getEnableCISTimestamp());
        
        // This is always set as TRUE.
        encode(encoder, "passThru1", "true");

        // stripTrailingZeros and stripDuplicates are sent as raw fields, so a null value set
        // through setProperty drops the row.
        encode(encoder, "stripTrailingZeros", stripTrailingZeros);
        encode(encoder, "terminateUTF", "false");
        encode(encoder, "enableRow2", "true");
        encode(encoder, "enableFlood", Boolean.toString(enableFlood));
        encode(encoder, "stripDuplicates", stripDuplicates);
        encode(encoder, "zigzagString", "true");
        encode(encoder, "enableNetezzaDecimal", "true");
    }

    /**
     * A null value writes nothing. Otherwise each row is a writeRow marker followed by the key and
     * the value as strings.
     */
    protected static void encode(WireEncoder encoder, String key, String value) throws IOException {
        if (value != null) {
            encoder.writeRow();
            encoder.writeString(key);
            encoder.writeString(value);
        }
    }

    /**
     * Only -1 is skipped, so other negative values, such as a requestTimeout of -2, are sent as
     * text.
     */
    protected static void encode(WireEncoder encoder, String key, int value) throws IOException {
        if (value != -1) {
            encoder.writeRow();
            encoder.writeString(key);
            encoder.writeString(Integer.toString(value));
        }
    }
    
    /**
     * The GSS credential is checked first because it is the only value that is not a String. Every
     * other value is cast to String and throws ClassCastException otherwise. Most keys match
     * case-sensitively, and keys that match no branch are ignored.
     */
    public void setProperty(String key, Object objValue) {
        if (key.equals("userGSSCredential")){
            setUserGSSCredential((GSSCredential)objValue);
            return;
        }
        String value = (String) objValue;
        if (key.equals("url")) {
            setURL(value);
        } else if (key.equals("host")) {
            setHost(value);
        } else if (key.equals("port")) {
            // parseInt throws NumberFormatException for text such as "" or "9401x". The same holds
            // for every numeric key below.
            setPort(Integer.parseInt(value));
        } else if (key.equals("user")) {
            setUser(value);
        } else if (key.equals("password")) {
            setPassword(value);
        } else if (key.equals("domain")) {
            setDomain(value);
        } else if (key.equals("catalog")) {
            setCatalog(value);
        } else if (key.equals("dataSource")) {
            setDataSource(value);
        } else if (key.equals("traceLevel")) {
            setTraceLevel(value);
        } else if (key.equals("traceFile")) {
            setTraceFile(value);
        } else if (key.equals("traceFolder")) {
            setTraceFolder(value);
        } else if (key.equals("tracePerf")) {
            setTracePerf(value);
        } else if (key.equals("testMode")) {
            setTestMode(value);
        } else if (key.equals("fetchRows")) {
            setFetchRows(Integer.parseInt(value));
        } else if (key.equals("fetchBytes")) {
            setFetchBytes(Integer.parseInt(value));
        } else if (key.equals("requestTimeout")) {
            setRequestTimeout(Integer.parseInt(value));
        } else if (key.equals("connectTimeout")) {
            setConnectTimeout(Integer.parseInt(value));
        } else if (key.equals("sessionTimeout")) {
            setSessionTimeout(Integer.parseInt(value));
        } else if (key.equals("locale")) {
            setLocale(value);
        } else if (key.equals("paramMode")) {
            setParamMode(value);
        } else if (key.equals("sessionToken")) {
            setSessionToken(value);
        } else if (key.equals("unsupportedMode")) {
            setUnsupportedMode(value);
        } else if (key.equals("commitFailure")) {
            setCommitFailure(value);
        } else if (key.equals("compensate")) {
            setCompensate(value);
        } else if (key.equals("commitInterrupt")) {
            setCommitInterrupt(value);
        } else if (key.equals("registerOutputCursors")) {
            setRegisterOutputCursors(value);
        } else if (key.equals("encrypt")) {
            setEncrypt(value);
        } else if (key.equals("validateRemoteCert")) {
            setValidateRemoteCert(value);
        } else if (key.equals("validateRemoteHostname")) {
            setValidateRemoteHostname(value);
        } else if (key.equals("caseSensitive")) {
            setCaseSensitive(value);
        } else if (key.equals("ignoreTrailingSpaces")) {
            setIgnoreTrailingSpaces(value);
        } else if (key.equals("enableReconnectOnError")) {
            setEnableReconnectOnError(value);
        } else if (key.equals("pingInterval")) {
            setPingInterval(Integer.parseInt(value));
        } else if (key.equals("pingTimeoutWindow")) {
            setPingTimeoutWindow(Integer.parseInt(value));
        } else if (key.startsWith("javax.jdo")) {
            //ignore JDO parameters
        } else if (key.equals("convertToLocalTimezone")) {
            setConvertToLocalTimezone(value);
        } else if (key.equals("user_tokens")) {
            setUser_tokens(value);
        }  else if (key.equals("enableDecimal")) {
            setEnableDecimal(value);
        } else if (key.equals("stripTrailingZeros")) {
            // The setter for this flag is named stripTrailingZeros, without a "set" prefix.
            stripTrailingZeros(value);
        }  else if (key.equals("enableDecimalLong")) {
            setEnableDecimalLong(value);
        } else if (key.equals("enableCISTimestamp")) {
            setEnableCISTimestamp(value);
        } else if ("stripDuplicates".equals(key)) {
            stripDuplicates = value;
        } else if(key.equalsIgnoreCase("enableFastExec")) {
            setFastExec(value);
        } else if (key.equals("authenticationMethod")) {
            setAuthenticationMethod(value);
        } else if(key.equalsIgnoreCase("nometadata")) {
            setNoMetadata(value);
        } else if (key.startsWith("kerberos.") && value.length() > 0) {
            // substring(9) removes the 9-character "kerberos." prefix, so "kerberos.useKeyTab" is
            // stored as "useKeyTab".
            kerberosProps.put(key.substring(9), value);
        } else if (key.equals("workThreadIdleTimeout")) {
            setWorkThreadIdleTimeout(Integer.parseInt(value));
        } else if ("enableFlood".equals(key)) {
            enableFlood = Boolean.parseBoolean(value);
        } else if (key.equalsIgnoreCase("databaseMetadataCaseSensitive")) {
            setDatabaseMetadataCaseSensitive(Boolean.parseBoolean(value));
        }
    }
    
    public String getURL() {
        return url;
    }
    
    public void setURL(String url) {
        this.url = url;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public int getPort() {
        // Only the -1 sentinel is replaced; a port set to 0 is returned as 0.
        return port == -1 ? DEFAULT_PORT : port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public boolean getEncryptedPasswordEquals(String encryptedPassword) {
        // Compares against the stored encoded string, so the argument must be in the same hex
        // form. It returns false when either value is null.
        return encryptedPassword != null && password != null && password.equals(encryptedPassword);
    }
    
    public String getPassword() {
        // A null stored password decodes to null, and getString turns that into "". Blank stored
        // values also give "".
        byte[] buffer = decodePassword(password);
        try {
            return getString(buffer);
        } finally {
            // Wipe from memory.
            wipeArray(buffer);
        }
    }

    /**
     * Returns -1 when no password is set, 0 when it is blank, and otherwise the number of UTF-8
     * bytes after trailing zero bytes are removed. For example, "héllo" gives 6, not 5.
     */
    public int getPasswordLength() {
        byte[] buffer = decodePassword(password);
        try {
            if (buffer == null) {
                return -1;
            }
            boolean hasValue = false;
            for (byte b : buffer) {
                if (b != ' ') {
                    hasValue = true;
                    break;
                }
            }
            if (!hasValue) {
                // If all the characters in the returned string are space, return the length as zero.
                return 0;
            }
            return buffer.length;
        } finally {
            // Wipe from memory.
            wipeArray(buffer);
        }
    }
    
    public void setPassword(String password) {
        // Only the encoded form is kept. A null argument stores null, and an all-space one stores
        // "".
        this.password = encodePassword(password);
    }
   
    public void setEncryptedPassword(String encryptedPassword) {
        // Stored unchanged, so the value must already be in the hex form that decodePassword
        // accepts.
        this.password = encryptedPassword;
    }
    
    /**
     * Stores the password from the given bytes in encoded form.
     */
    public void setPassword(byte [] value) {
        this.password = encodePassword(value);
    }

    @Deprecated
    public static String encodePassword(String password) {
        // The temporary UTF-8 copy is zeroed after encoding. The caller's String itself stays in
        // memory.
        byte[] buf = getBytes(password);
        try {
            return encodePassword(buf);
        } finally {
            // Wipe from memory.
            wipeArray(buf);
        }
    }

    /**
     * Returns null for null, "" when every byte is a space, and otherwise the hex text of the
     * TEAV-encoded bytes made with the static key STR.
     */
    public static String encodePassword(byte[] password) {
        if (password == null) {
            return null;
        }
        boolean hasValue = false;
        for (byte b : password) {
            if (b != ' ') {
                hasValue = true;
                break;
            }
        }
        // An empty array takes this path too, because the loop never sets hasValue.
        if (!hasValue) {
            // If the byte array only contains space, directly return empty String.
            return "";
        }
        TEAV teav = null;
        try {
            teav = new TEAV(STR);
            // The whole array is encoded, and binToHex turns the resulting ints into the stored
            // string.
            int[] encoded = teav.encode(password, password.length);
            return teav.binToHex(encoded);
        } finally {
            if (teav != null) {
                try {
                    // Any failure while destroying is ignored, so it cannot replace the encoded
                    // result or an exception already thrown.
                    teav.destroy();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }
    
    /**
     * Reverses encodePassword with the same static key. Trailing zero bytes are removed from the
     * decoded bytes, and any failure is wrapped in UnexpectedException.
     */
    public static byte[] decodePassword(String password) {
        if (password == null) {
            return null;
        }
        // Blank input gives an empty array, matching encodePassword, which stores "" for all-space
        // passwords.
        if (password.trim().equals("")) {
            // If the string only contains space, directly return empty byte array.
            return new byte[0];
        }
        try {
            byte[] passwordBytes = null;
            TEAV t = null;
            try {
                t = new TEAV(STR);
                int[] encoded = t.hexToBin(password);
                passwordBytes = t.decode(encoded);
                if (t != null) {
                    t.destroy();
                }
                // rtrimBytes returns a new array, so the finally block can zero the raw decoded
                // bytes without touching the returned copy.
                return rtrimBytes(passwordBytes);
            } finally {
                wipeArray(passwordBytes);
                if (t != null) {
                    t.destroy();
                }
            }
        } catch(Exception e) {
            throw new UnexpectedException(e);
        }
    }
    
    /**
     * Returns a new array without the trailing zero bytes and leaves the input unchanged.
     */
    private static byte [] rtrimBytes(byte[] input) {
        int i = input.length;
        // Work backwards from the end of the byte array while the current byte is 0.
        while( i-- > 0 && input[i] == 0 );
        // The loop leaves i at the last non-zero index. For {97, 98, 0, 0}, i stops at 1 and the
        // copy has length 2. For an empty or all-zero input, i ends at -1 and the copy is empty.
        byte[] newbytes = new byte[i + 1];
        System.arraycopy(input, 0, newbytes, 0, i + 1);
        return newbytes;
    }

    /**
     * Decodes as UTF-8; null and empty input both give "".
     */
    public static String getString(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        try {
            return new String(buffer, "UTF-8");    
        } catch (UnsupportedEncodingException e) {
            throw new UnexpectedException(e);
        }
    }
    
    public void setAndValidateCertificate(String certificate) {
        try {
            // Validation runs before the fields are assigned, so a rejected certificate leaves
            // certificate and sessionKey unchanged.
            byte[] certBytes = Base64.decodeBase64(certificate);
            if (isInfoEnabled()) {
                info(Encryption.getCertificate(certBytes).toString());
            }
            // Each check runs only when its option is "true" in any case; null or any other value
            // skips it.
            if("true".equalsIgnoreCase(getValidateRemoteHostname())) {
                Encryption.validateHostname(getHost(), certBytes);
            }
            if("true".equalsIgnoreCase(getValidateRemoteCert())) {
                Encryption.validateCertificate(certBytes);
            }
            this.certificate = certificate;
            // Uses the same string comparison as encode, so the key made here matches the AES or
            // older branch that encode takes for the same version.
            if ("2.3".compareTo(serverProtocolVersion) <= 0) {
                this.sessionKey = Encryption.generateSecurityKeyAES();
            } else {
                this.sessionKey = Encryption.generateSecurityKey();
            }
        } catch(Exception ex) {
            // Every failure, including a validation failure, is rethrown unchecked as
            // UnexpectedException.
            throw new UnexpectedException(ex);
        }
    }
    
    /**
     * Encrypts the given key with the certificate stored by setAndValidateCertificate and returns
     * it as base64.
     */
    public String rsaEncrypt(byte [] sessionKey) {
        try {
            byte[] certBytes = Base64.decodeBase64(this.certificate);
            return Base64.encodeBase64String(Encryption.asymmEncrypt(sessionKey, certBytes));
        } catch(Exception ex) {
            throw new UnexpectedException(ex);
        }
    }
    
    /**
     * @deprecated Please use encrypt(byte[] unencryptedBytes) instead.
     */
    @Deprecated
    public String encrypt(String text) {
        // The UTF-8 copy of the text is zeroed once the byte[] overload returns.
        byte[] buf = getBytes(text);
        try {
            return encrypt(buf);
        } finally {
            // Wipe from memory.
            wipeArray(buf);
        }
    }

    /**
     * Encrypts with the non-AES sessionKey that setAndValidateCertificate creates for protocols
     * below "2.3". The ciphertext buffer is zeroed after being turned into base64.
     */
    public String encrypt(byte[] text) {
        byte [] encodedPassBytes = null;
        try {
            encodedPassBytes = Encryption.symmEncrypt(text, sessionKey);
            return Base64.encodeBase64String(encodedPassBytes);
        } catch(Exception ex) {
            throw new UnexpectedException(ex);
        } finally {
            wipeArray(encodedPassBytes);
        }
    }
    
    /**
     * @deprecated Please use encryptAES(byte[] unencryptedBytes) instead.
     */
    @Deprecated
    public String encryptAES(String text) {
        // Same as the deprecated encrypt(String), but it goes through the AES overload.
        byte[] buf = getBytes(text);
        try {
            return encryptAES(buf);
        } finally {
            // Wipe from memory.
            wipeArray(buf);
        }
    }

    /**
     * Needs the AES key that setAndValidateCertificate creates when serverProtocolVersion is "2.3"
     * or later.
     */
    public String encryptAES(byte [] text){
        byte [] encodedPassBytes = null;
        try {
            encodedPassBytes = Encryption.symmEncryptAES(text, sessionKey);
            return Base64.encodeBase64String(encodedPassBytes);
        } catch(Exception ex) {
            throw new UnexpectedException(ex);
        } finally {
            wipeArray(encodedPassBytes);
        }
    }

    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    public String getCatalog() {
        return catalog;
    }
    
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }
    
    public String getDataSource() {
        return dataSource;
    }
    
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
    
    public String getTraceLevel() {
        // A null level reads as "off", which disables both info and debug output.
        return traceLevel == null ? DEFAULT_TRACE_LEVEL : traceLevel;
    }
    
    public void setTraceLevel(String traceLevel) {
        this.traceLevel = traceLevel;
    }

    public String getTraceFile() {
        return traceFile;
    }
    
    public void setTraceFile(String traceFile) {
        this.traceFile = traceFile;
    }

    public String getTraceFolder() {
        return traceFolder;
    }
    
    public void setTraceFolder(String traceFolder) {
        this.traceFolder = traceFolder;
    }
    
    public boolean isInfoEnabled() {
        String level = getTraceLevel();
        // Levels match exactly and case-sensitively, so "INFO" does not enable info output.
        return "info".equals(level) || "debug".equals(level) || "all".equals(level);
    }
    
    public void info(String msg) {
        if (isInfoEnabled()) {
            // Passes the raw traceLevel, not the defaulted one, together with the file and folder
            // options.
            ClientLogger.print("info", msg, traceLevel, traceFile, traceFolder);
        }
    }

    public boolean isDebugEnabled() {
        String level = getTraceLevel();
        // Only "debug" and "all" enable debug output; "info" does not.
        return "debug".equals(level) || "all".equals(level);
    }
    
    public void debug(String msg) {
        if (isDebugEnabled()) {
            ClientLogger.print("debug", msg, traceLevel, traceFile, traceFolder);
        }
    }
    
    public String getTracePerf() {
        return tracePerf;
    }
    
    public void setTracePerf(String tracePerf) {
        this.tracePerf = tracePerf;
    }

    public String getTestMode() {
        return testMode;
    }
    
    public void setTestMode(String testMode) {
        this.testMode = testMode;
    }
    
    public int getFetchRows() {
        return fetchRows == -1 ? DEFAULT_FETCH_ROWS : fetchRows;
    }
    
    public void setFetchRows(int fetchRows) {
        // Any negative value becomes 500, so after a call to this setter encode always sends a
        // fetchRows row. For example, -5 is stored as 500.
        this.fetchRows = fetchRows < 0 ? DEFAULT_FETCH_ROWS : fetchRows;
    }

    public int getFetchBytes() {
        return fetchBytes == -1 ? DEFAULT_FETCH_BYTES : fetchBytes;
    }
    
    public void setFetchBytes(int fetchBytes) {
        // Same rule as setFetchRows, with 131072 as the default.
        this.fetchBytes = fetchBytes < 0 ? DEFAULT_FETCH_BYTES : fetchBytes;
    }

    public int getRequestTimeout() {
        // Only -1 maps to the default; other values, negative ones included, are returned
        // unchanged.
        return requestTimeout == -1 ? DEFAULT_REQUEST_TIMEOUT : requestTimeout;
    }
    
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
    
    public int getConnectTimeout() {
        // Returns 30 until a value is set; an explicit 0 is returned as 0.
        return connectTimeout == -1 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout == -1 ? DEFAULT_SESSION_TIMEOUT : sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getParamMode() {
        return paramMode;
    }
    
    public void setParamMode(String paramMode) {
        this.paramMode = paramMode;
    }

    public String getSessionToken() {
        return sessionToken;
    }
    
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getUnsupportedMode() {
        return unsupportedMode;
    }
    
    public void setUnsupportedMode(String unsupportedMode) {
        this.unsupportedMode = unsupportedMode;
    }
    
    public String getCommitFailure() {
        return commitFailure;
    }
    
    public void setCommitFailure(String commitFailure) {
        this.commitFailure = commitFailure;
    }
    
    public String getCompensate() {
        return compensate;
    }
    
    public void setCompensate(String compensate) {
        this.compensate = compensate;
    }

    public String getCommitInterrupt() {
        return commitInterrupt;
    }
    
    public void setCommitInterrupt(String commitInterrupt) {
        this.commitInterrupt = commitInterrupt;
    }
    
    public String getRegisterOutputCursors() {
        return registerOutputCursors;
    }
    
    public void setRegisterOutputCursors(String registerOutputCursors) {
        this.registerOutputCursors = registerOutputCursors;
    }

    public String getEncrypt() {
        return encrypt;
    }
    
    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }
    
    public String getValidateRemoteCert() {
        return validateRemoteCert;
    }
    
    public void setValidateRemoteCert(String validateRemoteCert) {
        this.validateRemoteCert = validateRemoteCert;
    }

    public String getValidateRemoteHostname() {
        return validateRemoteHostname;
    }
    
    public void setValidateRemoteHostname(String validateRemoteHostname) {
        this.validateRemoteHostname = validateRemoteHostname;
    }

    public String getCaseSensitive() {
        return caseSensitive;
    }
    
    public void setCaseSensitive(String caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
    
    public String getIgnoreTrailingSpaces() {
        return ignoreTrailingSpaces;
    }
    
    public void setIgnoreTrailingSpaces(String ignoreTrailingSpaces) {
        this.ignoreTrailingSpaces = ignoreTrailingSpaces;
    }

    public String getEnableReconnectOnError() {
        return enableReconnectOnError;
    }
    
    public void setEnableReconnectOnError(String enableReconnectOnError) {
        this.enableReconnectOnError = enableReconnectOnError;
    }

    public int getPingInterval() {
        // pingInterval and pingTimeoutWindow both default to 0 when unset.
        return pingInterval == -1 ? DEFAULT_PING_INTERVAL: pingInterval;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getPingTimeoutWindow() {
        return pingTimeoutWindow == -1 ? DEFAULT_PING_TIMEOUT_WINDOW : pingTimeoutWindow;
    }

    public void setPingTimeoutWindow(int pingTimeoutWindow) {
        this.pingTimeoutWindow = pingTimeoutWindow;
    }

    public String getConvertToLocalTimezone() {
        // encode reads the field, not this getter, so the "false" default never goes on the wire.
        return convertToLocalTimezone == null ? DEFAULT_CONVERT_TO_LOCAL_TIMEZONE : convertToLocalTimezone;
    }

    public void setConvertToLocalTimezone(String convertToLocalTimezone) {
        this.convertToLocalTimezone = convertToLocalTimezone;
    }
    
    public void setUser_tokens(String tokens){
    	user_tokens = tokens;
    }
    
    public String getUser_tokens(){
    	return user_tokens;
    }

    public void setServerProtocolVersion(String serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }

    public String getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    public String getRequestNanosecond() {
        // The field starts as "true", so "false" is returned only after it has been set to null.
        if (requestNanosecond == null) {
            return "false";
        } else {
            return requestNanosecond;
        }
    }

    public void setEnableDecimal(String value) {
        this.enableDecimal = value;
    }

    public void stripTrailingZeros(String s) {
        stripTrailingZeros = s;
    }

    public String getEnableDecimal() {
        return this.enableDecimal;
    }

    public void setEnableDecimalLong(String value) {
        this.enableDecimalLong = value;
    }

    public String getEnableDecimalLong() {
        return this.enableDecimalLong;
    }

    public void setEnableCISTimestamp(String value) {
        this.enableCISTimestamp = value;
    }

    public boolean isDatabaseMetadataCaseSensitive() {
        // Unboxes the field, which starts as TRUE.
        return caseSensitiveDatabaseMetadata;
    }
    
    public void setDatabaseMetadataCaseSensitive(boolean b) {
        caseSensitiveDatabaseMetadata = b;
    }

    public String getEnableCISTimestamp() {
        return this.enableCISTimestamp;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setWorkThreadIdleTimeout(int workThreadIdleTimeout) {
        this.workThreadIdleTimeout = workThreadIdleTimeout;
    }

    public int getWorkThreadIdleTimeout() {
        // No default is applied here: -1 means unset.
        return this.workThreadIdleTimeout;
    }

    public void setUserGSSCredential(GSSCredential userGSSCredential) {
        this.userGSSCredential = userGSSCredential;
    }

    public GSSCredential getUserGSSCredential() {
        return userGSSCredential;
    }

    //The following method defines default Kerberos properties; user supplied properties override them
    public Properties getKerberosProperties () {
        Properties result = new Properties();
        result.setProperty("doNotPrompt", "true");//suppress JRE credential prompt
        result.setProperty("debug", "false"); //disable JAAS debug
        result.setProperty("useKeyTab", "false"); //do not use a keytab
        result.setProperty("renewTGT", "true"); //renew TGT by default
        result.setProperty("useTicketCache", "true"); //use the ticket cache
        
        String host = null;
        try {
            // A failed lookup falls back to the configured host text.
            host = InetAddress.getByName(this.host).getCanonicalHostName();
        } catch (Exception  e) {
            host = this.host;
        }
        // Uses getPort, so with no port set the value ends in ":9401".
        result.setProperty("spn", "HTTP@" + host + ":" + getPort());

        //override with any user supplied properties
        result.putAll(kerberosProps);
        
        // Turning on Kerberos debug sets a JVM-wide system property, which affects every Kerberos
        // user in the process, not just this connection.
        if ("true".equals(result.get("debug"))) {
            System.setProperty("sun.security.krb5.debug", (String) result.get("debug"));
        }
        return result;
    }

    public String getAlternateSecurityCredentials() {
        return alternateSecurityCredentials;
    }

    public void setAlternateSecurityCredentials(String alternateSecurityCredentials) {
        this.alternateSecurityCredentials = alternateSecurityCredentials;
    }

    /**
     *  Note: This method should not print secrets like passwords, tokens and gss credentials into the trace.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append("\n  url ");
        buf.append(url);
        buf.append("\n  host ");
        buf.append(host);
        buf.append("\n  port ");
        buf.append(port);
        buf.append("\n  user ");
        buf.append(user);
        buf.append("\n  password ");
        buf.append("********");
        buf.append("\n  domain ");
        buf.append(domain);
        buf.append("\n  catalog ");
        buf.append(catalog);
        buf.append("\n  dataSource ");
        buf.append(dataSource);
        buf.append("\n  traceLevel ");
        buf.append(traceLevel);
        buf.append("\n  traceFile ");
        buf.append(traceFile);
        buf.append("\n  traceFolder ");
        buf.append(traceFolder);
        buf.append("\n  tracePerf ");
        buf.append(tracePerf);
        buf.append("\n  testMode ");
        buf.append(testMode);
        buf.append("\n  fetchRows ");
        buf.append(fetchRows);
        buf.append("\n  fetchBytes ");
        buf.append(fetchBytes);
        buf.append("\n  requestTimeout ");
        buf.append(requestTimeout);
        buf.append("\n  connectTimeout ");
        buf.append(connectTimeout);
        buf.append("\n  sessionTimeout ");
        buf.append(sessionTimeout);
        buf.append("\n  locale ");
        buf.append(locale);
        buf.append("\n  paramMode ");
        buf.append(paramMode);
        buf.append("\n  sessionToken ");
        buf.append(sessionToken);
        buf.append("\n  unsupportedMode ");
        buf.append(unsupportedMode);
        buf.append("\n  commitFailure ");
        buf.append(commitFailure);
        buf.append("\n  compensate ");
        buf.append(compensate);
        buf.append("\n  commitInterrupt ");
        buf.append(commitInterrupt);
        buf.append("\n  registerOutputCursors ");
        buf.append(registerOutputCursors);
        buf.append("\n  encrypt ");
        buf.append(encrypt);
        buf.append("\n  validateRemoteCert ");
        buf.append(validateRemoteCert);
        buf.append("\n  validateRemoteHostname ");
        buf.append(validateRemoteHostname);
        buf.append("\n  caseSensitive ");
        buf.append(caseSensitive);
        buf.append("\n  ignoreTrailingSpaces ");
        buf.append(ignoreTrailingSpaces);
        buf.append("\n  enableReconnectOnError ");
        buf.append(enableReconnectOnError);
        buf.append("\n  pingInterval ");
        buf.append(pingInterval);
        buf.append("\n  pingTimeoutWindow ");
        buf.append(pingTimeoutWindow);
        buf.append("\n  convertToLocalTimezone ");
        buf.append(convertToLocalTimezone);
        buf.append("\n  enableCISTimestamp ");
        buf.append(enableCISTimestamp);
        buf.append("\n  user_tokens ");
        buf.append(user_tokens == null ? "" : "****");
        buf.append("\n  alternateSecurityCredentials ");
        buf.append(alternateSecurityCredentials == null ? "" : "****");
        buf.append("\n  workThreadIdleTimeout ");
        buf.append(workThreadIdleTimeout);
        buf.append("\n  userGSSCredential ");
        buf.append(userGSSCredential != null ? userGSSCredential.toString() : "");
        
        return buf.toString();
    }

    /**
     * Returns null for null, otherwise the string's UTF-8 bytes.
     */
    public static byte[] getBytes(String str) {
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnexpectedException(e);
        }
    }
    
    /**
     * Zeroes the array in place and ignores null, so callers can call it in finally blocks whether
     * or not a buffer was created.
     */
    public static void wipeArray(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte)0);
        }
    }
}
