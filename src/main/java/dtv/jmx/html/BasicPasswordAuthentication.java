package dtv.jmx.html;

import dtv.util.crypto.EncString;

import java.util.HashMap;
import java.util.Map;

public class BasicPasswordAuthentication
    implements IJmxAuthenticator {

    // ----------------------------------------------------------------------
    /**
     * Constructor.
     * 
     */
    // ----------------------------------------------------------------------
    public BasicPasswordAuthentication() {
    }

    // ----------------------------------------------------------------------
    /**
     * Add account information for the given login id.
     * 
     * @param argUserName the login id
     * @param argPassword the password
     */
    // ----------------------------------------------------------------------
    public void add(String argUserName, EncString argPassword) {
        // A second add for the same user name replaces the earlier entry. A null user or password
        // fails in the AuthInfo constructor.
        authInfo_.put(argUserName, new AuthInfo(argUserName, argPassword));
    }

    // ----------------------------------------------------------------------
    /**
     * Authenticates or rejects access to the JMX server. Access is denied if the user identity is
     * not found in the authInfo map or the password does not match.
     * 
     * @param argUser The user identity
     * @param argPassword The password for this id
     * @return <code>true</code> if the connection is allowed; otherwise <code>false</code>
     */
    // ----------------------------------------------------------------------
    public boolean authenticate(String argUser, EncString argPassword, String[] argPrivilege) {
        // The user name lookup is case-sensitive. argPrivilege is not used in the check.
        AuthInfo authInfo = authInfo_.get(argUser);
        if (authInfo == null) {
            return false;
        }
        // The result depends on EncString.equals; a null argPassword is passed straight to it.
        return authInfo.getPassword().equals(argPassword);
    }

    private final Map<String, AuthInfo> authInfo_ = new HashMap<String, AuthInfo>();
}
