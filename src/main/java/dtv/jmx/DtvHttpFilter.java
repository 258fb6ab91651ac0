package dtv.jmx;

import dtv.jmx.html.AuthInfo;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * An HTTP proxy filter for DTV's usage of MBeans.
 * 
 * The requests and pages are parsed by a delegate.
 * 
 * @see DtvHttpFilterDelegate
 */
public class DtvHttpFilter extends AbstractDtvMBean implements MBeanRegistration {

  private static final Logger logger_ = Logger.getLogger(DtvHttpFilter.class);
  private Delegate delegate_;
  /**
   * Default listening port, changeable only before start.
   */
  private int port_ = 2020;
  private final List<AuthInfo> userAuthInfos_ = new ArrayList<AuthInfo>();

  private boolean started_ = false;
  /**
   * The delegate is given by class name so it can be replaced through configuration before start.
   */
  private String delegateClassName_ = DtvHttpFilterDelegate.class.getName();

  /**
   * An interface for DtvHttpFilter delegates for creating custom handlers.
   */
  public interface Delegate {

    /**
     * @param argDomain the domain that should not appear on the main page of the DTV console
     */
    void addHiddenDomain(String argDomain);

    /**
     * Parse the page requested from the target server.
     * 
     * @param argPage full HTML page
     * 
     * @return modified page
     */
    String parsePage(String argPage);

    /**
     * Parse the request.
     * 
     * @param argRequest the GET request
     * 
     * @return the transformed request
     */
    String parseRequest(String argRequest);

    /**
     * @param argStyle the contents to add to the page head
     */
    void setStyle(String argStyle);
  }

  /**
   * Can only be called after the filter is started.
   * 
   * @param argDomain the domain that should not appear on the main page of the DTV console
   */
  public void addHiddenDomain(String argDomain) {
    // The delegate only exists once started; calling earlier would otherwise fail on a null
    // delegate.
    if (!started_) {
      throw new IllegalStateException();
    }
    delegate_.addHiddenDomain(argDomain);
  }

  public void addUserAuthentication(String argUserName, String argPassword) {
    userAuthInfos_.add(new AuthInfo(argUserName, argPassword));
  }

  /**
   * Get the delegate to be loaded by this filter for processing the requests and replies.
   * 
   * @return the delegate class name
   */
  public String getDelegate() {
    return delegateClassName_;
  }

  /**
   * Get the port being listened to.
   * 
   * @return the port being listened to
   */
  public int getPort() {
    return port_;
  }

  /**
   * Detects the parseRequest and parsePage methods and delegates them
   */
  @Override
  public Object invoke(String argMethod, Object[] argArguments, String[] argParams)
      throws ReflectionException, MBeanException {
    // These two calls go straight to the delegate methods instead of through attribute fallback in
    // the base class.
    if ("parseRequest".equals(argMethod) && argArguments.length == 1
        && argArguments[0] instanceof String) {
      return parseRequest((String) argArguments[0]);
    }

    if ("parsePage".equals(argMethod) && argArguments.length == 1
        && argArguments[0] instanceof String) {
      return parsePage((String) argArguments[0]);
    }

    return super.invoke(argMethod, argArguments, argParams);
  }

  public boolean isStarted() {
    return started_;
  }

  /**
   * Delegates the page parsing. If there is no delegate yet, the raw page is returned unmodified.
   * 
   * @param argPage the page
   * 
   * @return maybe modified string-ified page
   */
  public String parsePage(String argPage) {
    if (delegate_ == null) {
      logger_.info(argPage);

      return argPage;
    }

    return delegate_.parsePage(argPage);
  }

  /**
   * Delegates the request parsing. If there is no delegate yet, <code>null</code> is returned.
   * 
   * @param argRequest the request
   * 
   * @return the transformed request
   */
  public String parseRequest(String argRequest) {
    // Returning null leaves the request untransformed.
    if (delegate_ == null) {
      logger_.info(argRequest);

      return null;
    }

    return delegate_.parseRequest(argRequest);
  }

  @Override
  public void postDeregister() {
    // do nothing
  }

  @Override
  public void postRegister(Boolean argRegistered) {
    // do nothing
  }

  @Override
  public void preDeregister() {
    // do nothing
  }

  @Override
  public ObjectName preRegister(MBeanServer argMBeanServer, ObjectName argObjectName) {
    return argObjectName;
  }

  /**
   * Set the delegate to be loaded by this filter for processing the requests and replies. The
   * delegate must be a class that implements {@link Delegate}.
   * 
   * @param argClassName the delegate to be loaded
   * 
   * @throws IllegalStateException if the delegate is set after the filter has been started
   */
  public void setDelegate(String argClassName) {
    if (started_) {
      throw new IllegalStateException("can't change the delegate when started");
    }

    delegateClassName_ = argClassName;
  }

  /**
   * Set the port to be listened to. Only applicable before the filter is started.
   * 
   * @param newValue
   *          the port to be listened to
   */
  public void setPort(int newValue) {
    if (started_) {
      throw new IllegalStateException("can't change the port when started");
    }

    // Zero is accepted as well as 1 to 65535.
    if ((newValue >= 0) && (newValue <= 65535)) {
      port_ = newValue;
    } else {
      throw new IllegalArgumentException("port out of range:" + newValue);
    }
  }

  /**
   * Loads the delegate named by {@link #getDelegate()} and marks the filter started.
   */
  @Override
  public void startMBean() {
    try {
      delegate_ = (Delegate) Class.forName(delegateClassName_).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("can't load the delegate " + delegateClassName_, ex);
    }
    started_ = true;
  }

  /**
   * Can only be called after the filter is started.
   * 
   * @param argStyle the contents to add to the page head
   */
  public void setStyle(String argStyle) {
    // Same start requirement as addHiddenDomain, since the style is held by the delegate.
    if (!started_) {
      throw new IllegalStateException();
    }
    delegate_.setStyle(argStyle);
  }
}
