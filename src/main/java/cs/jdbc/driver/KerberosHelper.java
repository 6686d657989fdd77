package cs.jdbc.driver;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos sign-on through JAAS and GSS: logs a Subject in with the JDK's Krb5LoginModule, and makes
 * the GSS context whose first token the driver sends to the server.
 */
class KerberosHelper {

    /**
     * Named rather than imported, because JAAS loads the module class by this name.
     */
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
    // the Kerberos properties that are options of the login module
    private static final String[] LOGIN_OPTIONS = {
        "doNotPrompt", "useKeyTab", "keyTab", "principal", "useTicketCache", "ticketCache", "renewTGT", "debug"
    };

    private final Subject subject;
    private final CallbackHandler handler;
    private final Properties kerberosProps;

    KerberosHelper(Subject subject, CallbackHandler handler, Properties kerberosProps) {
        this.subject = subject;
        this.handler = handler;
        this.kerberosProps = kerberosProps;
    }

    /**
     * Logs the subject in, configuring the login module from the Kerberos properties.
     */
    void login() throws LoginException {
        final Map<String, String> options = new HashMap<String, String>();
        // Only the names in LOGIN_OPTIONS are passed. An absent one is left out so the module's
        // default applies, and other Kerberos properties are ignored here.
        for (String name : LOGIN_OPTIONS) {
            String value = kerberosProps.getProperty(name);
            if (value != null) {
                options.put(name, value);
            }
        }
        // Built in code, so no JAAS configuration file is needed. It gives the same single
        // REQUIRED entry whatever name is asked for.
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry(KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
                };
            }
        };
        LoginContext context = new LoginContext("cs-jdbc", subject, handler, config);
        // On success the subject holds the Kerberos credentials; a failure throws LoginException.
        context.login();
    }

    /**
     * Makes the GSS context of the client for the service principal name, a host-based service such
     * as "HTTP@host", with the credential when one is given, else the subject's own.
     */
    static GSSContext createClientContext(Subject subject, final String spn, final GSSCredential credential, final Oid mech) throws Exception {
        // Run as the subject so that, with a null credential, GSS can take the subject's Kerberos
        // credentials.
        PrivilegedExceptionAction<GSSContext> action = new PrivilegedExceptionAction<GSSContext>() {
            public GSSContext run() throws Exception {
                GSSManager manager = GSSManager.getInstance();
                GSSName serverName = manager.createName(spn, GSSName.NT_HOSTBASED_SERVICE);
                GSSContext context = manager.createContext(serverName, mech, credential, GSSContext.DEFAULT_LIFETIME);
                // The server is not asked to prove its identity, so no reply token is needed to
                // finish the context.
                context.requestMutualAuth(false);
                return context;
            }
        };
        return Subject.doAs(subject, action);
    }
}
