package dtv.jmx.html;

import dtv.jmx.HtmlReportHelper;

import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * This class extends the {@code HtmlPage} abstract class so that it invokes an MBean operation from
 * the form that {@code HtmlMBeanPage} writes for it, and builds the page of its result.
 */
public class HtmlOperationPage extends HtmlPage {

    private static final Logger logger_ = Logger.getLogger(HtmlOperationPage.class);
    private static final String ACTION = "/action=";

    /**
     * Constructor of instances of this class.
     *
     * @param argHtmlServer
     *            {@code HttpsServer} linked with this page
     */
    public HtmlOperationPage(HttpsServer argHtmlServer) {
        super(argHtmlServer);
    }

    /**
     * This method invokes the operation of a request and builds the page of its result. A String
     * result is shown as it stands, as HTML; any other result is shown as text.
     *
     * @param argRequest
     *            URL form of the MBean name, "/action=" and the operation name, then the query of
     *            the form: each parameter as "name+type=value", in the order of the signature
     */
    @Override
    public void buildPage(String argRequest) {
        // The query is split off first so that "/action=" inside the query cannot be taken for the
        // operation.
        int queryIndex = argRequest.indexOf('?');
        String path = queryIndex < 0 ? argRequest : argRequest.substring(0, queryIndex);
        // Taking the last "/action=" keeps an earlier one inside the object name as part of the
        // name.
        int actionIndex = path.lastIndexOf(ACTION);

        if(actionIndex < 0) {
            buildError("Incorrect request form, must name the operation after " + ACTION, ResponseCode.BAD_REQUEST);
            return;
        }

        // For example, "//General:POS=HttpsServer/action=reset" gives the name
        // "General:POS=HttpsServer" and the operation "reset".
        String objName = fromUrlName(path.substring(0, actionIndex));
        String opName = path.substring(actionIndex + ACTION.length());
        List<String> types = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        // An empty query splits into one empty part, which is skipped, so an operation with no
        // parameters is invoked with empty arrays.
        String query = queryIndex < 0 ? "" : argRequest.substring(queryIndex + 1);

        for(String queryPart : query.split("&")) {
            int valueIndex = queryPart.indexOf('=');
            // A part with no '=' gives an empty name and is skipped.
            String name = decodeUrl(queryPart.substring(0, Math.max(valueIndex, 0)));
            int typeIndex = name.lastIndexOf('+');

            // The submit button, "action=<operation>", has no type and is not a parameter
            //
            if(typeIndex >= 0) {
                // The type follows the last '+' of the decoded name: "count%2Bint=5" gives the
                // name "count+int", the type "int" and the value 5.
                Object param = stringToObject(name.substring(typeIndex + 1), decodeUrl(queryPart.substring(valueIndex + 1)));

                // stringToObject has already added the error, so the request ends without invoking
                // anything.
                if(param == null) {
                    return;
                }
                // Types and values are added together, so the two lists stay the same length and
                // keep the query order, which must be the signature order.
                types.add(name.substring(typeIndex + 1));
                params.add(param);
            }
        }

        Object result;

        try {
            result = getHtmlServer().getMBeanServer().invoke(getObjectNameByObjNameStr(objName), opName, params.toArray(),
                            types.toArray(new String[0]));
        }
        catch(Exception ex) {
            logger_.error("CAUGHT EXCEPTION", ex);
            // MalformedObjectName, InstanceNotFound and Reflection exceptions get their own codes;
            // every other exception is an MBean failure.
            ResponseCode code = ex instanceof MalformedObjectNameException ? ResponseCode.MALFORMED_OBJECTNAME
                            : ex instanceof InstanceNotFoundException ? ResponseCode.INSTANCE_NOT_FOUND
                                            : ex instanceof ReflectionException ? ResponseCode.REFLECTION : ResponseCode.MBEAN_FAILURE;
            Throwable cause = ex;

            // The innermost cause is shown, because the exception thrown by the operation reaches
            // here wrapped.
            while(cause.getCause() != null) {
                cause = cause.getCause();
            }
            buildError("Invoking [" + translateNameToHtmlFormat(opName) + "] on [" + translateNameToHtmlFormat(objName)
                            + "] has produced an exception <P>" + translateNameToHtmlFormat(cause.toString()) + "<P>", code);
            return;
        }

        // The result page is built only after a successful invoke; every failure above leaves only
        // the error page.
        HtmlReportHelper sb = getSb();
        buildHead(sb, "MBean Operation " + translateNameToHtmlFormat(opName));
        startBody(sb);
        makeHeading(sb, translateNameToHtmlFormat(opName));
        sb.append("<UL type=disc><LI><B>MBean Name:</B> " + translateNameToHtmlFormat(objName) + "</UL>");
        sb.append("<TABLE WIDTH=100%><TR><TD ALIGN=LEFT><A HREF=\"/ViewObjectRes" + toUrlName(objName)
                        + "\">Back to MBean View</A></TD></TR></TABLE><HR>");

        // A void operation returns null.
        if(result == null) {
            sb.append("<I>Operation successful; no value returned</I>");
        }
        else if(result instanceof String) {
            sb.append(result);
        }
        else {
            sb.append(translateNameToHtmlFormat(result.toString()));
        }

        stopBody(sb);
    }
}
