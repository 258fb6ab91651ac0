/*
 * Gathers the MBean definitions of one configuration set and hands them out with one definition
 * per class name.
 */
package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBeanInfoSetConfig extends AbstractParentConfig {

    private static final long serialVersionUID = 1L;

    public static final String MAIN_TAG = "MBeanInfoSet";
    public static final String DTYPE = MAIN_TAG;

    private List<MBeanDefConfig> childList_ = new ArrayList<>();
    /**
     * Null until the first getMBeanConfigs call, which builds it and drops childList_. All
     * setConfigObject calls must therefore come before that first call.
     */
    private MBeanDefConfig[] children_;

    public MBeanDefConfig[] getMBeanConfigs() {
        if (children_ == null) {
            Map<String, MBeanDefConfig> m = new HashMap<>();
            for (int i = 0; i < childList_.size(); i++) {
                MBeanDefConfig c = childList_.get(i);
                // A later definition for the same class name replaces an earlier one. The result
                // follows HashMap order, not configuration order.
                m.put(c.getClassName(), c);
            }

            children_ = m.values().toArray(new MBeanDefConfig[0]);
            childList_ = null;
        }

        return children_;
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        if (argValue instanceof MBeanDefConfig) {
            childList_.add((MBeanDefConfig) argValue);
        } else {
            warnUnsupported(argKey, argValue);
        }
    }
}
