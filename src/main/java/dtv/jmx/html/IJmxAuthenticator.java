package dtv.jmx.html;

import dtv.util.crypto.EncString;

/**
 * In order to implement any authentication method for the HttpsServer, the user has to
 * supply a class that implements the IJmxAuthenticator interface.
 */
public interface IJmxAuthenticator
{

   /**
    * Determines whether or not the specified user account password combination is valid
    * and has access to the required privileges
    * 
    * @param argUserId login of the user
    * @param argPassword password of the user
    * @param argPrivilegesNeeded All the privileges that must be granted to be able to
    *           connect the server
    * 
    * @return true if user and password are recognized and the user has all the
    *         required privileges
    */
   boolean authenticate(String argUserId, EncString argPassword,
         String argPrivilegesNeeded[]);

}
