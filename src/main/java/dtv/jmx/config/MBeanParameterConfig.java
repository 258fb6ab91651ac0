/*
 * Holds one configured parameter, with a name, type and description set key by key through
 * setConfigObject, and converts it to an MBeanParameterInfo. Unknown keys, and values that throw
 * while being read, go to warnUnsupported and leave the fields as they were.
 */
package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import javax.management.MBeanParameterInfo;

public class MBeanParameterConfig extends AbstractParentConfig {

    private static final long serialVersionUID = 1L;

    public static final String MAIN_TAG = "Parameter";
    public static final String DTYPE = MAIN_TAG;

    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String DESCRIPTION_TAG = "Description";

    private String name_;
    /**
     * MBeanDescriptionHelper compares this without case against Class.getName of the Java
     * parameter type. It should therefore read like "int" or "java.lang.String".
     */
    private String type_;
    private String description_;

    public String getDescription() {
        return description_;
    }

    public MBeanParameterInfo getMBeanParameterInfo() {
        // A new object on each call, reflecting the fields at that moment.
        return new MBeanParameterInfo(getName(), getType(), getDescription());
    }

    public String getName() {
        return name_;
    }

    public String getType() {
        return type_;
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        try {
            if (argKey.equalsIgnoreCase(NAME_TAG)) {
                setName(argValue.toString());
            } else if (argKey.equalsIgnoreCase(TYPE_TAG)) {
                setType(argValue.toString());
            } else if (argKey.equalsIgnoreCase(DESCRIPTION_TAG)) {
                setDescription(argValue.toString());
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    private void setDescription(String argDescription) {
        description_ = argDescription;
    }

    private void setName(String argName) {
        name_ = argName;
    }

    private void setType(String argType) {
        type_ = argType;
    }
}
