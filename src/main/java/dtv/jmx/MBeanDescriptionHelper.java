/*
 * Supplies the descriptions and parameter names the mx4j description adapter asks for, reading
 * them from the MBeanInfo configured for one reference class. Each public getter finds the
 * matching attribute, constructor, operation or whole-MBean info through the injected
 * MBeanInfoHelper. When nothing matches, the getter returns an empty string. The MBeanInfo is
 * fetched again on every call, so the injected helper must be set before any getter runs; the
 * constructor only records the class.
 */
package dtv.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

import mx4j.MBeanDescriptionAdapter;

public abstract class MBeanDescriptionHelper extends MBeanDescriptionAdapter {

    @Inject
    private MBeanInfoHelper _infoHelper;
    /**
     * The fully qualified name of this class is the key for the configured MBeanInfo.
     */
    private Class<?> refClass_ = null;

    public MBeanDescriptionHelper(Class<?> argRefClass) {
        refClass_ = argRefClass;
    }

    @Override
    public String getAttributeDescription(String argAttributeName) {
        MBeanAttributeInfo info = getAttributeInfo(argAttributeName);
        return info == null ? "" : info.getDescription();
    }

    @Override
    public String getConstructorDescription(Constructor argConstructor) {
        MBeanConstructorInfo info = getConstructorInfo(argConstructor);
        return info == null ? "" : info.getDescription();
    }

    @Override
    public String getConstructorParameterDescription(Constructor argConstructor, int argIndex) {
        MBeanConstructorInfo info = getConstructorInfo(argConstructor);
        // argIndex indexes the configured signature directly. An index at or past the configured
        // parameter count throws ArrayIndexOutOfBoundsException instead of returning an empty
        // string.
        return info == null ? "" : info.getSignature()[argIndex].getDescription();
    }

    @Override
    public String getConstructorParameterName(Constructor argConstructor, int argIndex) {
        MBeanConstructorInfo info = getConstructorInfo(argConstructor);
        return info == null ? "" : info.getSignature()[argIndex].getName();
    }

    @Override
    public String getMBeanDescription() {
        MBeanInfo info = getMBeanInfo();
        return info == null ? "" : info.getDescription();
    }

    @Override
    public String getOperationDescription(Method argMethod) {
        MBeanOperationInfo info = getOperationInfo(argMethod);
        return info == null ? "" : info.getDescription();
    }

    @Override
    public String getOperationParameterDescription(Method argMethod, int argIndex) {
        MBeanOperationInfo info = getOperationInfo(argMethod);
        return info == null ? "" : info.getSignature()[argIndex].getDescription();
    }

    @Override
    public String getOperationParameterName(Method argMethod, int argIndex) {
        MBeanOperationInfo info = getOperationInfo(argMethod);
        return info == null ? "" : info.getSignature()[argIndex].getName();
    }

    /**
     * Returns null when no MBeanInfo is configured for refClass_ or it has no such attribute.
     */
    private MBeanAttributeInfo getAttributeInfo(String argAttributeName) {
        if (getMBeanInfo() == null) {
            return null;
        }
        MBeanAttributeInfo[] infoAttributes = getMBeanInfo().getAttributes();
        for (MBeanAttributeInfo infoAttribute : infoAttributes) {
            // Names compare without case, so "enabled" matches a configured "Enabled". The first
            // match wins. MBeanDefConfig builds this array in reverse of configuration order, so
            // with repeated names the last configured entry is found.
            if (infoAttribute.getName().equalsIgnoreCase(argAttributeName)) {
                return infoAttribute;
            }
        }

        return null;
    }

    private MBeanConstructorInfo getConstructorInfo(Constructor<?> argConstructor) {
        if (getMBeanInfo() == null) {
            return null;
        }
        MBeanConstructorInfo[] infoCtors = getMBeanInfo().getConstructors();
        for (int i = 0; i < infoCtors.length; i++) {
            // A constructor matches on parameter count, then on each parameter type compared
            // without case against Class.getName. That means "int", "java.lang.String", or
            // "[Ljava.lang.String;" for a String array. The configured constructor name is never
            // compared.
            if (infoCtors[i].getSignature().length == argConstructor.getParameterTypes().length) {
                boolean match = true;
                for (int j = 0; j < infoCtors[i].getSignature().length; j++) {
                    if (!infoCtors[i].getSignature()[j].getType()
                        .equalsIgnoreCase(argConstructor.getParameterTypes()[j].getName())) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return infoCtors[i];
                }
            }
        }

        return null;
    }

    private MBeanInfo getMBeanInfo() {
        // Looked up by the reference class's fully qualified name on each call. Returns null when
        // no definition names that class.
        return _infoHelper.getMBeanInfo(refClass_);
    }

    private MBeanOperationInfo getOperationInfo(Method argMethod) {
        if (getMBeanInfo() == null) {
            return null;
        }
        MBeanOperationInfo[] infoOperations = getMBeanInfo().getOperations();
        for (int i = 0; i < infoOperations.length; i++) {
            // Name, return type and parameter count must all agree before parameter types are
            // compared, so overloads differing only in parameter types are told apart. Every
            // comparison ignores case and uses Class.getName forms such as "void" or
            // "java.lang.String".
            if (infoOperations[i].getName().equalsIgnoreCase(argMethod.getName()) &&
                infoOperations[i].getReturnType()
                    .equalsIgnoreCase(argMethod.getReturnType().getName()) &&
                infoOperations[i].getSignature().length == argMethod.getParameterTypes().length) {
                boolean match = true;
                for (int j = 0; j < infoOperations[i].getSignature().length; j++) {
                    if (!infoOperations[i].getSignature()[j].getType()
                        .equalsIgnoreCase(argMethod.getParameterTypes()[j].getName())) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return infoOperations[i];
                }
            }
        }

        return null;
    }
}
