package dtv.jmx.html;

import dtv.jmx.AbstractDtvMBean;
import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.EncString;
import dtv.util.net.InetUtils;
import dtv.util.net.SslUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class HttpsServer.
 */
public class HttpsServer extends AbstractDtvMBean
      implements Runnable, MBeanRegistration {

   /**
    * Logger attribute.
    */
   private static final Logger logger_ = LogManager.getLogger(HttpsServer.class);

   /**
    * State of server when it is up and ready to answer requests.
    */
   public static final int ONLINE = 0;

   /**
    * State of server when it is not started.
    */
   public static final int OFFLINE = 1;

   /**
    * State of server when it is stopping.
    */
   public static final int STOPPING = 2;

   /**
    * State of server when it is starting.
    */
   public static final int STARTING = 3;

   /**
    * Gets printable text for specified state.
    * 
    * @param argState the state
    * 
    * @return the name of the state
    */
   private static String getStringForState(int argState) {

      String answer;

      switch(argState) {
      case ONLINE:
         answer = "ONLINE";
         break;
      case OFFLINE:
         answer = "OFFLINE";
         break;
      case STOPPING:
         answer = "STOPPING";
         break;
      case STARTING:
         answer = "STARTING";
         break;
      default:
         // Any value other than the four state constants prints as UNDEFINED.
         answer = "UNDEFINED";
         break;

      }
      return answer;
   }

   /**
    * state_.
    */
   private volatile int state_ = OFFLINE;

   /**
    * Name of this server.
    */
   private ObjectName objectName_;

   /**
    * MBean server.
    */
   private MBeanServer topMBS_;

   /**
    * MBean server connected to this MBean.
    */
   private MBeanServer bottomMBS_;

   /**
    * Maximum client allowed at any time.
    */
   private int maxActiveClientCount_ = 10;

   /**
    * Number of clients served so far.
    */
   private int servedClientCount_ = 0;

   /**
    * host_.
    */
   private String host_;

   /**
    * Listening port.
    */
   private int port_ = 2020;

   /**
    * Path to the key store used for SSL encryption
    */
   private String keyStore_ = System.getProperty(
         "javax.net.ssl.keyStore",
         "res/ssl/.keystore");

   /**
    * Encrypted password for key store
    */
   private EncString encryptedKeyStorePassword_ = EncString.blank();

   /**
    * Alias of the key in the keystore used to authenticate the server to the client
    */
   private String keyAlias_ = "xstore";

   /**
    * Lock for state-related resources.
    */
   private final Object stateLock_ = new Object();

   /**
    * Client threads.
    */
   private final List<ConnectionHandler> clientHandlers_ = new Vector<>();

   /**
    * Main listener thread.
    */
   private Thread mainThread_;

   /**
    * true if interruption has been requested.
    */
   private volatile boolean stopRequested_;

   /**
    * true if something has already interrupted the main thread.
    */
   private boolean interrupted_;

   /**
    * List of notifications.
    */
   private MBeanNotificationInfo[] notifInfos_;

   /**
    * List of domains that must hidden. In fact, all the MBean whose name is contained
    * in one of the domain of this list will be hidden.
    */
   private Set<String> hiddenDomains_ = new HashSet<>();

   /**
    * privileges_.
    */
   private String privileges_ = "JMX_ACCESS";

   /**
    * Directory holding the images.
    */
   private String imageDirectory_ = "res/graphics";

   /**
    * Directory holding the log.
    */
   private final String logDirectory_ = "log";

   /**
    * headingMessageFormat_.
    */
   private String headingMessageFormat_ = "<TABLE width=\"100%\"><TR><TD width=\"99%\"><H2>"
         + "{0}</H2></TD>"
         + "<TD width=\"181\"><img width=\"181\" height=\"82\" src=\"/img/splash2.png\"></TD></TR></TABLE>";

   /**
    * addrLastClient_.
    */
   private InetAddress addrLastClient_;

   /**
    * Authentication methods
    */
   private final List<IJmxAuthenticator> authenticators_ = new LinkedList<>();

   /**
    * List of authentication methods that implement the IJmxAuthenticator interface to
    * instantiate
    */
   private List<String> authMethods_ = new ArrayList<>();

   /**
    * Listener.
    */
   private ServerSocket sockListen_;

   /**
    * Style to customize the report.
    */
   private String style_ = "<style>\r\n"
       + "BODY {FONT-SIZE: 11px; FONT-FAMILY: Verdana; margin: 2px; color: #000000;}\r\n"
       + "TD {FONT-SIZE: 11px; FONT-FAMILY: Verdana; }\r\n"
       + "TH {font-weight: 100; }\r\n"
       + "I {color: #222222;}\r\n"
       + "A {FONT-WEIGHT: normal; FONT-SIZE: 11px; COLOR: #0850A0}\r\n"
       + "A:hover {COLOR: #ff6600; TEXT-DECORATION: none }\r\n"
       + "</style>";

   /**
    * Instantiates a new https server with default privilege (JMX_ACCESS).
    */
   public HttpsServer() {

      super();

   }

   /**
    * Adds an authentication method to this server. The method implements
    * IJmxAuthenticator.
    * 
    * @param argMethod the fully qualified name of the method, for instance :
    *           dtv.jmx.html.BasicPasswordAuthentication
    */
   public void addAuthenticationMethod(String argMethod) throws IllegalStateException {

      synchronized(stateLock_) {

         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         try {
            // The named class must implement IJmxAuthenticator and have a no-argument constructor.
            // Any failure to load or instantiate it is only logged, and nothing is added.
            IJmxAuthenticator authMethod =
                  (IJmxAuthenticator) Class.forName(argMethod).newInstance();
            authenticators_.add(authMethod);

         } catch(Exception ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
         }
      }
   }

   /**
    * Instructs the BasicPasswordAuthentication to add some new accounts.
    * 
    * @param argUserName The user login
    * @param argPassword The user encrypted password
    */
   public void addBasicAuthentication(String argUserName, EncString argPassword)
         throws IllegalStateException {

      synchronized(stateLock_) {

         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         BasicPasswordAuthentication basicAuth = null;

         for(Iterator<IJmxAuthenticator> i = authenticators_.iterator(); i.hasNext();) {
            IJmxAuthenticator authMeth = i.next();

            if(authMeth instanceof BasicPasswordAuthentication) {
               basicAuth = (BasicPasswordAuthentication) authMeth;
               break;
            }
         }

         // All accounts go into the first BasicPasswordAuthentication in the list. One is created
         // and appended only when none exists.
         if(basicAuth == null) {
            basicAuth = new BasicPasswordAuthentication();
            authenticators_.add(basicAuth);
         }
         basicAuth.add(argUserName, argPassword);
      }

   }

   /**
    * Instructs the BasicPasswordAuthentication to add some new accounts.
    * 
    * @param argUserName The user login
    * @param argPassword The user (clear-text) password
    * @deprecated This method is maintained for backwards compatibility. Use
    *         addBasicAuthentication(String, EncString) instead.
    */
   @Deprecated
   public void addBasicAuthentication(String argUserName, String argPassword)
         throws IllegalStateException {

      addBasicAuthentication(argUserName, EncString.valueOf(argPassword.toCharArray()));

   }

   /**
    * Add to the hidden domain list a new domain to be concealed.
    * 
    * @param argDomain the domain to be added
    */
   public void addHiddenDomain(String argDomain) {

      hiddenDomains_.add(argDomain);

   }

   /**
    * Gets the number of active clients.
    * 
    * @return the active client count
    */
   public int getActiveClientCount() {

      return clientHandlers_.size();
   }

   /**
    * Accessed by the report generator to print the center section heading of the page.
    * 
    * @return the heading message format
    */
   public String getHeadingMessageFormat() {

      return headingMessageFormat_;
   }

   /**
    * Gets the host name or IP address.
    * 
    * @return the host
    */
   public String getHost() {

      try {
         // The host name is looked up again on each call, and any failure yields "Unknown host".
         host_ = InetUtils.getLocalHostName();

      } catch(Exception ex) {
         host_ = "Unknown host";
      }

      return host_;
   }

   /**
    * Gets the directory that holds the images.
    * 
    * @return String imageDirectory
    */
   public String getImageDirectory() {

      return imageDirectory_;
   }

   /**
    * Gets the alias of the key in the keystore used to authenticate the server to the
    * client.
    * 
    * @return the key alias
    */
   public String getKeyAlias() {

      return keyAlias_;
   }

   /**
    * Gets the keystore file used for SSL encryption.
    * 
    * @return the key store
    */
   public String getKeyStore() {

      return keyStore_;
   }

   /**
    * Gets the last connected client.
    * 
    * @return the last connected client
    */
   public String getLastConnectedClient() {

      if(addrLastClient_ == null) {
         return "unknown";
      }

      return addrLastClient_.getHostAddress();
   }

   /**
    * Gets the directory that holds the log files.
    * 
    * @return String logDirectory
    */
   public String getLogDirectory() {

      return logDirectory_;
   }

   /**
    * Gets the max active client count.
    * 
    * @return the max active client count
    */
   public int getMaxActiveClientCount() {

      return maxActiveClientCount_;
   }

   /**
    * Gets the top MBean server.
    * 
    * @return the MBean server
    */
   public synchronized MBeanServer getMBeanServer() {

      return topMBS_;
   }

   /**
    * Gets the mBean notification info.
    * 
    * @return the mBean notification info
    */
   public MBeanNotificationInfo[] getNotificationInfo() {

      if(notifInfos_ == null) {
         notifInfos_ = new MBeanNotificationInfo[1];

         String[] types = new String[1];
         types[0] = AttributeChangeNotification.ATTRIBUTE_CHANGE;
         notifInfos_[0] =
               new MBeanNotificationInfo(types, AttributeChangeNotification.class.getName(),
                     "Sent to notify that the value of the State "
                           + "attribute of this CommunicatorServer instance has changed.");
      }

      return notifInfos_;
   }

   /**
    * Gets the port.
    * 
    * @return the port
    */
   public int getPort() {

      return port_;
   }

   /**
    * Gets the privileges.
    * 
    * @return the privileges
    */
   public String getPrivileges() {

      return privileges_;
   }

   /**
    * Gets the number of clients served.
    * 
    * @return the served client count
    */
   public int getServedClientCount() {

      return servedClientCount_;
   }

   /**
    * Gets the state.
    * 
    * @return the state
    */
   public int getState() {

      return state_;
   }

   /**
    * Gets the printable string for state.
    * 
    * @return the state string
    */
   public String getStateString() {

      return getStringForState(state_);
   }

   /**
    * Returns the css style sheet used to customize the style of the reports.
    * 
    * @return String the css style sheet
    */
   public String getStyle() {

      return style_;
   }

   /**
    * Returns true if this server is up and running (and its state is ONLINE).
    * 
    * @return true, if checks if is active
    */
   public boolean isActive() {

      return state_ == ONLINE;
   }

   /**
    * Called after unregistration.
    * 
    * @see javax.management.MBeanRegistration#postDeregister()
    */
   @Override
   public void postDeregister() {

   }

   /**
    * Called after the registration of the object.
    * 
    * @see javax.management.MBeanRegistration#postRegister(java.lang.Boolean)
    */
   @Override
   public void postRegister(Boolean argValue) {

      // A failed registration releases the MBean server so that preRegister can be called again.
      if(!argValue.booleanValue()) {
         synchronized(this) {
            bottomMBS_ = null;
            topMBS_ = null;
         }
      }
   }

   /**
    * Called before unregistration.
    * 
    * @see javax.management.MBeanRegistration#preDeregister()
    */
   @Override
   public void preDeregister() {

      synchronized(this) {
         bottomMBS_ = null;
         topMBS_ = null;
      }

      objectName_ = null;

      // Deregistration stops a server that is running or starting. An OFFLINE or STOPPING server
      // is left as it is.
      if(state_ == ONLINE || state_ == STARTING) {
         stop();
      }
   }

   /**
    * Called before registration.
    * 
    * @see javax.management.MBeanRegistration#preRegister(javax.management.MBeanServer,
    *      javax.management.ObjectName)
    */
   @Override
   public ObjectName preRegister(MBeanServer argMbeanserver, ObjectName argObjectName)
         throws Exception {

      // Without a supplied name, the server registers as "<default domain>:name=HttpsServer" in
      // the given MBean server.
      objectName_ = argObjectName == null
            ? new ObjectName(argMbeanserver.getDefaultDomain() + ":name=HttpsServer")
            : argObjectName;

      synchronized(this) {

         // Only one MBean server may own this connector at a time. postRegister on failure and
         // preDeregister clear the owner.
         if(bottomMBS_ != null) {
            throw new IllegalArgumentException(
                  "connector already registered in an MBean server");
         }

         bottomMBS_ = argMbeanserver;
         topMBS_ = bottomMBS_;
      }

      return objectName_;
   }

   /**
    * Main thread. This method is only for internal use.
    * 
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run() {

      int errorCount = 0;

      // Try to bind the Listener
      try {

         boolean isBound = false;

         // Binding is retried up to 50 times with a 100 ms pause after each failure, about five
         // seconds in all. The last failure, or an InterruptedException from doBind or from the
         // sleep, leaves through the outer catch, and the server goes OFFLINE.
         while(errorCount < 50 && !isBound) {

            try {
               doBind();
               isBound = true;

            } catch(JmxCommunicationException ex) {
               errorCount++;
               if(errorCount == 50) {
                  throw ex;
               }
               Thread.sleep(100);
            }
         }
      } catch(Exception ex) {
         logger_.warn("CAUGHT EXCEPTION", ex);
         changeState(OFFLINE);
         logger_.debug("State is OFFLINE");
         return;
      }

      // ThreadDeath is held so the finally block still unbinds and waits for clients. It is then
      // rethrown so the thread ends as the platform expects.
      ThreadDeath threaddeath = null;

      try {
         changeState(ONLINE);
         logger_.debug("State is ONLINE");

         while(!stopRequested_) {
            // The counter is raised before accept returns, so the number handed to each handler is
            // its 1-based connection sequence.
            servedClientCount_++;
            final Socket socket = doReceive();
            // The connection is already accepted when this blocks. Further connections queue in
            // the listener backlog until a handler deregisters and notifyClientHandlerDeleted
            // wakes this thread.
            waitIfTooManyClients();
            logger_.debug("Process a request received on [Socket={}]", socket);
            addrLastClient_ = socket.getInetAddress();
            new ConnectionHandler(socket, this, servedClientCount_);
         }

         logger_.debug("Stop has been requested");

      } catch(InterruptedException ex) {
         logger_.debug("Interrupt caught", ex);
         // The catch blocks only record STOPPING. The finally block below still unbinds, waits for
         // clients and moves to OFFLINE.
         changeState(STOPPING);
         return;

      } catch(Exception ex) {
         logger_.error("CAUGHT EXCEPTION", ex);
         changeState(STOPPING);
         return;

      } catch(ThreadDeath ex) {
         logger_.debug("ThreadDeath caught");
         threaddeath = ex;
         changeState(STOPPING);
         return;
      } finally {

         // Marks the main thread as already stopping, so a later stop() does not interrupt it
         // again while it cleans up, and clears the interrupt that stop() left, so that it cuts
         // no wait for a client short.
         synchronized(stateLock_) {
            interrupted_ = true;
            Thread.interrupted();
         }

         try {
            // Order matters here. The listener closes first so no new connection arrives, then
            // every handler is joined, and only then does the state become OFFLINE. start() waits
            // for that transition when it is called during STOPPING.
            doUnbind();
            waitClientTermination();
            changeState(OFFLINE);
            logger_.debug("State is OFFLINE");

         } catch(Exception ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            changeState(OFFLINE);
         }

         if(threaddeath != null) {
            throw threaddeath;
         }

      }
   }

   /**
    * Defines the authentication that must be instantiated by the MBean server.
    * 
    * @param argAuthMethods the list of authentification methods to be instantiated by
    *           the MBean server
    */
   public void setAuthenticationMethods(List<String> argAuthMethods) {

      authMethods_ = argAuthMethods;
   }

   /**
    * Defines the format of printing of the heading message.
    * 
    * @param argHeadingMessageFormat The new heading message format
    */
   public void setHeadingMessageFormat(String argHeadingMessageFormat) {

      headingMessageFormat_ = argHeadingMessageFormat;
   }

   /**
    * Sets the hidden domains.
    * 
    * @param argHiddenDomains the new hidden domains
    */
   public void setHiddenDomains(Set<String> argHiddenDomains) {

      hiddenDomains_ = argHiddenDomains;

   }

   /**
    * To specify the directory that holds the images used by the JMX adaptor.
    * 
    * @param argImageDirectory The new directory that holds the images used by the JMX
    *           adaptor.
    */
   public void setImageDirectory(String argImageDirectory) {

      imageDirectory_ = argImageDirectory;
   }

   /**
    * Sets the alias of the key in the keystore used to authenticate the server to the
    * client.
    * 
    * @param argAlias The new key alias
    */
   public void setKeyAlias(String argAlias) throws IllegalStateException {

      synchronized(stateLock_) {
         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         keyAlias_ = argAlias;
      }
   }

   /**
    * Sets the keystore file to use for SSL encryption.
    * 
    * @param argKeyStore The new key store
    */
   public void setKeyStore(String argKeyStore) throws IllegalStateException {

      synchronized(stateLock_) {
         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         keyStore_ = argKeyStore;
      }
   }

   /**
    * Sets the password of the keystore file used for SSL encryption.
    * 
    * @param argKeyStorePassword The new key store password
    */
   public void setKeyStorePassword(String argKeyStorePassword)
         throws IllegalStateException {

      synchronized(stateLock_) {
         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         // A null or empty password gives a blank key store password.
         if(argKeyStorePassword == null || argKeyStorePassword.length() == 0) {
            encryptedKeyStorePassword_ = EncString.blank();
         } else {
            // A value that the "config" decrypter accepts is stored in decrypted form. Anything it
            // rejects is taken as a clear-text password.
            try {
               // If the password was encrypted by DtvEncryter already, decrypt it
               encryptedKeyStorePassword_ =
                     EncString.valueOf(
                           DtvDecrypter.getInstance("config")
                                 .decryptToBytes(argKeyStorePassword));
            } catch(Exception e) {
               // If not, we'll just use the clear password.
               encryptedKeyStorePassword_ = EncString.valueOf(argKeyStorePassword.toCharArray());
            }
         }
      }
   }

   /**
    * Sets the max active client count.
    * 
    * @param argCount The new max active client count
    */
   public void setMaxActiveClientCount(int argCount) throws IllegalStateException {

      if(state_ == ONLINE || state_ == STARTING) {
         throw new IllegalStateException("Stop server before carrying out this operation");
      } else {
         maxActiveClientCount_ = argCount;
      }
   }

   /**
    * Sets the port.
    * 
    * @param argPort The new port
    */
   public void setPort(int argPort) throws IllegalStateException {

      synchronized(stateLock_) {
         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         port_ = argPort;
      }
   }

   /**
    * Sets the privileges managed by this adaptor. The individual privileges are
    * separated by commas.
    * 
    * @param argPrivileges The new privileges
    */
   public void setPrivileges(String argPrivileges) throws IllegalStateException {

      synchronized(stateLock_) {
         if(state_ == ONLINE || state_ == STARTING) {
            throw new IllegalStateException(
                  "Stop server before carrying out this operation");
         }

         privileges_ = argPrivileges;
      }
   }

   /**
    * Sets the style sheet used to customize the report.
    * 
    * @param argStyle The new style
    */
   public void setStyle(String argStyle) {

      style_ = argStyle;
   }

   /**
    * Starts the server.
    */
   public void start() {

      boolean isOffline;

      synchronized(stateLock_) {

         if(state_ == STOPPING) {
            // This is called with stateLock_ held. The lock is reentrant and wait() releases it,
            // so the main thread's changeState(OFFLINE) can still get through. If the 60 s run
            // out, the state stays STOPPING and the start is skipped below.
            waitState(OFFLINE, 60 * 1000L);
         }

         isOffline = state_ == OFFLINE;

         if(isOffline) {
            // State and flags are reset under the lock. A concurrent start() then sees STARTING
            // and returns without creating a second main thread.
            changeState(STARTING);
            stopRequested_ = false;
            interrupted_ = false;
         }
      }

      if(!isOffline) {
         logger_.debug("Connector is not OFFLINE");
         return;
      }

      logger_.info("--> Start connector ");

      mainThread_ = new Thread(this, makeThreadName());

      // The listener runs one priority step above the caller, unless the caller is already at the
      // maximum.
      if(Thread.currentThread().getPriority() < Thread.MAX_PRIORITY) {
         mainThread_.setPriority(Thread.currentThread().getPriority() + 1);
      }
      mainThread_.start();
   }

   /**
    * Override of parent's startMBean().
    * 
    * @see dtv.jmx.AbstractDtvMBean#startMBean()
    */
   @Override
   public void startMBean() {

      if(!authMethods_.isEmpty()) {
         for(Iterator<String> i = authMethods_.iterator(); i.hasNext();) {
            String method = i.next();
            // Configured methods are added before start(), since addAuthenticationMethod refuses
            // while the server is ONLINE or STARTING.
            addAuthenticationMethod(method);
         }
      }
      start();
   }

   /**
    * Stops the server.
    */
   public void stop() {

      if(state_ == ONLINE || state_ == STARTING) {

         changeState(STOPPING);

         logger_.debug("Interrupt main thread");
         stopRequested_ = true;

         // The main thread is interrupted at most once. Once run() has entered its cleanup,
         // interrupted_ is set and this step is skipped.
         if(!interrupted_) {

            interrupted_ = true;
            mainThread_.interrupt();

         }

         logger_.debug("terminateAllClient");

         terminateAllClient();

         if(state_ == STARTING) {
            changeState(OFFLINE);
         }

         // stopRequested_ is only checked between accepts, hence the connection below. A failure
         // to connect is only logged, and stop() returns normally.
         try {

            // Force the stop if naturally the listener
            // waits for a client connection
            Socket socket = new Socket(InetAddress.getLocalHost(), port_);
            socket.close();

         } catch(IOException ex) {
            logger_.warn("CAUGHT EXCEPTION", ex);
         }
      }
   }

   /**
    * Check challenge response.
    * 
    * @param id the id
    * @param password the password
    * 
    * @return true, if successful
    */
   synchronized boolean checkChallengeResponse(String id, EncString password) {

      logger_.debug("Validate request");
      logger_.debug("Validate the request for [Login={}]", id);

      for(final Iterator<IJmxAuthenticator> i = authenticators_.iterator(); i.hasNext();) {
         IJmxAuthenticator authMeth = i.next();

         try {

            // The privileges string is split on commas, so "JMX_ACCESS,ADMIN" asks each
            // authenticator for both privileges. The first authenticator that accepts wins, and
            // one that throws is logged before the next is tried. With none registered, every
            // login fails.
            if(authMeth.authenticate(id, password, privileges_.split(","))) {
               logger_.debug("success for [Login={}]", id);
               return true;
            }
         } catch(Throwable ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
         }
      }

      logger_.warn("Failed login for [Login={}]", id);
      return false;
   }

   /**
    * Gets the heading.
    * 
    * @param argHeadingText the heading text
    * 
    * @return the heading
    */
   String getHeading(String argHeadingText) {

      // The heading text replaces {0}. MessageFormat treats single quotes in the format as
      // quoting, so a literal apostrophe in a custom format must be doubled.
      return MessageFormat.format(headingMessageFormat_, new Object[] {
            argHeadingText
      });
   }

   /**
    * Gets the hidden domains.
    * 
    * @return the hiddenDomains
    */
   Set<String> getHiddenDomains() {

      return hiddenDomains_;
   }

   /**
    * Notifies the server that a new threaded client has been created.
    * 
    * @param argHandler The new new thread reference.
    */
   void notifyClientHandlerCreated(ConnectionHandler argHandler) {

      clientHandlers_.add(argHandler);
   }

   /**
    * Notifies the server that a new thread has been terminated.
    * 
    * @param argHandler The thread reference.
    */
   synchronized void notifyClientHandlerDeleted(ConnectionHandler argHandler) {

      clientHandlers_.remove(argHandler);
      notifyAll();
   }

   /**
    * Change the state.
    * 
    * @param argNewState the new state
    */
   private void changeState(int argNewState) {

      synchronized(stateLock_) {

         // Setting the current state again is a no-op and wakes nobody. A real change wakes every
         // thread waiting in waitState.
         if(state_ == argNewState) {
            return;
         }

         state_ = argNewState;
         stateLock_.notifyAll();
      }
   }

   /**
    * Binds the listener.
    * 
    * @throws JmxCommunicationException the jmx communication exception
    * @throws InterruptedException interruption occurred
    */
   private void doBind() throws JmxCommunicationException, InterruptedException {

      logger_.debug("Bind the socket listener to [Port={}, MaxActiveClientCount={}]",
            port_, maxActiveClientCount_);

      try {
         sockListen_ = makeServerSocket();
         logger_.info("Bound to {}", sockListen_);

      } catch(SocketException ex) {

         // An interrupted system call is treated as interruption rather than a bind error. It
         // leaves the retry loop at once instead of being counted toward the 50 attempts.
         if(ex.getMessage().equals("Interrupted system call")) {
            throw new InterruptedException(ex.toString());
         }

         throw new JmxCommunicationException(ex);

      } catch(InterruptedIOException ex) {
         throw new InterruptedException(ex.toString());
      } catch(IOException ex) {
         throw new JmxCommunicationException(ex);
      }

   }

   /**
    * Do receive socket client connection on the listener.
    * 
    * @return the socket
    * 
    * @throws JmxCommunicationException a communication problem occurred
    * @throws InterruptedException interruption occurred
    */
   private Socket doReceive() throws JmxCommunicationException, InterruptedException {

      logger_.debug("Listening for a connection on [Listener={}]", sockListen_);

      try {
         Socket socket = sockListen_.accept();
         logger_.debug("Accepted a connection on [Socket={}]", socket);

         return socket;
      } catch(SocketException ex) {
         // This uses the same mapping as doBind. Interruption ends the accept loop through run()'s
         // InterruptedException branch and other socket errors through the general one; both lead
         // to STOPPING and then the cleanup.
         if(ex.getMessage().equals("Interrupted system call")) {
            throw new InterruptedException(ex.toString());
         }

         throw new JmxCommunicationException(ex);

      } catch(InterruptedIOException ex) {
         throw new InterruptedException(ex.toString());
      } catch(IOException ex) {
         throw new JmxCommunicationException(ex);
      }
   }

   /**
    * Close the listener.
    * 
    * @throws JmxCommunicationException the jmx communication exception
    * @throws InterruptedException interruption occurred
    */
   private void doUnbind() throws JmxCommunicationException, InterruptedException {

      logger_.debug("Finally close the socket [Listener={}]", sockListen_);

      try {
         sockListen_.close();

      } catch(SocketException ex) {
         if(ex.getMessage().equals("Interrupted system call")) {
            throw new InterruptedException(ex.toString());
         }

         throw new JmxCommunicationException(ex);

      } catch(InterruptedIOException ex) {
         throw new InterruptedException(ex.toString());
      } catch(IOException ex) {
         throw new JmxCommunicationException(ex);
      }
   }

   /**
    * Creates the SSL server socket from the configured key store.
    * 
    * @return the server socket
    */
   private ServerSocket makeServerSocket() throws IOException {

      // Pending connections queue up to twice the client limit; with the default of 10 the backlog
      // is 20.
      final int backlog = 2 * maxActiveClientCount_;

      try {
         SSLServerSocketFactory f = SslUtils.getSSLServerSocketFactory(
               keyStore_,
               EncString.getSensitiveData(encryptedKeyStorePassword_).toCharArray(),
               keyAlias_);
         return f.createServerSocket(getPort(), backlog);
      } catch(Exception ex) {
         IOException ioex;

         // Any non-IO failure while building the factory is wrapped with its cause. doBind then
         // turns it into a JmxCommunicationException, so the bind is retried.
         if(ex instanceof IOException) {
            ioex = (IOException) ex;
         } else {
            ioex = new IOException();
            ioex.initCause(ex);
         }

         throw ioex;
      }
   }

   /**
    * Makes thread name.
    * 
    * @return the string
    */
   private String makeThreadName() {

      // Before registration there is no object name, so a fixed thread name is used.
      if(objectName_ == null) {
         return "CommunicatorServer";
      }

      return objectName_.toString();
   }

   /**
    * Terminate any clients.
    */
   private void terminateAllClient() {

      if(logger_.isDebugEnabled() && !clientHandlers_.isEmpty()) {
         logger_.debug("Interrupting {} clients", clientHandlers_.size());
      }

      for(Iterator<ConnectionHandler> i = new ArrayList<>(clientHandlers_).iterator(); i.hasNext();) {
         ConnectionHandler handler = i.next();
         handler.interrupt();
      }
   }

   /**
    * Wait for client termination.
    */
   private void waitClientTermination() {

      if(logger_.isDebugEnabled() && !clientHandlers_.isEmpty()) {
         logger_.debug("waiting for {} clients to terminate", clientHandlers_.size());
      }

      for(Iterator<ConnectionHandler> i = new ArrayList<>(clientHandlers_).iterator(); i.hasNext();) {
         ConnectionHandler handler = i.next();
         // Joins, in turn, each handler registered when the wait began; the copy lets a handler
         // remove itself meanwhile.
         handler.join();
      }

      if(!clientHandlers_.isEmpty()) {
         logger_.debug("Ok, let's go...");
      }
   }

   /**
    * Sleeps if number of clients handled is too large compared to what this server is
    * allowed to accept.
    * 
    * @throws InterruptedException interruption occurred
    */
   private synchronized void waitIfTooManyClients()
         throws InterruptedException {

      // This wait and notifyClientHandlerDeleted both synchronize on this server, which the
      // notifyAll there relies on. With the default maximum of 10, the eleventh accepted socket
      // waits here until a handler ends.
      while(getActiveClientCount() >= maxActiveClientCount_) {
         logger_.debug("Waiting for a client to terminate");
         wait();
      }
   }

   /**
    * Wait state for the specified delay.
    * 
    * @param argNewState the new state
    * @param argTimeOut the time out
    * 
    * @return true, if successful
    */
   private boolean waitState(final int argNewState, long argTimeOut) {

      logger_.debug(() -> argNewState + "(0on,1off,2st) TO=" + argTimeOut + " ; current state = " + getStateString());

      long timeoutTime = 0L;
      
      if(argTimeOut > 0L) {
         timeoutTime = System.currentTimeMillis() + argTimeOut;
      }
      synchronized(stateLock_) {

         // A positive timeout is a fixed deadline, recomputed after each wake-up so unrelated
         // notifications do not extend it. For 60000 ms the call gives up about 60 s after it
         // began. Zero waits without limit. A negative value returns false at once unless the
         // state is already reached.
         while(state_ != argNewState) {

            if(argTimeOut < 0L) {
               logger_.debug("timeOut < 0, return without wait");
               return false;
            }

            try {
               
               if(argTimeOut <= 0L) {
                  stateLock_.wait();
                  continue;
               }

               long remainingWait = timeoutTime - System.currentTimeMillis();
               
               if(remainingWait > 0L) {
                  stateLock_.wait(remainingWait);
                  continue;
               }

               logger_.debug("timed out");
               return false;

            } catch(InterruptedException ex) {

               logger_.debug("wait interrupted");
               // An interrupt ends the wait early. The result then only reports whether the
               // desired state had been reached by that moment.
               return state_ == argNewState;
            }
         }

         logger_.debug("returning in desired state");
      }

      return true;
   }

}
