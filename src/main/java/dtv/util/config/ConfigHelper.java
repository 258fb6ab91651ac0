package dtv.util.config;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a configuration file, "&lt;config file name&gt;.xml" on the class path, into objects. Each
 * element becomes the object that {@link #getConfigObject(String, String, String)} makes for its
 * dtype, which is its tag name unless the element names another in a "dtype" attribute; an element
 * with only text, that no object is made for, becomes a value whose string form is its text. Each
 * child is handed to its parent's {@link AbstractParentConfig#setConfigObject(String, IConfigObject)}
 * under its tag name.
 *
 * @param <T> the type of the root object
 */
public abstract class ConfigHelper<T extends IConfigObject> {

    private static final Logger logger_ = Logger.getLogger(ConfigHelper.class);

    private T rootConfig_;

    /**
     * Reads the configuration file.
     *
     * @throws IllegalStateException if the file is missing or cannot be read
     */
    @SuppressWarnings("unchecked")
    public void initialize() {
        String fileName = getConfigFileName() + ".xml";
        // The thread's context class loader decides which class path is searched for the file.
        URL url = Thread.currentThread().getContextClassLoader().getResource(fileName);
        if (url == null) {
            throw new IllegalStateException("config file [" + fileName + "] not on the class path");
        }
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement();
            // The cast is unchecked, so a root object of another type is stored as it is and fails
            // only where T is used.
            rootConfig_ = (T) read(root, url.toString());
        } catch (Exception ex) {
            throw new IllegalStateException("could not read config file [" + url + "]", ex);
        }
    }

    /**
     * Gets the object read from the root element.
     *
     * @return the root object
     */
    public T getRootConfig() {
        return rootConfig_;
    }

    /**
     * Gets the name of the configuration file, without its ".xml" extension.
     *
     * @return the file name
     */
    protected abstract String getConfigFileName();

    /**
     * Makes the object for an element. This one makes none; subclasses make the objects of their
     * dtypes.
     *
     * @param argTagName the tag name of the element
     * @param argDtype the dtype of the element
     * @param argSourceDescription where the element stands, for messages
     * @return the object, or null for none
     */
    protected IConfigObject getConfigObject(String argTagName, String argDtype,
        String argSourceDescription) {
        return null;
    }

    private IConfigObject read(Element argElement, String argSource) {
        String tag = argElement.getTagName();
        String dtype = argElement.hasAttribute("dtype") ? argElement.getAttribute("dtype") : tag;
        // The source is the URL followed by the tag path, such as "<url>/root/child", and is used
        // only in messages.
        String source = argSource + "/" + tag;
        IConfigObject config = getConfigObject(tag, dtype, source);
        // An element with no child elements that no object is made for becomes its trimmed text.
        // Whitespace-only text gives "".
        if ((config == null) && (argElement.getElementsByTagName("*").getLength() == 0)) {
            return new ValueConfig(argElement.getTextContent().trim());
        } else if (config == null) {
            logger_.warn("No config object for dtype [" + dtype + "] at " + source);
        } else if (config instanceof AbstractParentConfig) {
            // Children are handed over in document order. Text, comments and other non-element
            // nodes are skipped, and a repeated tag is handed over once per element.
            for (Node child = argElement.getFirstChild(); child != null;
                child = child.getNextSibling()) {
                IConfigObject childConfig =
                    (child instanceof Element) ? read((Element) child, source) : null;
                if (childConfig != null) {
                    ((AbstractParentConfig) config).setConfigObject(child.getNodeName(), childConfig);
                }
            }
        }
        // Children of an object that is not an AbstractParentConfig are not read.
        return config;
    }

    /**
     * The object of an element with only text.
     */
    private static final class ValueConfig implements IConfigObject {
        private final String value_;

        private ValueConfig(String argValue) {
            value_ = argValue;
        }

        @Override
        public String toString() {
            return value_;
        }
    }
}
