package dtv.jmx;

import dtv.util.StringUtils;
import dtv.util.spring.IgnoreSingletonValidation;

import javax.inject.Inject;
import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import mx4j.AbstractDynamicMBean;

import org.apache.log4j.Logger;

/**
 * General helper class for MBeans which are primarily for management or reporting.
 */
public abstract class AbstractDtvMBean extends AbstractDynamicMBean implements IDtvMBean {
  private static final Logger logger_ = Logger.getLogger(AbstractDtvMBean.class);

  @Inject
  @IgnoreSingletonValidation(justification = "JMX console is not currently supported on mobile")
  private MBeanInfoHelper _infoHelper;

  private int priority_;
  private String name_;

  /**
   * Uses the MBean priority for comparing.
   * 
   * @return -1, 0, or 1
   */
  @Override
  public final int compareTo(IDtvMBean argOther) {
    // Orders ascending by priority; equal priorities compare as 0 even when names differ, so
    // sorted collections that treat 0 as a duplicate may keep only one of them.
    if (getPriority() == argOther.getPriority()) {
      return 0;
    } else if (getPriority() < argOther.getPriority()) {
      return -1;
    }

    return 1;
  }

  @Override
  public final MBeanInfo getMBeanInfo() {
    // Every create and description method below derives from this helper, so it must be injected
    // before any MBean info is requested.
    return _infoHelper.getMBeanInfo(this);
  }

  @Override
  public String getName() {
    return name_;
  }

  @Override
  public int getPriority() {
    return priority_;
  }

  @Override
  public Object invoke(String argActionName, Object[] argParams, String[] argTypes)
      throws MBeanException, ReflectionException {
    try {
      return super.invoke(argActionName, argParams, argTypes);
    } catch (ReflectionException ex) {
      // Only a missing method falls back to attribute access; any other reflection failure is
      // rethrown unchanged below.
      if ((ex.getTargetException() instanceof NoSuchMethodException) && (argActionName != null)
          && (!argActionName.trim().equals(""))) {
        // The length check keeps a bare "get" from becoming an empty attribute name; "getFoo"
        // reads attribute "Foo".
        if ((argActionName.startsWith("get")) && (argActionName.length() > 3)) {
          try {
            return getAttribute(argActionName.substring(3));
          } catch (AttributeNotFoundException ex2) {
            logger_.debug("CAUGHT EXCEPTION", ex2);
          }
        } else if ((argActionName.startsWith("is")) && (argActionName.length() > 2)) {
          try {
            return getAttribute(argActionName.substring(2));
          } catch (AttributeNotFoundException ex2) {
            logger_.debug("CAUGHT EXCEPTION", ex2);
          }
        } else if ((argActionName.startsWith("set")) && (argActionName.length() > 3)
            && (argParams.length == 1)) {
          try {
            setAttribute(new Attribute(argActionName.substring(3), argParams[0]));

            return null;
          } catch (AttributeNotFoundException ex2) {
            logger_.debug("CAUGHT EXCEPTION", ex2);
          } catch (InvalidAttributeValueException ex2) {
            throw new MBeanException(ex2,
                "InvalidAttributeValueException thrown when invoking setAttribute"
                    + " for attribute with " + "[name=" + argActionName.substring(3) + "] and "
                    + "[value=" + argParams[0] + "]");
          }
        }
      }

      // Reached when no accessor form matched or the attribute was not found; the caller sees the
      // original NoSuchMethodException cause.
      throw ex;
    }
  }

  @Override
  public void setName(String argName) {
    name_ = argName;
  }

  @Override
  public void setPriority(int argPriority) {
    priority_ = argPriority;
  }

  @Override
  public void startMBean() {
    // default is to do nothing
  }

  /**
   * Returns the attributes of the MBean info returned by {@link #getMBeanInfo()}.
   * 
   * @return the attribute infos
   */
  protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
    return getMBeanInfo().getAttributes();
  }

  /**
   * Returns the constructors of the MBean info returned by {@link #getMBeanInfo()}.
   * 
   * @return the constructor infos
   */
  protected MBeanConstructorInfo[] createMBeanConstructorInfo() {
    return getMBeanInfo().getConstructors();
  }

  /**
   * Returns the notifications of the MBean info returned by {@link #getMBeanInfo()}.
   * 
   * @return the notification infos
   */
  protected MBeanNotificationInfo[] createMBeanNotificationInfo() {
    return getMBeanInfo().getNotifications();
  }

  /**
   * Returns the operations of the MBean info returned by {@link #getMBeanInfo()}.
   * 
   * @return the operation infos
   */
  protected MBeanOperationInfo[] createMBeanOperationInfo() {
    return getMBeanInfo().getOperations();
  }

  /**
   * Returns the description of the MBean info returned by {@link #getMBeanInfo()}.
   * 
   * @return the description
   */
  protected String getMBeanDescription() {
    return getMBeanInfo().getDescription();
  }

  /**
   * Converts the string form of the object to HTML, making white space visible.
   * 
   * @param o the object to convert
   * 
   * @return the converted string
   */
  protected String toHtmlString(Object o) {
    // A null object becomes the text "null" rather than failing.
    String text = String.valueOf(o);
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        // Markup characters are escaped first so the tags added below are not escaped themselves.
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
          break;
      }
    }

    // "\r\n" is handled before lone "\r" and "\n" so a Windows line break yields one "<br>", not
    // two.
    StringUtils.replaceAll(sb, "\r\n", "<br>");
    StringUtils.replaceAll(sb, "\r", "<br>");
    StringUtils.replaceAll(sb, "\n", "<br>");
    // Spaces become non-breaking so the column alignment of indented output survives in HTML.
    StringUtils.replaceAll(sb, " ", "&nbsp;");

    sb.insert(0, "<font face=\"monospace\">");
    sb.append("</font>");

    return sb.toString();
  }
}
