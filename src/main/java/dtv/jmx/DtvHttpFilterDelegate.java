package dtv.jmx;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A delegate for making modifications to HTTP transactions between a specified target server and an
 * MBeanServer proxy.
 * 
 * Requests for "/Admin" pages are redirected to the root page. On the reply, the title is replaced,
 * the style is inserted into the head, hidden domains are removed from the agent view and method
 * descriptions are moved next to their cells in the MBean view.
 */
public class DtvHttpFilterDelegate implements DtvHttpFilter.Delegate {
  private static final Logger logger_ = Logger.getLogger(DtvHttpFilterDelegate.class);
  private static final Logger accessLog_ = Logger.getLogger("JMX_HTTP_ACCESS_LOG");

  /** DTV browser title bar */
  public static final String TITLE = "Oracle Retail Xstore Point of Service Management Console";

  private String lastRequest_;
  /**
   * Hidden domains are static, so every delegate instance shares and adds to one list.
   */
  private static List<String> hiddenDomains_ = new ArrayList<String>();
  private String style_ = "";

  /** The types whose values the console shows and converts from a string. */
  public static final String[] DATA_TYPES = new String[] {"java.lang.Boolean", "boolean",
      "java.lang.Byte", "byte", "java.lang.Character", "char", "java.lang.Double", "double",
      "java.lang.Float", "float", "java.lang.Integer", "int", "java.lang.Long", "long",
      "java.lang.Short", "short", "java.lang.String", "java.lang.Number", "java.util.Date",
      "javax.management.ObjectName"};

  /**
   * @param argDomain the domain that should not appear on the main page of the DTV console
   */
  @Override
  public void addHiddenDomain(String argDomain) {
    hiddenDomains_.add(argDomain);
  }

  /**
   * Changes the window title to {@link #TITLE} and inserts the style at the end of the head.
   * Unless the last request ended with "//none", further parsing occurs:
   * <ol>
   * <li>For the root or filter pages, removes hidden domains, replaces the header table and removes
   * the filter form and the following table
   * <li>For MBean view pages, replaces the header table, removes the admin form and moves the
   * descriptions to italics next to the cell
   * </ol>
   */
  @Override
  public String parsePage(String argPage) {
    if (logger_.isDebugEnabled()) {
      logger_.debug("parsePage:" + argPage);
    }

    if (argPage == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(argPage);
    replaceRange(sb, "<TITLE>", "</TITLE>", "<title>" + TITLE + "</title>");
    insertBefore(sb, "</HEAD>", getStyle());

    // The page shape depends on the request seen last by parseRequest; with no request seen, or a
    // "//none" suffix, all rewriting except title and style is skipped.
    if ((lastRequest_ != null) && !lastRequest_.endsWith("//none")) {
      if ((lastRequest_.equals("/")) || (lastRequest_.startsWith("/Filter"))) {
        for (int i = 0; i < hiddenDomains_.size(); i++) {
          String domain = hiddenDomains_.get(i);
  
          removeLinesWith(sb, "/ViewObjectRes//" + domain);
          removeLinesWith(sb, "<LI><STRONG>" + domain + "</STRONG>");
        }
  
        // The first header table is replaced with a heading; after the filter form is removed, the
        // next matching table is removed too, so the order of these three calls matters.
        replaceRange(sb, "<TABLE WIDTH=100%>", "</TABLE>", "<H2>Agent View</H2>");
        replaceRange(sb, "<FORM ACTION=/Filter METHOD=GET>", "</FORM><BR>", "");
        replaceRange(sb, "<TABLE WIDTH=100%>", "</TABLE>", "");
      } else if ((lastRequest_.startsWith("/ViewObjectRes")) || (lastRequest_.startsWith("/AutoRefresh"))
          || (lastRequest_.startsWith("/SetForm"))) {
        replaceRange(sb, "<TABLE WIDTH=100%>", "</TABLE>", "<H2>MBean View</H2>");
        replaceRange(sb, "<FORM ACTION=\"/Admin", "</FORM>", "");
  
        // Descriptions in table cells go on a new indented line; those after a rule stay on the
        // same line.
        moveDescriptions(sb, "<TD>", "<br>&nbsp;&nbsp;");
        moveDescriptions(sb, "<HR>", " ");
  
        // move type descriptions
        for (String element : DATA_TYPES) {
          // Both scalar and array forms of each listed type get their descriptions moved.
          moveDescriptions(sb, "<TD>(" + element + ")", " ");
          moveDescriptions(sb, "<TD>(" + element + "[])", " ");
        }
      }
    }

    if (logger_.isDebugEnabled()) {
      logger_.debug("parsedPage:" + sb);
    }

    return sb.toString();
  }

  /**
   * Requests for "/Admin" pages are redirected to the root page; all others return
   * <code>null</code>.
   * 
   * @return "/" for an admin request, otherwise <code>null</code>
   */
  @Override
  public String parseRequest(String argRequest) {
    accessLog_.info(argRequest);

    // Stored even for a null request, which later page parsing then reads.
    lastRequest_ = argRequest;

    if ((argRequest != null) && (argRequest.startsWith("/Admin"))) {
      // Admin pages are never served; the root page is returned in their place.
      return "/";
    }

    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void setStyle(String argStyle) {
    style_ = argStyle;
  }

  protected void insertBefore(StringBuffer sb, String before, String insert) {
    int index = sb.indexOf(before);
    if (index == -1) {
      logger_.warn("unable to insert before '" + before + "': not found",
          new Throwable("STACK TRACE"));
    } else {
      sb.insert(index, insert);
    }
  }

  protected void moveDescriptions(StringBuffer sb, String lineStart, String separator) {
    String commonStart = "<A HREF=\"javascript:alert('";
    String endOfReplace = "');\">";
    String insertAfter = "</A>";

    // Loops until no marked link remains; each pass removes one marker, so the loop ends.
    while (true) {
      int lineStartIndex = sb.indexOf(lineStart + commonStart);
      if (lineStartIndex == -1) {
        break;
      }

      int startIndex = lineStartIndex + lineStart.length();
      int descriptionEnd = sb.indexOf(endOfReplace, startIndex);
      String description = sb.substring(startIndex + commonStart.length(), descriptionEnd);

      // Removes the alert link opening, keeping the link text; the description is then appended
      // after the closing anchor as italics.
      sb.replace(startIndex, descriptionEnd + endOfReplace.length(), "");
      int insertionPoint = sb.indexOf(insertAfter, startIndex) + insertAfter.length();

      sb.insert(insertionPoint, separator + "<i>" + description + "</i>");
    }
  }

  protected void removeLinesWith(StringBuffer sb, String argText) {
    int start = sb.indexOf(argText);

    while (start > -1) {
      // Deletes from the preceding newline up to the next one, so the line and its leading break
      // go while the following break stays.
      int lineStart = sb.lastIndexOf("\n", start);
      int lineEnd = sb.indexOf("\n", start);
      sb.replace(lineStart, lineEnd, "");
      // Searches from the start again, since the buffer has shifted after each deletion.
      start = sb.indexOf(argText);
    }
  }

  protected void replace(StringBuffer sb, String replace, String with) {
    int startIndex = sb.indexOf(replace);

    sb.replace(startIndex, startIndex + replace.length(), with);
  }

  protected void replaceRange(StringBuffer sb, String startTag, String endTag, String replaceWith) {
    int startIndex = sb.indexOf(startTag);
    if (startIndex == -1) {
      logger_.warn("unable to replace from '" + startTag + "': not found",
          new Throwable("STACK TRACE"));

      return;
    }

    // The end tag is searched only after the start tag, so the first matching pair is replaced.
    int endIndex = sb.indexOf(endTag, startIndex);
    if (endIndex == -1) {
      logger_.warn("unable to replace before '" + endTag + "': not found",
          new Throwable("STACK TRACE"));

      return;
    }

    try {
      sb.replace(startIndex, endIndex + endTag.length(), replaceWith);
    } catch (Exception ex) {
      logger_.error("CAUGHT EXCEPTION", ex);
    }
  }

  private String getStyle() {
    return style_;
  }
}
