/*
 * Tests of the HTML filter MBean, called by name through JmxAgent.invoke with a one-String
 * signature, as the adaptor would call it. The console is started once before all tests, so every
 * page test shares one registered filter: its style, hidden domains and last parsed request carry
 * over from one call to the next. Each page test therefore calls parseRequest first, since that
 * request picks how the following parsePage rewrites the page.
 */
package dtv.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter as the start registers it, called through JmxAgent as an HTML adaptor calls it.
 */
class DtvHttpFilterTest {

  /**
   * Signature for every invoke here, because each filter operation called takes a single String.
   */
  private static final String[] STRING = {"java.lang.String"};

  @BeforeAll
  static void startConsole() throws Exception {
    TestConsole.start();
  }

  /**
   * Invokes an operation of the registered filter bean and returns its raw result, which the tests
   * cast as needed.
   */
  private static Object call(String argMethod, String argArgument) throws Exception {
    return JmxAgent.invoke("DtvHttpFilter", argMethod, new Object[] {argArgument}, STRING);
  }

  @Test
  void adminRequestsGoToTheRootPage() throws Exception {
    // An Admin path is expected to map to the root page, while a ViewObjectRes path maps to null.
    assertEquals("/", call("parseRequest", "/Admin/addMBean"));
    assertNull(call("parseRequest", "/ViewObjectRes//General:POS=ClassPath"));
  }

  @Test
  void rootPageGetsTitleStyleAndLosesHiddenDomains() throws Exception {
    call("setStyle", "<style>B {}</style>");
    call("addHiddenDomain", "Secret");
    // Sets the root page as the current request so that the parsePage call below is treated as the
    // agent view.
    call("parseRequest", "/");
    String page = (String) call("parsePage", "<HTML><HEAD><TITLE>Agent</TITLE></HEAD><BODY>\n"
        + "<TABLE WIDTH=100%><TR><TD>header</TD></TR></TABLE>\n"
        + "<FORM ACTION=/Filter METHOD=GET><INPUT></FORM><BR>\n"
        + "<TABLE WIDTH=100%><TR><TD>filter help</TD></TR></TABLE>\n"
        + "<LI><STRONG>Secret</STRONG>\n"
        + "<LI><A HREF=\"/ViewObjectRes//Secret:type=a\">a</A>\n"
        + "<LI><STRONG>Open</STRONG>\n"
        + "<LI><A HREF=\"/ViewObjectRes//Open:type=b\">b</A>\n"
        + "</BODY></HTML>");

    // The original TITLE is replaced with the filter's title and the style set above is placed
    // right after it, inside HEAD.
    assertTrue(page.startsWith("<HTML><HEAD><title>" + DtvHttpFilterDelegate.TITLE
        + "</title><style>B {}</style></HEAD>"));
    // Both the domain heading and the link of the hidden domain "Secret" must be gone, while the
    // "Open" entries stay.
    assertFalse(page.contains("Secret"));
    assertTrue(page.contains("<LI><A HREF=\"/ViewObjectRes//Open:type=b\">b</A>"));
    assertTrue(page.contains("<H2>Agent View</H2>"));
    // The filter form and the help table after it are removed from the root page.
    assertFalse(page.contains("FORM") || page.contains("filter help"));
  }

  @Test
  void mbeanPageGetsItsDescriptionsNextToTheirCells() throws Exception {
    call("parseRequest", "/ViewObjectRes//General:POS=ClassPath");
    String page = (String) call("parsePage", "<HTML><HEAD><TITLE>MBean</TITLE></HEAD><BODY>"
        + "<TABLE WIDTH=100%><TR><TD>header</TD></TR></TABLE>"
        + "<TD><A HREF=\"javascript:alert('the port');\">Port</A></TD>"
        + "<TD>(int)<A HREF=\"javascript:alert('an int');\">value</A></TD></BODY></HTML>");

    assertTrue(page.contains("<H2>MBean View</H2>"));
    // The description held in an attribute name's javascript alert link moves under the name,
    // after a line break and two spaces.
    assertTrue(page.contains("<TD>Port</A><br>&nbsp;&nbsp;<i>the port</i></TD>"));
    // In a type cell such as "(int)" the description follows on the same line after a single
    // space.
    assertTrue(page.contains("<TD>(int)value</A> <i>an int</i></TD>"));
  }

  @Test
  void startDecidesWhichCallsAreAllowed() throws Exception {
    // A filter that was never started rejects a change to its hidden domains.
    assertThrows(IllegalStateException.class, () -> new DtvHttpFilter().addHiddenDomain("x"));

    DtvHttpFilter started = TestConsole.start().getBean(DtvHttpFilter.class);
    // Once started, the delegate and the port can no longer be changed.
    assertThrows(IllegalStateException.class, () -> started.setDelegate("x.Delegate"));
    assertThrows(IllegalStateException.class, () -> started.setPort(2021));

    DtvHttpFilter fresh = new DtvHttpFilter();
    fresh.startMBean();
    // Before any request, parsePage only swaps the title; no heading or style is added.
    assertEquals("<HTML><HEAD><title>" + DtvHttpFilterDelegate.TITLE + "</title></HEAD></HTML>",
        fresh.parsePage("<HTML><HEAD><TITLE>Before any request</TITLE></HEAD></HTML>"));
  }
}
