package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanNotificationInfo;

/**
 * Config object that collects a name, a description and a set of type strings, and turns them into
 * an MBeanNotificationInfo.
 */
public class NotificationConfig
    extends AbstractParentConfig {
    private static final long serialVersionUID = 1L;

    /** Main tag for this config */
    public static final String MAIN_TAG = "Notification";

    /** Type name used by converter */
    public static final String DTYPE = "Notification";

    // ------------------------------------------------------------------------
    // CONFIG TAGS
    // ------------------------------------------------------------------------
    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String DESCRIPTION_TAG = "Description";

    // ------------------------------------------------------------------------
    // INSTANCE VARIABLES
    // ------------------------------------------------------------------------
    private String name_;
    private String description_;
    /**
     * A set, so a type listed twice is stored once and the array order is not the config order.
     */
    private final Set<String> notificationTypes_ = new HashSet<String>();

    /**
     * Obtain the description
     * 
     * @return the description of this notification.
     */
    public String getDescription() {
        return description_;
    }

    /**
     * Gets the notification info for this instance.
     * 
     * @return a new <code>MBeanNotificationInfo</code> object, using the supplied data from this
     *         config object.
     */
    public MBeanNotificationInfo getMBeanNotificationInfo() {
        // Builds a new info object on each call from the current state; the name and description
        // stay null if never configured.
        return new MBeanNotificationInfo(getNotificationTypes(), getName(), getDescription());

    }

    /**
     * Obtain the Notification name.
     * 
     * @return the notification name.
     */
    public String getName() {
        return name_;
    }

    /**
     * Gets the list of notification types, if any.
     * 
     * @return the array of notification type strings.
     */
    public String[] getNotificationTypes() {
        // A fresh array each time; it is empty, not null, when no Type tag was seen.
        return notificationTypes_.toArray(new String[0]);
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        // Each Type tag adds one type, while a repeated Name or Description tag replaces the
        // earlier value.
        try {
            if (argKey.equalsIgnoreCase(NAME_TAG)) {
                setName(argValue.toString());
            } else if (argKey.equalsIgnoreCase(TYPE_TAG)) {
                addNotificationType(argValue.toString());
            } else if (argKey.equalsIgnoreCase(DESCRIPTION_TAG)) {
                setDescription(argValue.toString());
            } else {
                // Unknown keys go into the same warning path as failed conversions.
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    private void addNotificationType(String argNotificationType) {
        notificationTypes_.add(argNotificationType);
    }

    private void setDescription(String argDescription) {
        description_ = argDescription;
    }

    private void setName(String argName) {
        name_ = argName;
    }
}
