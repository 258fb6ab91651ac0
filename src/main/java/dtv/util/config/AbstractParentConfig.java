package dtv.util.config;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A configuration object that is handed each of its child elements in turn.
 */
public abstract class AbstractParentConfig implements IConfigObject, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger_ = Logger.getLogger(AbstractParentConfig.class);

    /**
     * Takes one child element.
     *
     * @param argKey the tag of the child element
     * @param argValue the object read from the child element
     */
    public abstract void setConfigObject(String argKey, IConfigObject argValue);

    /**
     * Warns that a child element is not supported here; it is otherwise ignored.
     *
     * @param argKey the tag of the child element
     * @param argValue the object read from the child element
     */
    protected void warnUnsupported(String argKey, IConfigObject argValue) {
        // This only logs. The child is dropped and reading goes on. The key and the child's string
        // form name the element in the log.
        logger_.warn("Unsupported config [" + argKey + "=" + argValue + "] in "
            + getClass().getName());
    }
}
