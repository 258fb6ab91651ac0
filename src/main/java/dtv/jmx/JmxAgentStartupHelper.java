/*
 * Registers every injected MBean with the shared JMX server under the name built from its own
 * name, then starts it.
 */
package dtv.jmx;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JmxAgentStartupHelper implements Runnable {

    private static final Logger logger_ = Logger.getLogger(JmxAgentStartupHelper.class);

    @Inject
    private List<IDtvMBean> _mBeans;

    @Override
    public void run() {
        // Sorts the injected list in place by the beans' natural ordering, which fixes the order
        // of registration and start.
        Collections.sort(_mBeans);
        for (IDtvMBean mBean : _mBeans) {
            try {
                ObjectName targetName = JmxAgent.getObjectName(mBean.getName());
                JmxAgent.registerMBean(mBean, targetName);
                mBean.startMBean();
            } catch (Exception ex) {
                logger_.error("Could not start MBean [" + mBean.getName() + "]", ex);
            }
        }
    }
}
