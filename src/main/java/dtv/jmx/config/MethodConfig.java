package dtv.jmx.config;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * This config object provides the configuration details necessary to create and maintain an
 * <code>MBeanOperationInfo</code> object.
 */
public class MethodConfig
    extends AbstractParentConfig {
    private static final long serialVersionUID = 1L;

    /** Main tag for this config */
    public static final String MAIN_TAG = "Method";

    /** Type name used by converter */
    public static final String DTYPE = "Method";

    // ------------------------------------------------------------------------
    // CONFIG TAGS
    // ------------------------------------------------------------------------
    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String DESCRIPTION_TAG = "Description";
    private static final String IMPACT_TAG = "Impact";

    // ------------------------------------------------------------------------
    // INSTANCE VARIABLES
    // ------------------------------------------------------------------------
    private String name_;
    private String type_;
    private String description_;
    private int impact_;
    private final List<MBeanParameterConfig> parameters_ = new ArrayList<MBeanParameterConfig>();

    /**
     * Obtain the description
     * 
     * @return the description of this method.
     */
    public String getDescription() {
        return description_;
    }

    /**
     * Provides the numeric value of the impact for this method.
     * 
     * @return one of these values:
     *         <p>
     *         <code>MBeanOperationInfo.INFO</code> <br>
     *         <code>MBeanOperationInfo.ACTION</code><br>
     *         <code>MBeanOperationInfo.ACTION_INFO</code><br>
     *         <code>MBeanOperationInfo.UNKNOWN</code>
     */
    public int getImpact() {
        return impact_;
    }

    /**
     * Gets a new <code>MBeanOperationInfo</code> instance that is constructed from the information
     * in this config object.
     * 
     * @return the newly constructed method information
     */
    public MBeanOperationInfo getMBeanOperationInfo() {
        // The impact stays 0 until an Impact tag is seen, and name, type and description stay null
        // until set, so all of them go into the info as they stand.
        return new MBeanOperationInfo(getName(), // name
            getDescription(), // description
            getMBeanParameterInfos(), // signature
            getType(), // type
            getImpact());
    }

    /**
     * Obtain the method name.
     * 
     * @return the name of this method.
     */
    public String getName() {
        return name_;
    }

    /**
     * Gets the list of parameters.
     * 
     * @return All parameters to the method. If there are no parameters, an empty array is returned.
     */
    public MBeanParameterConfig[] getParameters() {
        // Returns a fresh array each call, so changing it does not change the stored parameters;
        // with no parameters it is empty, not null.
        return parameters_.toArray(new MBeanParameterConfig[0]);
    }

    /**
     * Obtains the type to be assigned to the MBean operation corresponding to this method.
     * 
     * @return the type of this method
     */
    public String getType() {
        return type_;
    }

    @Override
    public void setConfigObject(String argKey, IConfigObject argValue) {
        // Tags match case-insensitively. Any failure in a setter, or an unknown key, ends in
        // warnUnsupported instead of escaping the config loader.
        try {
            if (argKey.equalsIgnoreCase(NAME_TAG)) {
                setName(argValue.toString());
            } else if (argKey.equalsIgnoreCase(TYPE_TAG)) {
                setType(argValue.toString());
            } else if (argKey.equalsIgnoreCase(DESCRIPTION_TAG)) {
                setDescription(argValue.toString());
            } else if (argKey.equalsIgnoreCase(IMPACT_TAG)) {
                setImpact(argValue.toString());
            } else if (argKey.equalsIgnoreCase(MBeanParameterConfig.DTYPE)
                && (argValue instanceof MBeanParameterConfig)) {
                addParameter((MBeanParameterConfig) argValue);
            } else {
                // The throw only routes unknown keys into the same warning path as failed setters.
                throw new Exception();
            }
        } catch (Exception e) {
            warnUnsupported(argKey, argValue);
        }
    }

    /**
     * Add a parameter to this method.
     * 
     * @param argParameter the parameter to add
     */
    private void addParameter(MBeanParameterConfig argParameter) {
        // Parameters keep the order they were configured in, which becomes the operation signature
        // order; duplicates are kept.
        parameters_.add(argParameter);
    }

    /**
     * Generates an array containing information about each parameter.
     * 
     * @return an array of parameter info objects
     */
    private MBeanParameterInfo[] getMBeanParameterInfos() {
        // Each call builds new info objects from the current parameters, so parameters added later
        // show up in later calls.
        MBeanParameterConfig[] params = getParameters();
        List<MBeanParameterInfo> paramInfos = new ArrayList<MBeanParameterInfo>();
        for (MBeanParameterConfig param : params) {
            paramInfos.add(param.getMBeanParameterInfo());
        }
        return paramInfos.toArray(new MBeanParameterInfo[0]);
    }

    /**
     * Sets the description for this method.
     * 
     * @param argDescription the new method description
     */
    private void setDescription(String argDescription) {
        description_ = argDescription;
    }

    /**
     * Set the impact for this method.
     * 
     * @param argImpact the new impact. Must be one of: <br>
     *        (case-insensitive)
     *        <p>
     *        "INFO" <br>
     *        "ACTION" <br>
     *        "ACTION_INFO" <br>
     *        "UNKNOWN"
     */
    private void setImpact(String argImpact) {
        // Any text other than the three named values, including a misspelling, quietly becomes
        // UNKNOWN instead of raising an error.
        if (argImpact.equalsIgnoreCase("INFO")) {
            impact_ = MBeanOperationInfo.INFO;
        } else if (argImpact.equalsIgnoreCase("ACTION")) {
            impact_ = MBeanOperationInfo.ACTION;
        } else if (argImpact.equalsIgnoreCase("ACTION_INFO")) {
            impact_ = MBeanOperationInfo.ACTION_INFO;
        } else {
            // A null argument never reaches here; it fails in the caller's toString and is
            // reported as unsupported.
            impact_ = MBeanOperationInfo.UNKNOWN;
        }
    }

    /**
     * Sets the method name.
     * 
     * @param argName the new method name
     */
    private void setName(String argName) {
        name_ = argName;
    }

    /**
     * Sets the type of this method.
     * 
     * @param argType the new method type
     */
    private void setType(String argType) {
        type_ = argType;
    }
}
