/*
 * STAND-IN: the maker's native Kerberos bridge, which signs on with the Windows logon of the user.
 * Windows logon is a sign-in service that these machines lack, so this class only lets the driver's
 * kerberos.native=true path run: the token it gives names the local user and the service principal,
 * and is no Kerberos ticket. Only the members that the driver calls are here.
 */
package com.compositesw.common.security.authentication.kerberos;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

public class Kerberos {

    private final Properties kerberosProps;

    public Kerberos(Subject subject, CallbackHandler handler, Properties kerberosProps) {
        this.kerberosProps = kerberosProps;
    }

    /**
     * The sign-on token for the service principal name.
     */
    public byte[] getJDBCToken(String spn) {
        if (spn == null || spn.length() == 0) {
            throw new IllegalArgumentException("No service principal name.");
        }
        String user = kerberosProps.getProperty("principal", System.getProperty("user.name"));
        return ("native-logon " + user + " for " + spn).getBytes(StandardCharsets.UTF_8);
    }
}
