/*
 * Renders an HTML management page for one JMX MBean and applies the attribute values submitted
 * from that page. buildPage strips any query, decodes the URL name and calls analyseObj, which
 * fills the shared fields manipulatedObjName_, manipulatedObj_ and attinfo_. startPage,
 * buildAttributes and buildOperations then write the header, the attribute form and the operation
 * forms, in that order, from those fields. The attribute form submits to /SetForm with inputs
 * named "attribute+type"; setObjectValue parses that query, converts each value, gathers indexed
 * entries into one array and calls setAttributes on the MBean server. Each failure builds an error
 * page through buildError with its own ResponseCode and stops the work.
 */
package dtv.jmx.html;

import dtv.jmx.HtmlReportHelper;
import dtv.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

import org.apache.log4j.Logger;

/**
 * This class extends the {@code HtmlPage} abstract class so that it builds a generic page for an MBean of the MBean
 * server.
 *
 */
public class HtmlMBeanPage extends HtmlPage {

    private static final Logger logger_ = Logger.getLogger(HtmlMBeanPage.class);
    /**
     * Attribute metadata of the current MBean, filled by analyseObj; buildAttributes reads it row
     * by row and inverseS swaps its entries in place.
     */
    private MBeanAttributeInfo[] attinfo_ = null;
    /**
     * ObjectName of the MBean being shown or updated; set by analyseObj and by setObjectValue,
     * then read by buildAttributes, buildOperationWithParam and the setAttributes call.
     */
    private ObjectName manipulatedObjName_ = null;
    /**
     * MBeanInfo fetched in analyseObj; startPage and buildOperations dereference it without a
     * check, so they may run only after analyseObj has returned true.
     */
    private MBeanInfo manipulatedObj_ = null;
    private final String meta_ = null;
    /**
     * Prefix that getStringValue puts on values it could not read; buildAttributes tests for it
     * with startsWith and shows that text instead of an input field.
     */
    private static final String UNAVAILABLE_TEXT = "<FONT color=red>UNAVAILABLE</FONT>";

    /**
     * Constructor of instances of this class.
     *
     * @param argHtmlServer
     *            {@code HttpsServer} linked with this page
     */
    public HtmlMBeanPage(HttpsServer argHtmlServer) {
        super(argHtmlServer);
    }

    /**
     * This method builds a page corresponding to the given MBean name.
     *
     * @param argRequest
     *            MBean name
     */
    @Override
    public void buildPage(String argRequest) {

        HtmlReportHelper sb = getSb();
        if(logger_.isDebugEnabled()) {
            logger_.debug("Handle request = " + argRequest);
        }

        String objectName = argRequest;

        // Only the part before '?' names the MBean; for example "a:b=c?x=1" leaves objectName as
        // "a:b=c".
        int i = argRequest.indexOf("?");
        if(i >= 0) {
            objectName = argRequest.substring(0, i);
        }

        // The decoded name stays in objectName for the JMX lookup, while name is an HTML-escaped
        // copy used only for headings and messages.
        objectName = fromUrlName(objectName);
        String name = translateNameToHtmlFormat(objectName);

        // Remove all the name parts before ':'
        //
        int sep = name.indexOf(':');

        // The display name keeps what follows the first ':'; for example "dom:POS=Register"
        // becomes "POS=Register" here and "Register" after the prefix test below.
        if(sep > -1) {
            name = name.substring(sep + 1);
        }

        // Try to remove POS=
        //
        if(name.startsWith("POS=")) {
            name = name.substring("POS=".length());
        }

        // Do not build the page when the analyse of the object fails.
        //
        if(analyseObj(objectName)) {

            // analyseObj must succeed first because startPage reads manipulatedObj_ and the
            // builders read attinfo_ and manipulatedObjName_; startPage as shown returns true on
            // every path.
            if(startPage(sb, objectName, name)) {

                // Builds the part about attributes of the MBean
                //
                buildAttributes(sb, objectName, name);

                // Builds the part about the operation of the MBean
                //
                buildOperations(sb, name);

                // Finish the page
                //
                endPage(sb);
            }
        }
    }

    /**
     * This method terminates a page corresponding to given MBean name.
     *
     * @param argSb
     *            Report helper string buffer
     */
    public void endPage(HtmlReportHelper argSb) {

        // Closes the body that startPage opened with startBody.
        stopBody(argSb);
    }

    /**
     * Returns the meta object.
     *
     * @return meta object
     */
    public String getMeta() {
        return meta_;
    }

    /**
     * This method sets the value of the given MBean name.
     *
     * @param argName
     *            MBean name in JMX form
     * @param argRequest
     *            MBean value
     * @return true if the value could be set
     */
    public boolean setObjectValue(String argName, String argRequest) {

        if(logger_.isDebugEnabled()) {
            logger_.debug("[name=" + argName + ", request=" + argRequest + "]");
        }

        // The name is decoded from URL form once, and both the HTML copy used in error messages
        // and the ObjectName lookup use the decoded text.
        argName = fromUrlName(argName);
        String nameHtmlFormatted = translateNameToHtmlFormat(argName);

        // Test string format...
        //
        if(!argRequest.startsWith("?")) {

            // Incorrect request form
            //
            buildError("Incorrect request form, must start with ?", ResponseCode.BAD_REQUEST);
            // The error page is already built by buildError, so returning false tells the caller
            // to stop without writing anything more.
            return false;
        }

        // Drops the leading '?' so the rest is a plain list of name=value pairs joined by '&'.
        argRequest = argRequest.substring(1);

        // Collects the values of an indexed attribute such as "Items%5B0%5D"; a single list exists
        // per request, so every indexed pair goes into the same array.
        List<Object> arraylist = null;
        AttributeList attrIn = new AttributeList();
        boolean isFinished = false;
        String name = null;
        String type = null;

        // Get the ObjectName
        //
        try {
            // The ObjectName is resolved before any parsing, so a malformed name fails with
            // MALFORMED_OBJECTNAME and nothing is converted or set.
            manipulatedObjName_ = getObjectNameByObjNameStr(argName);
        }
        catch(MalformedObjectNameException ex) {
            logger_.error("CAUGHT EXCEPTION", ex);

            buildError("The format of the string [" + nameHtmlFormatted + "] does not correspond to a valid ObjectName <P>"
                            + translateNameToHtmlFormat(ex.toString()) + "<P>", ResponseCode.MALFORMED_OBJECTNAME);
            return false;
        }

        // Each pass takes the text up to the next '&', and the pair with no '&' after it ends the
        // loop; for example "a%2Bint=5&b=x" gives "a%2Bint=5" and then "b=x".
        while(!isFinished) {
            int queryPartBreak = argRequest.indexOf('&');
            String queryPart;

            if(queryPartBreak < 0) {
                queryPart = argRequest;
                isFinished = true;
            }
            else {
                queryPart = argRequest.substring(0, queryPartBreak);
                argRequest = argRequest.substring(queryPartBreak + 1);
            }

            // Get the name and the value
            //
            queryPartBreak = queryPart.indexOf('=');

            // A pair without '=' aborts the whole request; nothing has been set at this point
            // because setAttributes runs only after the loop.
            if(queryPartBreak < 0) {
                isFinished = true;
                buildError("Syntax error in request [" + translateNameToHtmlFormat(queryPart) + "]", ResponseCode.BAD_REQUEST);
                return false;
            }

            name = queryPart.substring(0, queryPartBreak);
            String stringValue = queryPart.substring(queryPartBreak + 1);

            // Pairs with an empty name or empty value are skipped, so an empty text box leaves its
            // attribute out of the list to set.
            if(stringValue != null && name != null && stringValue.length() != 0 && name.length() != 0) {

                // Strips each leading three-character percent escape from the name; for example
                // "%20Count" becomes "Count".
                for(; name.startsWith("%"); name = name.substring(3));

                // Only the value is URL-decoded; the name keeps its escapes so the encoded plus
                // sign (%2B) and brackets (%5B, %5D) can be found below.
                stringValue = decodeUrl(stringValue);
                if(logger_.isDebugEnabled()) {
                    logger_.debug("Parsing property name [" + name + "]");
                }

                // Try to find a '+' sign in the name which indicates the split
                // between the attribute name and its type
                //
                int j = name.indexOf("%2B", 0);

                // The lower-case hex escape is tried when the upper-case one is absent, so both
                // spellings are accepted.
                if(j < 0) {
                    j = name.indexOf("%2b", 0);
                }

                // Inputs are named "attribute+type" by buildAttributes, so "Count%2Bint" splits
                // into name "Count" and type "int"; without the marker the type defaults to
                // "String".
                if(j >= 0) {

                    // Found, then there is an explicit type.
                    //
                    type = name.substring(j + 3);
                    name = name.substring(0, j);
                }
                else {

                    // Not found, then the type is not specified, we assume it is a String
                    //
                    type = "String";
                }

                String valueIndexString = "";

                // An index in escaped brackets, such as "Items%5B2%5D", gives valueIndexString "2"
                // and name "Items"; the test uses > 0, so a bracket at position zero is not
                // treated as an index.
                if(name.indexOf("%5B") > 0) {
                    valueIndexString = name.substring(name.indexOf("%5B") + 3, name.indexOf("%5D"));
                    name = name.substring(0, name.indexOf("%5B"));
                }
                else if(name.indexOf("%5b") > 0) {
                    valueIndexString = name.substring(name.indexOf("%5b") + 3, name.indexOf("%5d"));
                    name = name.substring(0, name.indexOf("%5b"));
                }

                if(logger_.isDebugEnabled()) {
                    logger_.debug("Get Name = [" + name + "] "
                                    + (valueIndexString.length() <= 0 ? " " : "[" + valueIndexString + "] ") + "Type = [" + type
                                    + "] Value = [" + stringValue + "]");
                }

                // stringToObject converts the decoded text into an object of the named type.
                Object objValue = stringToObject(type, stringValue);
                // A value that cannot be converted has built its error, and nothing is set.
                if(objValue == null) {
                    return false;
                }

                // Indexed values are held back and turned into one array attribute after the loop,
                // instead of one Attribute per pair.
                if(valueIndexString.length() > 0) {

                    if(arraylist == null) {
                        arraylist = new ArrayList<Object>();
                    }

                    int idx;

                    try {
                        // The index text must be a decimal integer; anything else ends the request
                        // with BAD_REQUEST.
                        idx = Integer.parseInt(valueIndexString);
                    }
                    catch(NumberFormatException ex) {
                        logger_.error("CAUGHT EXCEPTION", ex);
                        buildError("Invalid Index value [" + translateNameToHtmlFormat(valueIndexString) + "] for property ["
                                        + translateNameToHtmlFormat(name) + "]<P>", ResponseCode.BAD_REQUEST);
                        return false;
                    }

                    // Inserts at the given position of the list, so entries end up ordered by
                    // their index; ArrayList.add requires the index to be at most the current list
                    // size.
                    arraylist.add(idx, objValue);
                    if(logger_.isDebugEnabled()) {
                        logger_.debug("Add element " + idx + " to arrayList " + name + " type = " + objValue.getClass().getName());
                    }
                }
                else {
                    // Each plain pair becomes its own Attribute; a name given twice is added twice
                    // to the list.
                    Attribute attribute = new Attribute(name, objValue);

                    attrIn.add(attribute);
                    if(logger_.isDebugEnabled()) {
                        logger_.debug("added [name=" + attribute.getName() + ",value=" + attribute.getValue() + ",type=" + type
                                        + "] to list of attributes to set");
                    }
                }
            }
            else {
                logger_.debug("Got null value or property");
            }
        }

        // The array attribute takes the name and type left by the last parsed pair, and getArray
        // chooses the array class from that type; for example type "int" with Integer values 1 and
        // 2 gives int[]{1, 2}.
        if(arraylist != null) {
            attrIn.add(new Attribute(name, getArray(type, arraylist)));
        }

        AttributeList attrOut = null;

        // Set attributes
        //
        try {
            // setAttributes returns only the attributes it actually set, and single refusals do
            // not throw, so they are detected by the size check below.
            attrOut = getHtmlServer().getMBeanServer().setAttributes(manipulatedObjName_, attrIn);
            if(logger_.isDebugEnabled()) {
                logger_.debug("Invoked setAttributes() on " + manipulatedObjName_ + ". Checking result.");
            }
        }
        catch(InstanceNotFoundException ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            buildError("Setting of attributes has produced an exception <P>" + translateNameToHtmlFormat(ex.toString()) + "<P>",
                            ResponseCode.INSTANCE_NOT_FOUND);
            return false;
        }
        catch(ReflectionException ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            buildError("Setting of attributes has produced an exception <P>" + translateNameToHtmlFormat(ex.toString()) + "<P>",
                            ResponseCode.REFLECTION);
            return false;
        }
        catch(JMRuntimeException ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            // JMRuntimeException is unchecked; catching it turns a server runtime failure into an
            // error page instead of an exception reaching the caller.
            buildError("The MBeanServer throws a JMRuntimeException when setting attributes for [" + nameHtmlFormatted + "] :<BR>"
                            + translateNameToHtmlFormat(ex.toString()), ResponseCode.MBEAN_FAILURE);
            return false;
        }

        // A size difference means the server refused some attributes; each input name missing from
        // the output is listed in the error page.
        if(attrIn.size() != attrOut.size()) {
            if(logger_.isDebugEnabled()) {
                logger_.debug("Initial Number of attribute to set = " + attrIn.size() + " and effectively set = " + attrOut.size());
            }

            // For example 3 attributes in and 2 out gives the header "1/3 attribute(s) were not
            // set:".
            int failureCount = attrIn.size() - attrOut.size();
            String errorMsg = failureCount + "/" + attrIn.size() + " attribute(s) were not set:<BR><UL>";
            // Walks the input list from the end, so the missing names are listed in the reverse of
            // request order.
            int inIdx = attrIn.size() - 1;

            while(inIdx >= 0) {
                String nameIn = ((Attribute) attrIn.get(inIdx)).getName();
                int attrOutIdx;

                // Linear search of the output by name; attrOutIdx ends at -1 only when no output
                // attribute has that name.
                for(attrOutIdx = attrOut.size() - 1; attrOutIdx >= 0; attrOutIdx--) {
                    String nameOut = ((Attribute) attrOut.get(attrOutIdx)).getName();

                    if(nameIn.equals(nameOut)) {
                        break;
                    }
                }

                if(attrOutIdx == -1) {
                    errorMsg += ("<LI>" + translateNameToHtmlFormat(nameIn));
                }

                inIdx--;
            }

            errorMsg += "</UL><HR>";
            buildError(errorMsg, ResponseCode.ALL_ATTRIBUTES_NOT_SET);

            return false;
        }

        // Reached only when the result list holds as many attributes as were submitted.
        return true;
    }

    /**
     * @param argSb
     *            - buffer to which to write
     * @param argObjectName
     *            - object name
     * @param argHtmlName
     *            - HTML name
     * @return boolean true if the given object is properly started
     */
    public boolean startPage(HtmlReportHelper argSb, String argObjectName, String argHtmlName) {

        // buildHeadMeta is used when meta_ holds text; otherwise buildHead writes a plain head,
        // with the display name in the title either way.
        if(meta_ != null) {
            buildHeadMeta(argSb, "Oracle Retail Xstore Point of Service Management Console :: MBean View of " + argHtmlName, meta_);
        }
        else {
            buildHead(argSb, "Oracle Retail Xstore Point of Service Management Console :: " + argHtmlName);
        }

        startBody(argSb);

        // MBean class name
        //
        makeHeading(argSb, argHtmlName);
        // Summary list with the escaped full object name, the Java class from the MBeanInfo and,
        // when present, the description.
        argSb.append("<UL type=disc>");

        argSb.append("<LI><B>MBean Name:</B> " + translateNameToHtmlFormat(argObjectName));
        argSb.append("<LI><B>MBean Java Class:</B> " + manipulatedObj_.getClassName());

        // MBean description
        //
        String mbeanDescr = manipulatedObj_.getDescription();

        // A null or empty description adds no list item.
        if(mbeanDescr != null && mbeanDescr.length() > 0) {
            argSb.append("<LI><B>MBean Description:</B> " + mbeanDescr);
        }

        argSb.append("</UL>");

        // Back buttons
        //
        argSb.append("<TABLE WIDTH=100%><TR>");
        // Link back to the root path; the centre cell is left empty.
        argSb.append("<TD ALIGN=LEFT><A HREF=\"/\">Back to Console Home</A></TD>");
        argSb.append("<TD ALIGN=CENTER>");
        argSb.append("</TD>");
        argSb.append("</TR></TABLE>");

        return true;
    }

    /**
     * Performs swap operations on values/attributes
     *
     * at argPos1 and argPos2 position.
     *
     * @param argNames
     *            attribute names
     * @param argPos1
     *            first position
     * @param argPos2
     *            second position
     */
    protected void inverseS(String[] argNames, int argPos1, int argPos2) {
        // Swaps both arrays at the same two positions so attinfo_ and argNames stay aligned index
        // by index; for example positions 0 and 2 exchange the first and third entries of each,
        // and both positions must be valid in both arrays.
        MBeanAttributeInfo att = attinfo_[argPos1];

        attinfo_[argPos1] = attinfo_[argPos2];
        attinfo_[argPos2] = att;

        String tmp = argNames[argPos1];

        argNames[argPos1] = argNames[argPos2];
        argNames[argPos2] = tmp;
    }

    /**
     * This method collects MBean information.
     *
     * @param argObjectName
     *            MBean name
     * @return boolean true if the given object is successfully analysed
     */
    private boolean analyseObj(String argObjectName) {
        if(logger_.isDebugEnabled()) {
            logger_.debug("Collect MBean information for = " + argObjectName);
        }

        // Collect some information
        //
        String formattedName = translateNameToHtmlFormat(argObjectName);

        try {
            // Sets the shared ObjectName that the page builders use later; a malformed name ends
            // the request with MALFORMED_OBJECTNAME.
            manipulatedObjName_ = getObjectNameByObjNameStr(argObjectName);
        }
        catch(MalformedObjectNameException ex) {
            logger_.error("CAUGHT EXCEPTION", ex);

            buildError("The format of the string [" + formattedName + "] does not correspond to a valid ObjectName <P>"
                            + translateNameToHtmlFormat(ex.toString()) + "<P>", ResponseCode.MALFORMED_OBJECTNAME);
            return false;
        }

        // getMBeanInfo is called only for a non-null ObjectName, and each checked failure maps to
        // its own ResponseCode.
        if(manipulatedObjName_ != null) {
            try {
                manipulatedObj_ = getHtmlServer().getMBeanServer().getMBeanInfo(manipulatedObjName_);
            }
            catch(InstanceNotFoundException ex) {
                logger_.error("CAUGHT EXCEPTION", ex);
                buildError("Unable to get MBeanInfo for [" + formattedName + "]", ResponseCode.INSTANCE_NOT_FOUND);
                return false;
            }
            catch(IntrospectionException ex) {
                logger_.error("CAUGHT EXCEPTION", ex);
                buildError("Unable to get MBeanInfo for [" + formattedName + "]", ResponseCode.INTROSPECTION);
                return false;
            }
            catch(ReflectionException ex) {
                logger_.error("CAUGHT EXCEPTION", ex);
                buildError("Unable to get MBeanInfo for [" + formattedName + "]", ResponseCode.REFLECTION);
                return false;
            }
        }

        // Guards the field that startPage and buildOperations dereference; a missing MBeanInfo is
        // reported as INSTANCE_NOT_FOUND.
        if(manipulatedObj_ == null) {
            buildError("Unable to get MBeanInfo for [" + translateNameToHtmlFormat(String.valueOf(manipulatedObjName_)) + "]",
                            ResponseCode.INSTANCE_NOT_FOUND);
            return false;
        }

        // Keeps the attribute metadata for buildAttributes and inverseS.
        attinfo_ = manipulatedObj_.getAttributes();

        return true;
    }

    /**
     * This method builds the part of the form that deals with MBean attributes.
     *
     * @param argSb
     *            buffer to which to write
     * @param objectName
     *            object name
     * @param argHtmlName
     *            HTML name
     */
    private void buildAttributes(HtmlReportHelper argSb, String objectName, String argHtmlName) {
        logger_.debug("Build attribute part for = " + objectName);

        // With no attributes, neither the heading nor the form is written, so the page has no
        // Apply button.
        if(attinfo_.length == 0) {
            return;
        }

        argSb.append("<HR><H3>List of " + argHtmlName + " attributes:</H3>");

        // The form submits to /SetForm followed by the object name
        //

        argSb.append("<FORM ACTION=/SetForm" + toUrlName(objectName) + " METHOD=GET>");

        // Set when any row receives an input field; decides whether the Apply button is written.
        boolean hasEditableProperties = false;

        // Build the table with the MBean attributes.
        //
        argSb.openTable();

        String[] titleTable = { "Name", "Description", "Type", "Value" };

        argSb.createTableHeader(titleTable);

        for(int i = 0; i < attinfo_.length; i++) {

            // Attributes with a null name are left out of the table.
            if(attinfo_[i].getName() != null) {

                // Read before the row is built; only readable attributes are fetched, and a failed
                // read comes back starting with UNAVAILABLE_TEXT.
                String propertyView = getStringValue(manipulatedObjName_, attinfo_[i]);

                String propertyName = attinfo_[i].getName();
                String type = attinfo_[i].getType();

                String[] columns = new String[4];

                columns[0] = "<B>" + propertyName + "</B>";
                columns[1] = attinfo_[i].getDescription();
                columns[2] = type;

                // The order of tests matters: unavailable values and unsupported types show text
                // even for writable attributes, and only writable attributes reach the input
                // branch.
                if(propertyView.startsWith(UNAVAILABLE_TEXT)) {

                    // Attribute is unavailable
                    //
                    columns[3] = propertyView;
                }
                else if(!checkType(type)) {

                    // Type not supported
                    //
                    columns[3] = "<I>Type Not Supported</I>: [" + translateNameToHtmlFormat(propertyView) + "]";
                }
                else if(attinfo_[i].isReadable() && !attinfo_[i].isWritable()) {

                    // Attribute is readable and not writable
                    //
                    columns[3] = translateNameToHtmlFormat(propertyView);
                }
                else if(attinfo_[i].isWritable()) {
                    hasEditableProperties = true;

                    // Boolean types, boxed or primitive, get their control from boolToHtml; other
                    // types get a text box named "attribute+type", which the browser sends with
                    // the plus sign encoded as %2B for setObjectValue to split on.
                    if(type.endsWith("Boolean") || type.endsWith("boolean")) {
                        columns[3] = boolToHtml(propertyName, type, propertyView, attinfo_[i].isReadable());
                    }
                    else {
                        // A readable attribute's box is filled with its escaped current value; a
                        // write-only one gets an empty box because no value was read.
                        if(attinfo_[i].isReadable()) {

                            columns[3] = "<INPUT TYPE=\"text\" NAME=\"" + propertyName + "+" + type + "\" VALUE=\""
                                            + translateNameToHtmlFormat(propertyView) + "\" SIZE=34%>";
                        }
                        else {

                            // Write only!
                            //
                            columns[3] = "<INPUT TYPE=\"text\" NAME=\"" + propertyName + "+" + type + "\" SIZE=34%>";
                        }
                    }
                }
                else {
                    // Reached for attributes that are neither readable nor writable; the text from
                    // getStringValue is shown as is.
                    columns[3] = propertyView;
                }

                argSb.createTableRow(columns, "#F0F0FF");
            }
        }

        argSb.closeTable();
        argSb.append("<P>"); // add a new line

        // Add a line for the apply button
        //
        argSb.append("<TABLE WIDTH=100%><TR>");

        // The Apply button appears only when at least one row has an input field.
        if(hasEditableProperties) {
            argSb.append("<TD ALIGN=LEFT><INPUT TYPE=submit VALUE=\"Apply\"></TD>");
        }
        else {
            argSb.append("<TD ALIGN=LEFT></TD>");
        }

        argSb.append("</TR></TABLE></FORM>");
    }

    /**
     * This method builds the part of the form that deals with MBean operations.
     *
     * @param argSb
     *            buffer to which to write
     * @param argName
     *            MBean name
     */
    private void buildOperations(HtmlReportHelper argSb, String argName) {
        logger_.debug("Build operations part");

        MBeanOperationInfo[] opInfo = manipulatedObj_.getOperations();
        // No operations means no heading and no forms.
        if(opInfo.length == 0) {
            return;
        }

        // Operations are written from the last to the first in the order getOperations returns
        // them.
        argSb.append("<HR><H3>List of " + argName + " operations:</H3>");

        // Add MBean operations
        //
        for(int i = opInfo.length - 1; i >= 0; i--) {

            // Get the operation description
            //
            String opDescr = opInfo[i].getDescription();

            if(opDescr != null && opDescr.length() > 0) {
                argSb.append("<HR><B>" + opInfo[i].getName() + "</B> <I>" + opDescr + "</I></A>");
            }
            else {
                argSb.append("<HR><B>" + opInfo[i].getName() + "</B>");
            }

            // Add form
            //
            buildOperationWithParam(argSb, opInfo[i].getReturnType(), opInfo[i].getName(), opInfo[i].getSignature());
        }
    }

    /**
     * This method builds the part of the form that deals with MBean operations that have shown {@code argOpName} name.
     *
     * @param argSb
     *            buffer to which to write
     * @param argReturnType
     *            return type
     * @param argOpName
     *            operation name
     * @param argParamInfos
     *            operation parameters
     */
    private void buildOperationWithParam(HtmlReportHelper argSb, String argReturnType, String argOpName,
                    MBeanParameterInfo[] argParamInfos) {
        if(logger_.isDebugEnabled()) {
            logger_.debug("Build operation for = " + argOpName);
        }

        // One unsupported parameter type makes the whole operation display-only, with no form and
        // no submit button.
        boolean isSupported = true;

        for(MBeanParameterInfo argParamInfo : argParamInfos) {
            String paramType = argParamInfo.getType();

            if(!checkType(paramType)) {
                isSupported = false;
                break;
            }
        }

        // Deal with the operations
        //
        if(!isSupported) {
            argSb.append("  <I>(Operation Not Supported)</I><P>");
        }

        /// Build form
        //
        if(isSupported) {
            // The action URL carries the encoded object name and the operation name; the parameter
            // inputs add their own query pairs when submitted.
            argSb.append("<FORM ACTION=/InvokeAction" + toUrlName(manipulatedObjName_.toString()) + "/action=" + argOpName);
            argSb.append(" METHOD=GET>");
        }

        argSb.append("<TABLE>");
        argSb.append("<TR><TD>" + argReturnType + "</TD>");

        // The operation name is plain text when unsupported and a submit button named "action"
        // otherwise.
        if(!isSupported) {
            argSb.append("<TD>" + argOpName + "</TD>");
        }
        else {
            argSb.append("<TD><INPUT TYPE=SUBMIT NAME=\"action\" VALUE=\"" + argOpName + "\"></TD>");
        }

        for(int paramIdx = 0; paramIdx < argParamInfos.length; paramIdx++) {
            String paramName;
            String paramType = argParamInfos[paramIdx].getType();

            // Unnamed parameters get "param" plus their position; for example the third parameter
            // becomes "param2".
            if(argParamInfos[paramIdx].getName().length() > 0) {
                paramName = argParamInfos[paramIdx].getName();
            }
            else {
                paramName = ("param" + paramIdx);
            }

            // The previous pass already opened this row with one empty cell; this second empty
            // cell fills the operation-name column, so every parameter sits in the third column.
            if(paramIdx != 0) {
                argSb.append("<TD></TD>");
            }

            // Description
            //
            String paramDescr = argParamInfos[paramIdx].getDescription();

            if(paramDescr != null && paramDescr.length() > 0) {
                argSb.append("<TD>(" + paramType + ")" + paramName + "</A> <I>" + paramDescr + "</I></TD>");
            }
            else {
                argSb.append("<TD>(" + paramType + ")" + paramName + "</TD>");
            }

            if(!isSupported) {
                argSb.append("<TD></TD>");
            }
            else {

                // Boolean parameters get a boolToHtml control preset to "true"; other types get an
                // empty text box named "param+type", like the attribute inputs.
                if(paramType.endsWith("Boolean") || paramType.endsWith("boolean")) {

                    argSb.append("<TD>" + boolToHtml(paramName, paramType, "true", true) + "</TD>");
                }
                else {

                    argSb.append("<TD><INPUT TYPE=\"text\" NAME=\"" + paramName + "+" + paramType + "\" ");
                    argSb.append("SIZE=50%");
                    argSb.append("></TD>");
                }
            }

            // Opens the next row ahead of time; the closing tags after the loop end it, leaving a
            // final row with one empty cell.
            argSb.append("</TR><TR><TD></TD>");
        }

        argSb.append("</TR></TABLE>");

        // The form is closed only when it was opened above.
        if(isSupported) {
            argSb.append("</FORM>");
        }
    }

    /**
     * This method returns a suitable array corresponding to the list content.
     *
     * @param argComponentType
     *            array type
     * @param argList
     *            list of values
     */
    private Object getArray(String argComponentType, List<?> argList) {
        // Types are matched by suffix, so the order of tests decides overlaps: "Byte" is tried
        // before "byte", and "java.lang.Integer" matches "Integer" before "int" is tried. Boxed
        // types copy the list into a typed array, while primitive types unbox element by element,
        // which needs every element to be of the matching wrapper class.
        final int size = argList.size();

        if(argComponentType.endsWith("String")) {
            return argList.toArray(new String[size]);
        }
        else if(argComponentType.endsWith("Byte")) {
            return argList.toArray(new Byte[size]);
        }
        else if(argComponentType.endsWith("byte")) {
            byte[] ba = new byte[size];

            for(int j = size - 1; j >= 0; j--) {
                ba[j] = ((Byte) argList.get(j)).byteValue();
            }

            return ba;
        }
        else if(argComponentType.endsWith("Long")) {
            return argList.toArray(new Long[size]);
        }
        else if(argComponentType.endsWith("long")) {
            long[] la = new long[size];

            for(int i = size - 1; i >= 0; i--) {
                la[i] = ((Long) argList.get(i)).longValue();
            }

            return la;
        }
        else if(argComponentType.endsWith("Integer")) {
            return argList.toArray(new Integer[size]);
        }
        else if(argComponentType.endsWith("int")) {
            int[] ia = new int[size];

            for(int i = size - 1; i >= 0; i--) {
                ia[i] = ((Integer) argList.get(i)).intValue();
            }

            return ia;
        }
        else if(argComponentType.endsWith("Date")) {
            return argList.toArray(new Date[size]);
        }
        else if(argComponentType.endsWith("Boolean")) {
            return argList.toArray(new Boolean[size]);
        }
        else if(argComponentType.endsWith("boolean")) {
            boolean[] ba = new boolean[size];

            for(int i = size - 1; i >= 0; i--) {
                ba[i] = ((Boolean) argList.get(i)).booleanValue();
            }

            return ba;
        }
        else if(argComponentType.equals("javax.management.ObjectName")) {
            return argList.toArray(new ObjectName[size]);
        }
        else if(argComponentType.endsWith("Character")) {
            return argList.toArray(new Character[size]);
        }
        else if(argComponentType.endsWith("char")) {
            char[] ca = new char[size];

            for(int i = size - 1; i >= 0; i--) {
                ca[i] = ((Character) argList.get(i)).charValue();
            }

            return ca;
        }
        else if(argComponentType.endsWith("Double")) {
            return argList.toArray(new Double[size]);
        }
        else if(argComponentType.endsWith("double")) {
            double[] da = new double[size];

            for(int i = size - 1; i >= 0; i--) {
                da[i] = ((Double) argList.get(i)).doubleValue();
            }

            return da;
        }
        else if(argComponentType.endsWith("Float")) {
            return argList.toArray(new Float[size]);
        }
        else if(argComponentType.endsWith("float")) {
            float[] fa = new float[size];

            for(int i = size - 1; i >= 0; i--) {
                fa[i] = ((Float) argList.get(i)).floatValue();
            }

            return fa;
        }
        else {
            // An unknown component type yields null, which setObjectValue then uses as the
            // attribute value.
            return null;
        }
    }

    /**
     * This method retrieves the value of a named attribute of MBean as a String.
     *
     * @param argObjectName
     *            MBean name
     * @param argAttrInfo
     *            attribute information
     * @return attribute value as a String
     */
    private String getStringValue(ObjectName argObjectName, MBeanAttributeInfo argAttrInfo) {
        // Stays null for write-only attributes, because getAttribute is called only when the
        // attribute is readable.
        Object obj = null;

        try {
            if(argAttrInfo.isReadable()) {
                obj = getHtmlServer().getMBeanServer().getAttribute(argObjectName, argAttrInfo.getName());
            }
        }
        catch(Exception ex) {
            // Any read failure becomes text starting with UNAVAILABLE_TEXT, which buildAttributes
            // detects; for RuntimeMBeanException and MBeanException the wrapped exception is shown
            // as well.
            Exception targetEx = null;

            if(ex instanceof RuntimeMBeanException) {
                targetEx = ((RuntimeMBeanException) ex).getTargetException();
            }
            else if(ex instanceof MBeanException) {
                targetEx = ((MBeanException) ex).getTargetException();
            }

            // Some cases the MBeanException contains a target exception
            //
            if(targetEx == null) {
                return UNAVAILABLE_TEXT + ": [" + ex + "]";
            }
            else {
                return UNAVAILABLE_TEXT + ": " + ex.getClass().getName() + " wraps [" + targetEx + "]";
            }
        }

        // Dates are formatted in the long date and long time style of the default locale, in the
        // default time zone; every other value goes through StringUtils.nonNull.
        if(obj instanceof Date) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            df.setTimeZone(TimeZone.getDefault());
            return df.format((Date) obj);
        }
        else {
            return StringUtils.nonNull(obj);
        }
    }
}
