package dtv.jmx.html;

import dtv.util.crypto.EncString;

/**
 * Provides authentication information for a given identity.
 */
public class AuthInfo
    implements Cloneable {

    // ----------------------------------------------------------------------
    /**
     * Provides authentication information for a given identity.
     */
    // ----------------------------------------------------------------------
    public AuthInfo(String argLoginId, EncString argPassword) {
        // Both parts are required up front, so equals, hashCode and clone can use them without
        // null checks.
        if ((argLoginId == null) || (argPassword == null)) {
            throw new NullPointerException();
        }
        login_ = argLoginId;
        password_ = argPassword;
    }

    // ----------------------------------------------------------------------
    /**
     * Provides authentication information for a given identity.
     */
    // ----------------------------------------------------------------------
    public AuthInfo(String argLoginId, String argPassword) {
        // A null password fails here on toCharArray, before the null check in the other
        // constructor runs.
        this(argLoginId, EncString.valueOf(argPassword.toCharArray()));
    }

    // ----------------------------------------------------------------------
    /**
     * Create and return a duplicate of this object.
     * 
     * @return a duplicate of this object
     */
    // ----------------------------------------------------------------------
    public Object clone() {
        // The new object shares the same password instance; only the references are copied.
        return new AuthInfo(login_, password_);
    }

    // ----------------------------------------------------------------------
    /**
     * Equality method.
     * 
     * @param argOther Object to be compared.
     * @return true if the two AuthInfo objects are considered identical. False otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    // ----------------------------------------------------------------------
    public boolean equals(Object argOther) {

        if (argOther == this) {
            return true;
        }

        if (!(argOther instanceof AuthInfo)) {
            return false;
        }

        AuthInfo other = (AuthInfo) argOther;
        // Equality and hashCode go by login only, so two entries with different passwords count as
        // equal.
        return login_.equals(other.login_);
    }

    // ----------------------------------------------------------------------
    /**
     * @return returns the identity (e.g. login id) used for authentication.
     */
    // ----------------------------------------------------------------------
    public String getLogin() {
        return (login_);
    }

    // ----------------------------------------------------------------------
    /**
     * @return returns the encrypted password
     */
    // ----------------------------------------------------------------------
    public EncString getPassword() {
        return password_;
    }

    // ----------------------------------------------------------------------
    /**
     * The hashcode for this object is simply the hashcode of the identity for this object.
     * 
     * @see java.lang.Object#hashCode()
     */
    // ----------------------------------------------------------------------
    public int hashCode() {
        return login_.hashCode();
    }

    // ----------------------------------------------------------------------
    /** Instance variable containing the login for this authentication info object */
    // ----------------------------------------------------------------------
    private final String login_;

    // ----------------------------------------------------------------------
    /** Instance variable containing the password for this authentication info object */
    // ----------------------------------------------------------------------
    private final EncString password_;
}
