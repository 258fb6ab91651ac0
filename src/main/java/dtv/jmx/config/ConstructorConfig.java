/*
 * Holds one configured MBean constructor: its name, its description and an ordered parameter list,
 * all gathered through setConfigObject. It builds an MBeanConstructorInfo from them. Parameters
 * keep the order they were added in, and MBeanDescriptionHelper compares that order position by
 * position against the Java constructor's parameter types.
 */
package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanConstructorInfo;
import javax.management.MBeanParameterInfo;

public class ConstructorConfig extends AbstractParentConfig {

    private static final long serialVersionUID = 1L;

    public static final String MAIN_TAG = "Constructor";
    public static final String DTYPE = MAIN_TAG;

    private static final String NAME_TAG = "Name";
    private static final String DESCRIPTION_TAG = "Description";

    private String name_;
    private String description_;
    /**
     * Order matters: entry i describes the constructor's i-th argument.
     */
    private final List<MBeanParameterConfig> parameters_ = new ArrayList<>();

    public String getDescription() {
        return description_;
    }

    public MBeanConstructorInfo getMBeanConstructorInfo() {
        return new MBeanConstructorInfo(getName(), getDescription(), getMBeanParameterInfos());
    }

    public String getName() {
        return name_;
    }

    public MBeanParameterConfig[] getParameters() {
        // Returns a new array on each call, so changing it leaves the stored list untouched.
        return parameters_.toArray(new MBeanParameterConfig[0]);
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        try {
            if (argKey.equalsIgnoreCase(NAME_TAG)) {
                setName(argValue.toString());
            } else if (argKey.equalsIgnoreCase(DESCRIPTION_TAG)) {
                setDescription(argValue.toString());
            } else if (argKey.equalsIgnoreCase(MBeanParameterConfig.DTYPE) &&
                argValue instanceof MBeanParameterConfig) {
                addParameter((MBeanParameterConfig) argValue);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    private void addParameter(MBeanParameterConfig argParameter) {
        parameters_.add(argParameter);
    }

    /**
     * Keeps list order. An empty list gives an empty signature, which MBeanDescriptionHelper
     * matches against a no-argument constructor.
     */
    private MBeanParameterInfo[] getMBeanParameterInfos() {
        MBeanParameterConfig[] params = getParameters();
        List<MBeanParameterInfo> paramInfos = new ArrayList<>();
        for (MBeanParameterConfig param : params) {
            paramInfos.add(param.getMBeanParameterInfo());
        }

        return paramInfos.toArray(new MBeanParameterInfo[0]);
    }

    private void setDescription(String argDescription) {
        description_ = argDescription;
    }

    private void setName(String argName) {
        name_ = argName;
    }
}
