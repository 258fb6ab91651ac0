/*
 * Keeps a single lazily created MBeanServer behind static methods, so callers can register, find,
 * invoke and unregister MBeans and attach listeners without holding the server. Every method
 * reaches the server through getServerInstance, which creates the server on first use. Plain names
 * become ObjectNames in the domain "General" with one "POS" key. Lookups by plain name scan all
 * registered names for that key.
 */
package dtv.jmx;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JmxAgent {
    private static MBeanServer serverInstance_ = null;

    public static void addListener(ObjectName argObjectName, NotificationListener argTarget)
        throws InstanceNotFoundException {
        // Null filter and handback mean the listener gets every notification the MBean emits, with
        // no handback object.
        getServerInstance().addNotificationListener(argObjectName, argTarget, null, null);
    }

    public static ObjectInstance getObjectInstance(ObjectName argObjectName)
        throws InstanceNotFoundException {
        return getServerInstance().getObjectInstance(argObjectName);
    }

    public static ObjectInstance getObjectInstance(String argMBeanName)
        throws InstanceNotFoundException {
        ObjectName[] objectNames = getRunningMBeanObjectNames();
        for (ObjectName objectName : objectNames) {
            // names registered outside this agent may have no "POS" key
            String posName = objectName.getKeyProperty("POS");
            // Case is ignored, so "printer" finds General:POS=Printer. If several names share the
            // value, whichever the query set yields first wins.
            if (posName != null && posName.equalsIgnoreCase(argMBeanName)) {
                return getObjectInstance(objectName);
            }
        }

        throw new InstanceNotFoundException();
    }

    public static ObjectName getObjectName(String argRequestedName)
        throws MalformedObjectNameException {
        // Only a string holding both ':' and '=' is parsed as a full ObjectName, e.g.
        // "General:POS=Printer". Anything else, such as "Printer", becomes the POS value, giving
        // General:POS=Printer.
        int colonIndex = argRequestedName.indexOf(':');
        int equalsIndex = argRequestedName.indexOf('=');
        if (colonIndex > -1 && equalsIndex > -1) {
            return new ObjectName(argRequestedName);
        } else {
            return new ObjectName("General", "POS", argRequestedName);
        }
    }

    public static String[] getRunningMBeanNames() {
        ObjectName[] objectNames = getRunningMBeanObjectNames();
        String[] names = new String[objectNames.length];
        for (int i = 0; i < objectNames.length; i++) {
            // Shows the plain name for MBeans named through getObjectName. Names without a POS
            // key, such as the server's own delegate MBean, fall back to their canonical form.
            names[i] = objectNames[i].getKeyProperty("POS");
            if (names[i] == null) {
                names[i] = objectNames[i].getCanonicalName();
            }
        }

        return names;
    }

    public static ObjectName[] getRunningMBeanObjectNames() {
        // A null pattern and a null query match every registered MBean.
        return getServerInstance().queryNames(null, null).toArray(new ObjectName[0]);
    }

    /**
     * Synchronized so concurrent first calls create only one server.
     */
    public synchronized static MBeanServer getServerInstance() {
        if (serverInstance_ == null) {
            serverInstance_ = MBeanServerFactory.createMBeanServer();
        }

        return serverInstance_;
    }

    public static Object invoke(ObjectName argTargetObjectName, String argMethod,
            Object[] argParameters, String[] argParameterClassNames)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        return getServerInstance().invoke(argTargetObjectName, argMethod, argParameters,
                        argParameterClassNames);
    }

    public static Object invoke(String argTarget, String argMethod, Object[] argParameters,
            String[] argParameterClassNames)
        throws InstanceNotFoundException, MBeanException, ReflectionException,
            MalformedObjectNameException {
        return invoke(getObjectName(argTarget), argMethod, argParameters, argParameterClassNames);
    }

    public static ObjectInstance registerMBean(Object argTarget, ObjectName argName)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
            NotCompliantMBeanException {
        return getServerInstance().registerMBean(argTarget, argName);
    }

    public static void unregisterMBean(ObjectName argName)
        throws InstanceNotFoundException, MBeanRegistrationException {
        getServerInstance().unregisterMBean(argName);
    }
}
