/*
 * Loads MBean descriptions from the configuration named "MBeanInfoConfig" and serves them as
 * MBeanInfo objects keyed by fully qualified class name. getConfigObject supplies the config
 * object for each dtype the base helper asks about, covering the set, definition, attribute,
 * method, constructor, parameter and notification types. getInfoMap turns the root set's
 * definitions into MBeanInfo objects on the first lookup and keeps them for later calls.
 */
package dtv.jmx;

import dtv.jmx.config.AttributeConfig;
import dtv.jmx.config.ConstructorConfig;
import dtv.jmx.config.MBeanDefConfig;
import dtv.jmx.config.MBeanInfoSetConfig;
import dtv.jmx.config.MBeanParameterConfig;
import dtv.jmx.config.MethodConfig;
import dtv.jmx.config.NotificationConfig;
import dtv.util.config.ConfigHelper;
import dtv.util.config.IConfigObject;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanInfo;

public class MBeanInfoHelper extends ConfigHelper<MBeanInfoSetConfig> {

    private Map<String, MBeanInfo> infoMap_;

    private MBeanInfoHelper() {
        initialize();
    }

    public MBeanInfo getMBeanInfo(Class<?> argClass) {
        return getMBeanInfo(argClass.getName());
    }

    public MBeanInfo getMBeanInfo(Object argObject) {
        return getMBeanInfo(argObject.getClass().getName());
    }

    public MBeanInfo getMBeanInfo(String argClassName) {
        // Needs an exact, case-sensitive match of the class name. Returns null for a class with no
        // definition.
        return getInfoMap().get(argClassName);
    }

    @Override
    protected String getConfigFileName() {
        return "MBeanInfoConfig";
    }

    @Override
    protected IConfigObject getConfigObject(String argTagName, String argDtype,
        String argSourceDescription) {
        // Maps each dtype to its config class; unknown dtypes fall through to the base helper.
        if (MBeanInfoSetConfig.DTYPE.equals(argDtype)) {
            return new MBeanInfoSetConfig();
        } else if (MBeanDefConfig.DTYPE.equals(argDtype)) {
            return new MBeanDefConfig();
        } else if (AttributeConfig.DTYPE.equals(argDtype)) {
            return new AttributeConfig();
        } else if (MethodConfig.DTYPE.equals(argDtype)) {
            return new MethodConfig();
        } else if (ConstructorConfig.DTYPE.equals(argDtype)) {
            return new ConstructorConfig();
        } else if (MBeanParameterConfig.DTYPE.equals(argDtype)) {
            return new MBeanParameterConfig();
        } else if (NotificationConfig.DTYPE.equals(argDtype)) {
            return new NotificationConfig();
        }

        return super.getConfigObject(argTagName, argDtype, argSourceDescription);
    }

    /**
     * Built on the first lookup and reused by this instance afterwards, so each definition's
     * MBeanInfo is assembled only once. Class names are already unique here because
     * MBeanInfoSetConfig collapses duplicates.
     */
    protected Map<String, MBeanInfo> getInfoMap() {
        if (infoMap_ == null) {
            infoMap_ = new HashMap<>();
            MBeanDefConfig[] configs = getRootConfig().getMBeanConfigs();
            for (MBeanDefConfig config : configs) {
                infoMap_.put(config.getClassName(), config.getMBeanInfo());
            }
        }

        return infoMap_;
    }
}
