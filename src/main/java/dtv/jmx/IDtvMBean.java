package dtv.jmx;

import javax.management.DynamicMBean;

/**
 * Interface for DTV MBeans.
 * 
 * <p>
 * DTV MBeans are meant for management or reporting and visibility into an app's state and are not
 * meant to be used to code APIs.
 */
public interface IDtvMBean extends DynamicMBean, Comparable<IDtvMBean> {

  /**
   * Gets the name of this MBean.
   * 
   * @return the name
   */
  String getName();

  /**
   * Gets the MBean priority. The value is arbitrary and is meant to allow complex interfaces to
   * prioritize which MBeans appear in the main display. MBean owners are responsible for
   * establishing conventions and standards for their management consoles and APIs.
   * 
   * @return the priority level
   * @see #setPriority(int)
   */
  int getPriority();

  /**
   * Sets the MBean name
   * 
   * @param argName the name of the MBean
   */
  void setName(String argName);

  /**
   * Sets the MBean priority, intended to allow complex interfaces to prioritize which MBeans appear
   * in the main display. MBean owners are responsible for establishing conventions and standards
   * for their management consoles and APIs.
   * 
   * @param argPriority priority for this MBean
   * @see #getPriority()
   */
  void setPriority(int argPriority);

  /**
   * Signals the MBean to perform any startup actions.
   */
  void startMBean();
}
