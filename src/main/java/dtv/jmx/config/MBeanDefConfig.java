/*
 * Collects one MBean definition from configuration: the class it describes, a description, and
 * lists of attribute, method, constructor and notification entries added through setConfigObject.
 * getMBeanInfo assembles these into a new MBeanInfo on each call, reversing each list on the way.
 * The class name is both the MBeanInfo's class name and the key under which MBeanInfoSetConfig and
 * MBeanInfoHelper later find this definition.
 */
package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class MBeanDefConfig extends AbstractParentConfig {

    private static final long serialVersionUID = 1L;

    private static final String NAME_TAG = "name";
    private static final String CLASS_NAME_TAG = "ClassName";
    private static final String DESCRIPTION_TAG = "Description";

    public static final String MAIN_TAG = "MBean";
    public static final String DTYPE = MAIN_TAG;

    private String className_;
    private String description_;
    /**
     * Kept in arrival order. The info builders below read these lists back to front.
     */
    private final List<AttributeConfig> attributes_ = new ArrayList<>();
    private final List<MethodConfig> methods_ = new ArrayList<>();
    private final List<ConstructorConfig> constructors_ = new ArrayList<>();
    private final List<NotificationConfig> notifications_ = new ArrayList<>();

    public AttributeConfig[] getAttributes() {
        return attributes_.toArray(new AttributeConfig[0]);
    }

    public String getClassName() {
        return className_;
    }

    public ConstructorConfig[] getConstructors() {
        return constructors_.toArray(new ConstructorConfig[0]);
    }

    public String getDescription() {
        return description_;
    }

    public MBeanInfo getMBeanInfo() {
        // Nothing is cached here: each call builds new info objects from the child configs.
        // MBeanInfoHelper calls this once per definition and keeps the result.
        return new MBeanInfo(getClassName(),
            getDescription(),
            getMBeanAttributeInfos(),
            getMBeanConstructorInfos(),
            getMBeanOperationInfos(),
            getMBeanNotificationInfos());
    }

    public MethodConfig[] getMethods() {
        return methods_.toArray(new MethodConfig[0]);
    }

    public NotificationConfig[] getNotifications() {
        return notifications_.toArray(new NotificationConfig[0]);
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        try {
            // Both the ClassName key and the lowercase name key set the same field, so whichever
            // arrives last wins.
            if (argKey.equalsIgnoreCase(CLASS_NAME_TAG) || argKey.equalsIgnoreCase(NAME_TAG)) {
                setClassName(argValue.toString());
            } else if (argKey.equalsIgnoreCase(DESCRIPTION_TAG)) {
                setDescription(argValue.toString());
            } else if (argKey.equalsIgnoreCase(AttributeConfig.DTYPE) &&
                argValue instanceof AttributeConfig) {
                addAttribute((AttributeConfig) argValue);
            } else if (argKey.equalsIgnoreCase(MethodConfig.DTYPE) &&
                argValue instanceof MethodConfig) {
                addMethod((MethodConfig) argValue);
            } else if (argKey.equalsIgnoreCase(ConstructorConfig.DTYPE) &&
                argValue instanceof ConstructorConfig) {
                addConstructor((ConstructorConfig) argValue);
            } else if (argKey.equalsIgnoreCase(NotificationConfig.DTYPE) &&
                argValue instanceof NotificationConfig) {
                addNotification((NotificationConfig) argValue);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    private void addAttribute(AttributeConfig argAttribute) {
        attributes_.add(argAttribute);
    }

    private void addConstructor(ConstructorConfig argConstructor) {
        constructors_.add(argConstructor);
    }

    private void addMethod(MethodConfig argMethod) {
        methods_.add(argMethod);
    }

    private void addNotification(NotificationConfig argNotification) {
        notifications_.add(argNotification);
    }

    private MBeanAttributeInfo[] getMBeanAttributeInfos() {
        AttributeConfig[] atts = getAttributes();
        List<MBeanAttributeInfo> attInfos = new ArrayList<>();
        // Walks back to front, so configured attributes A, B, C come out as C, B, A.
        // MBeanDescriptionHelper stops at the first name match, so the last configured entry wins
        // when names repeat.
        for (int i = atts.length - 1; i >= 0; i--) {
            attInfos.add(atts[i].getMBeanAttributeInfo());
        }

        return attInfos.toArray(new MBeanAttributeInfo[0]);
    }

    private MBeanConstructorInfo[] getMBeanConstructorInfos() {
        ConstructorConfig[] cons = getConstructors();
        List<MBeanConstructorInfo> conInfos = new ArrayList<>();
        // Reversed like the attributes. Among constructors with the same parameter types, the last
        // configured one is found first.
        for (int i = cons.length - 1; i >= 0; i--) {
            conInfos.add(cons[i].getMBeanConstructorInfo());
        }

        return conInfos.toArray(new MBeanConstructorInfo[0]);
    }

    private MBeanNotificationInfo[] getMBeanNotificationInfos() {
        NotificationConfig[] nots = getNotifications();
        List<MBeanNotificationInfo> notInfos = new ArrayList<>();
        for (int i = nots.length - 1; i >= 0; i--) {
            notInfos.add(nots[i].getMBeanNotificationInfo());
        }

        return notInfos.toArray(new MBeanNotificationInfo[0]);
    }

    private MBeanOperationInfo[] getMBeanOperationInfos() {
        MethodConfig[] operations = getMethods();
        List<MBeanOperationInfo> methodInfos = new ArrayList<>();
        // Also reversed. A later operation with the same name, return type and parameter types
        // shadows an earlier one in description lookups.
        for (int i = operations.length - 1; i >= 0; i--) {
            methodInfos.add(operations[i].getMBeanOperationInfo());
        }

        return methodInfos.toArray(new MBeanOperationInfo[0]);
    }

    private void setClassName(String argClassName) {
        className_ = argClassName;
    }

    private void setDescription(String argDescription) {
        description_ = argDescription;
    }
}
