package dtv.jmx.html;

import dtv.jmx.HtmlReportHelper;

import java.util.Arrays;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class HtmlHomePage
    extends HtmlPage {

    private static final Logger logger_ = Logger.getLogger(HtmlHomePage.class);

    // ----------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param argServer The server that will be used by this html request
     */
    // ----------------------------------------------------------------------
    HtmlHomePage(HttpsServer argServer) {
        super(argServer);
    }

    // ----------------------------------------------------------------------
    /**
     * Handles an html request. The full URI request is passed to this method. Its up to the method
     * to construct an appropriate page.
     * 
     * @param argRequest string containing an HTML request. For example: /viewObjects
     */
    // ----------------------------------------------------------------------
    public void buildPage(String argRequest) {

        HtmlReportHelper sb = getSb();

        if (logger_.isDebugEnabled()) {
            logger_.debug("Handle request = " + argRequest);
        }

        // Build the <head></head> part of the HTML page
        buildHead(sb, "Oracle Retail Xstore Point of Service Management Console");

        // start building a table to list objects
        startBody(sb);

        makeHeading(sb, "Oracle Retail Xstore Point of Service Management Console");

        sb.append("<HR>");

        // get all mbean objects registered on the same server as
        // this HTML adapter and make a list to print its name and id.
        Set<ObjectName> set = getHtmlServer().getMBeanServer().queryNames(null, null);

        if (set != null) {
            sb.append("<H4>List of registered MBeans by domain:</H4>");

            // Write the names into the web page
            String currentDomain = null;

            // this array will be sorted.
            int size = set.size();
            String[] names = new String[size];

            // get the array of objects this way, so that we can sort them.
            Object[] objects = set.toArray();

            // what is returned is not typed, so we use toString().
            for (int i = size - 1; i >= 0; i--) {
                names[i] = objects[i].toString();
            }

            // sort the array of names.
            Arrays.sort(names);

            for (int i = 0; i < size; i++) {

                // get the objectname.
                String objName = names[i];

                // find the first colon in the name.
                int separator = objName.indexOf(':');
                // A name with no colon gets an empty domain, and the whole name, minus its first
                // character, is used as the display name.
                if (separator < 0) {
                    separator = 0;
                }
                // get the domain string.
                String domain = objName.substring(0, separator);

                // and if it's not hidden,
                if (!getHtmlServer().getHiddenDomains().contains(domain)) {

                    // then show the object.

                    // get the part of the object name after the domain name.
                    String name = objName.substring(separator + 1);

                    // internalize any non-URL-friendly characters, the same
                    // way all URLs are made
                    name = translateNameToHtmlFormat(name);

                    // Opens the outer list on the first shown domain and closes the previous inner
                    // list at each change of domain.
                    if (!domain.equals(currentDomain) || (currentDomain == null)) {
                        if (currentDomain == null) {
                            sb.append("<UL type=circle>");
                        } else {
                            sb.append("</UL><P>");
                        }
                        currentDomain = domain;
                        sb.append("<LI>");
                        sb.append("<STRONG>" + currentDomain + "</STRONG>");
                        sb.append("<UL type=disc>");
                    }

                    // Get the URL name of the object
                    String urlName = toUrlName(objName);

                    // List the objects registered to the server on a per
                    // domain basis.
                    if (name.startsWith("POS=")) {
                        name = name.substring("POS=".length());
                    }

                    sb.append("<LI><A HREF=\"/ViewObjectRes" + urlName + "\">" + name + "</A>");

                    String description = getObjectDescription(objName);

                    // On failure an empty string comes back, so the description markup is still
                    // written, with no text in it.
                    if (description != null) {
                        sb.append(" &nbsp; <small>" + description + "</small>");
                    }
                }
            }

            // Closes both lists, which are open only once a domain was shown.
            if (currentDomain != null) {
                sb.append("</UL></UL>");
            }
        }

        stopBody(sb);
    }

    // ----------------------------------------------------------------------
    /**
     * This will return the MBean description of an object knowing its name.
     * <p>
     * This only works if getMBeanInfo(ObjectName) is implemented.
     * 
     * @param argName the object we wish a description for.
     * @return the description for the object, or an empty string if it cannot be retrieved.
     */
    // ----------------------------------------------------------------------
    private String getObjectDescription(String argName) {

        String description = null;

        try {
            // get the first ObjectName that matches the string given.
            ObjectName objectName = new ObjectName(argName);
            Set<ObjectName> set = getHtmlServer().getMBeanServer().queryNames(objectName, null);
            ObjectName[] objNameArray = set.toArray(new ObjectName[set.size()]);
            // If the query matches nothing, indexing the empty array throws and is handled by the
            // catch.
            ObjectName objName = objNameArray[0];

            // get the MBeanInfo for that Object and its getDescription().
            MBeanServer srv = getHtmlServer().getMBeanServer();
            MBeanInfo beanInfo = srv.getMBeanInfo(objName);
            description = beanInfo.getDescription();
        } catch (Exception ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            // Any failure, such as a malformed name or a bean that has gone away, is logged and
            // turned into an empty description.
            description = "";
        }

        return description;
    }
}
