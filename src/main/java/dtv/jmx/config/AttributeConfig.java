/*
 * Holds one configured MBean attribute, filled key by key through setConfigObject, and turns it
 * into an MBeanAttributeInfo on request. Keys match without case. An unknown key, or a value that
 * throws while being read or converted, is passed to warnUnsupported instead of propagating, and
 * no field changes.
 */
package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.ConfigUtils;
import dtv.util.config.IConfigObject;

import javax.management.MBeanAttributeInfo;

public class AttributeConfig extends AbstractParentConfig {

    private static final long serialVersionUID = 1L;

    public static final String MAIN_TAG = "Attribute";
    public static final String DTYPE = MAIN_TAG;

    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String DESCRIPTION_TAG = "Description";
    private static final String READABLE_TAG = "Readable";
    private static final String WRITABLE_TAG = "Writable";
    private static final String IS_TAG = "Is";

    private String name_;
    private String type_;
    private String description_;
    /**
     * The flags start false, so an attribute with no Readable entry is reported as not readable.
     */
    private boolean readable_;
    private boolean writable_;
    private boolean is_;

    public String getDescription() {
        return description_;
    }

    public MBeanAttributeInfo getMBeanAttributeInfo() {
        // Builds a new info object from the current fields on each call. MBeanAttributeInfo's
        // constructor throws IllegalArgumentException when is is true but readable is false, or
        // when the type is not boolean or java.lang.Boolean.
        return new MBeanAttributeInfo(getName(),
            getType(),
            getDescription(),
            isReadable(),
            isWritable(),
            isIs());
    }

    public String getName() {
        return name_;
    }

    public String getType() {
        return type_;
    }

    public boolean isIs() {
        return is_;
    }

    public boolean isReadable() {
        return readable_;
    }

    public boolean isWritable() {
        return writable_;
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
            } else if (argKey.equalsIgnoreCase(READABLE_TAG)) {
                setReadable(ConfigUtils.toBoolean(argValue));
            } else if (argKey.equalsIgnoreCase(WRITABLE_TAG)) {
                setWritable(ConfigUtils.toBoolean(argValue));
            } else if (argKey.equalsIgnoreCase(IS_TAG)) {
                setIs(ConfigUtils.toBoolean(argValue));
            } else {
                // This exception only routes unknown keys into the same warning path as failed
                // conversions.
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    private void setDescription(String argDescription) {
        description_ = argDescription;
    }

    private void setIs(boolean argIs) {
        is_ = argIs;
    }

    private void setName(String argName) {
        name_ = argName;
    }

    private void setReadable(boolean argReadable) {
        readable_ = argReadable;
    }

    private void setType(String argType) {
        type_ = argType;
    }

    private void setWritable(boolean argWritable) {
        writable_ = argWritable;
    }
}
