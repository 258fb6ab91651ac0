package dtv.jmx.html;

import dtv.jmx.DtvHttpFilterDelegate;
import dtv.jmx.HtmlReportHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.TimeZone;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * This abstract class is the base of the HTML pages of the {@code HttpsServer}: a page builds its
 * HTML for one request into a report helper, and shares the head, body and heading of every page,
 * the error page, and the conversions between object names, URLs, HTML and typed values.
 *
 * <p>
 * The URL form of an object name is "//" followed by the name, URL encoded but for ':', '=' and ','.
 */
public abstract class HtmlPage {

    private final HttpsServer htmlServer_;
    /**
     * The page and its errors are kept apart so that getPage can drop a page half built before an
     * error.
     */
    private final HtmlReportHelper sb_ = new HtmlReportHelper();
    private final StringBuilder errors_ = new StringBuilder();

    /**
     * Constructor of instances of this class.
     *
     * @param argHtmlServer
     *            {@code HttpsServer} linked with this page
     */
    protected HtmlPage(HttpsServer argHtmlServer) {
        htmlServer_ = argHtmlServer;
    }

    /**
     * This method builds the page for a request.
     *
     * @param argRequest
     *            the request, after the part of the path that chose this page
     */
    public abstract void buildPage(String argRequest);

    /**
     * Returns the page: the page built, or the error page when an error was built.
     *
     * @return the HTML of the page
     */
    public String getPage() {
        // Any error replaces the whole page built.
        if(errors_.length() == 0) {
            return sb_.toString();
        }

        HtmlReportHelper page = new HtmlReportHelper();
        buildHead(page, "Error");
        startBody(page);
        makeHeading(page, "Error");
        // The errors are already HTML.
        page.append(errors_);
        stopBody(page);
        return page.toString();
    }

    /**
     * Returns radio buttons to choose true or false for a boolean value.
     *
     * @param argName
     *            the name of the value
     * @param argType
     *            the type of the value
     * @param argValue
     *            the value to check, "true" or "false"
     * @param argReadable
     *            false to check neither button
     * @return the HTML of the buttons
     */
    protected String boolToHtml(String argName, String argType, String argValue, boolean argReadable) {
        // The field name is "name+type", such as "debug+boolean", which HtmlOperationPage splits
        // at the last '+'.
        String input = "<INPUT TYPE=RADIO NAME=\"" + argName + "+" + argType + "\" VALUE=";
        // Any value but "true", in any case, and null too, is false.
        boolean isTrue = Boolean.parseBoolean(argValue);

        // When the value cannot be read, neither button is checked.
        return input + "\"true\"" + (argReadable && isTrue ? " CHECKED" : "") + ">true "
                        + input + "\"false\"" + (argReadable && !isTrue ? " CHECKED" : "") + ">false";
    }

    /**
     * Adds an error to the page; {@link #getPage()} then returns the error page with every error
     * added.
     *
     * @param argMessage
     *            HTML message of the error
     * @param argCode
     *            the response code of the error
     */
    protected void buildError(String argMessage, ResponseCode argCode) {
        // The message is inserted as it stands, so callers escape any request text with
        // translateNameToHtmlFormat first.
        errors_.append("<H3>" + argCode + "</H3><P>" + argMessage + "</P>");
    }

    /**
     * Starts the page with its head, holding the title and the server's style.
     *
     * @param argSb
     *            buffer to which to write
     * @param argTitle
     *            the title
     */
    protected void buildHead(HtmlReportHelper argSb, String argTitle) {
        buildHeadMeta(argSb, argTitle, "");
    }

    /**
     * Starts the page with its head, holding the title, meta data and the server's style.
     *
     * @param argSb
     *            buffer to which to write
     * @param argTitle
     *            the title
     * @param argMeta
     *            HTML meta data for the head
     */
    protected void buildHeadMeta(HtmlReportHelper argSb, String argTitle, String argMeta) {
        // The title and the meta data are inserted as HTML, unescaped.
        argSb.append("<HTML><HEAD><TITLE>" + argTitle + "</TITLE>\n" + argMeta + getHtmlServer().getStyle() + "\n</HEAD>\n");
    }

    /**
     * Tells whether values of a type can be shown and converted from a string.
     *
     * @param argType
     *            Java type
     * @return true if the type is supported
     */
    protected boolean checkType(String argType) {
        // This needs an exact match of the type name, unlike the suffix checks of stringToObject.
        return Arrays.asList(DtvHttpFilterDelegate.DATA_TYPES).contains(argType);
    }

    /**
     * Decodes a URL encoded form value.
     *
     * @param argValue
     *            the value as sent
     * @return the decoded value, or the value as sent when it is not URL encoded
     */
    protected String decodeUrl(String argValue) {
        try {
            // '+' decodes to a space. A malformed '%' escape throws IllegalArgumentException, and
            // then the raw value is returned.
            return URLDecoder.decode(argValue, StandardCharsets.UTF_8);
        }
        catch(IllegalArgumentException ex) {
            return argValue;
        }
    }

    /**
     * Returns the object name of a URL form made by {@link #toUrlName(String)}.
     *
     * @param argUrlName
     *            URL form of the name
     * @return the object name
     */
    protected String fromUrlName(String argUrlName) {
        // This strips the "//" prefix that toUrlName adds.
        String name = argUrlName.startsWith("//") ? argUrlName.substring(2) : argUrlName;

        // '+' is escaped before decoding so a literal '+' in the name is kept rather than turned
        // into a space: "a+b" gives "a%2Bb", which decodes to "a+b". toUrlName writes spaces as
        // "%20".
        return decodeUrl(name.replace("+", "%2B"));
    }

    protected HttpsServer getHtmlServer() {
        return htmlServer_;
    }

    /**
     * Returns the ObjectName of the given string.
     *
     * @param argName
     *            MBean name in JMX form
     * @return the object name
     * @throws MalformedObjectNameException
     *             if the string is not an object name
     */
    protected ObjectName getObjectNameByObjNameStr(String argName) throws MalformedObjectNameException {
        return new ObjectName(argName);
    }

    protected HtmlReportHelper getSb() {
        return sb_;
    }

    /**
     * Writes the heading of the page, in the server's heading format.
     *
     * @param argSb
     *            buffer to which to write
     * @param argText
     *            the heading text
     */
    protected void makeHeading(HtmlReportHelper argSb, String argText) {
        argSb.append(getHtmlServer().getHeading(argText));
    }

    protected void startBody(HtmlReportHelper argSb) {
        argSb.append("<BODY>\n");
    }

    protected void stopBody(HtmlReportHelper argSb) {
        argSb.append("\n</BODY></HTML>");
    }

    /**
     * This method converts a String to an instance of the Java type specified by the second parameter.
     *
     * @param argType
     *            Java type
     * @param argValue
     *            String
     * @return Object corresponding to the String argument.
     */
    protected Object stringToObject(String argType, String argValue) {
        try {
            // Types are matched by suffix, so "String" and "java.lang.String" both match. The
            // first branch that matches wins.
            if(argType.endsWith("String")) {
                return argValue;
            }
            else if(argType.endsWith("Byte") || argType.endsWith("byte")) {
                // A value that is not a number throws NumberFormatException, which is handled at
                // the end.
                return Byte.valueOf(argValue);
            }
            else if(argType.endsWith("Long") || argType.endsWith("long")) {
                return Long.valueOf(argValue);
            }
            else if(argType.endsWith("Integer") || argType.endsWith("int")) {
                return Integer.valueOf(argValue);
            }
            else if(argType.endsWith("Date")) {
                try {
                    // The LONG date and time form of the default locale, so the accepted text
                    // depends on that locale.
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                    df.setTimeZone(TimeZone.getDefault());
                    return df.parse(argValue);
                }
                catch(ParseException parseEx) {
                    buildError("Cannot convert String \"" + translateNameToHtmlFormat(argValue) + "\" to "
                                    + translateNameToHtmlFormat(argType) + ".<P>", ResponseCode.BAD_REQUEST);
                    return null;
                }
            }
            else if(argType.endsWith("Boolean") || argType.endsWith("boolean")) {
                return Boolean.valueOf(argValue);
            }
            else if(argType.endsWith("Number")) {
                // The narrowest type that parses is used: "5" gives an Integer, "5000000000" a
                // Long, "1.5" a Float.
                try {
                    return Integer.valueOf(argValue);
                }
                catch(NumberFormatException ex) {
                    try {
                        return Long.valueOf(argValue);
                    }
                    catch(NumberFormatException ex2) {
                        try {
                            return Float.valueOf(argValue);
                        }
                        catch(NumberFormatException ex3) {
                            try {
                                return Double.valueOf(argValue);
                            }
                            catch(NumberFormatException ex4) {
                                buildError("Cannot convert String \"" + translateNameToHtmlFormat(argValue) + "\" to "
                                                + translateNameToHtmlFormat(argType) + ".<P>", ResponseCode.BAD_REQUEST);
                                return null;
                            }
                        }
                    }
                }
            }
            else if(argType.equals("javax.management.ObjectName")) {
                try {
                    return new ObjectName(argValue);
                }
                catch(MalformedObjectNameException ex) {
                    buildError("Cannot convert String \"" + translateNameToHtmlFormat(argValue) + "\" to "
                                    + translateNameToHtmlFormat(argType) + ".<P>", ResponseCode.MALFORMED_OBJECTNAME);
                    return null;
                }
            }
            else if(argType.endsWith("Character") || argType.endsWith("char")) {
                // Only the first character is used; the rest of the value is ignored.
                return Character.valueOf(argValue.charAt(0));
            }
            else if(argType.endsWith("Double") || argType.endsWith("double")) {
                return Double.valueOf(argValue);
            }
            else if(argType.endsWith("Float") || argType.endsWith("float")) {
                return Float.valueOf(argValue);
            }
            else if(argType.endsWith("Short") || argType.endsWith("short")) {
                return Short.valueOf(argValue);
            }
            else {
                // An unsupported type adds an error and returns null, like every other failed
                // conversion.
                buildError("Cannot convert the String \"" + translateNameToHtmlFormat(argValue) + "\" to "
                                + translateNameToHtmlFormat(argType), ResponseCode.INVALID_PROPERTY_VALUE);
                return null;
            }
        }
        catch(NumberFormatException ex) {
            buildError("Cannot convert the String \"" + translateNameToHtmlFormat(argValue) + "\" to "
                            + translateNameToHtmlFormat(argType) + ".<P>", ResponseCode.BAD_REQUEST);
            return null;
        }
    }

    /**
     * Returns the URL form of an object name, for the links and forms of the pages.
     *
     * @param argObjectName
     *            MBean name in JMX form
     * @return the URL form, starting with "//"
     */
    protected String toUrlName(String argObjectName) {
        // URLEncoder writes a space as '+'. It is changed to "%20" so fromUrlName, which keeps
        // '+', reads it back as a space. ':', '=' and ',' stay readable: "General:POS=A B" gives
        // "//General:POS=A%20B".
        return "//" + URLEncoder.encode(argObjectName, StandardCharsets.UTF_8).replace("+", "%20")
                        .replace("%3A", ":").replace("%3D", "=").replace("%2C", ",");
    }

    /**
     * Escapes the characters of a text that are special in HTML.
     *
     * @param argText
     *            the text
     * @return the HTML form of the text
     */
    protected String translateNameToHtmlFormat(String argText) {
        // '&' goes first so the entities added after it are not escaped again: "<a&b>" gives
        // "&lt;a&amp;b&gt;".
        return argText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
