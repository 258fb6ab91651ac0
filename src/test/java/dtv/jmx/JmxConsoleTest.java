/*
 * End-to-end tests of the console over HTTPS on a test port, plus one test of the startup helper
 * in its own Spring context. TestConsole starts the console once and supplies the socket, request
 * and authorization helpers. State changed by one test, such as a hidden domain or an HttpsServer
 * setting, stays for the others, so a test that changes a setting restores it afterwards. STARTED
 * collects the names of RecordingMBeans in the order their startMBean runs.
 */
package dtv.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.jmx.TestConsole.Response;
import dtv.jmx.html.HttpsServer;

import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import mx4j.AbstractDynamicMBean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The console's jobs, over HTTPS on a test port, through the context as JmxConsole builds it.
 */
class JmxConsoleTest {

  /**
   * Names in the order RecordingMBean.startMBean was called; it is static because the beans are
   * built by the Spring context.
   */
  private static final List<String> STARTED = new ArrayList<>();

  @BeforeAll
  static void startConsole() throws Exception {
    TestConsole.start();
  }

  @Test
  void startRegistersEachMBeanByNameAndStartsIt() throws Exception {
    // Each bean is expected under the object name "General:POS=" followed by its name.
    for (String name : new String[] {"HttpsServer", "ClassPath", "DtvHttpFilter"}) {
      assertEquals(new ObjectName("General:POS=" + name),
          JmxAgent.getObjectInstance(name).getObjectName());
    }
    assertEquals("ONLINE", JmxAgent.getServerInstance()
        .getAttribute(JmxAgent.getObjectName("HttpsServer"), "StateString"));
    assertEquals(Boolean.TRUE, JmxAgent.getServerInstance()
        .getAttribute(JmxAgent.getObjectName("DtvHttpFilter"), "Started"));
  }

  @Test
  void startupHelperStartsInPriorityOrderAndGoesOnPastAFailure() throws Exception {
    // The beans are registered as third, first, failing, so the expected order of 1, 2, 3 can only
    // come from their priorities and not from the order of registration.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(JmxAgentStartupHelper.class);
    context.registerBean("third", RecordingMBean.class, () -> new RecordingMBean("OrderThird", 3));
    context.registerBean("first", RecordingMBean.class, () -> new RecordingMBean("OrderFirst", 1));
    context.registerBean("failing", RecordingMBean.class, () -> new RecordingMBean("OrderFailing", 2));
    context.refresh();
    context.getBean(JmxAgentStartupHelper.class).run();

    // The priority 2 bean throws in startMBean, yet the priority 3 bean still starts, and the
    // failing bean stays registered.
    assertEquals(List.of("OrderFirst", "OrderFailing", "OrderThird"), STARTED);
    assertTrue(JmxAgent.getServerInstance().isRegistered(JmxAgent.getObjectName("OrderFailing")));
  }

  @Test
  void loginNeedsTheAccount() throws Exception {
    // With no Authorization header, the server answers 401 with a Basic challenge.
    Response anonymous = TestConsole.send("GET / HTTP/1.1\r\n\r\n");
    assertEquals(401, anonymous.status);
    assertTrue(anonymous.header("WWW-Authenticate").startsWith("Basic realm="));
    assertEquals(401, TestConsole.send("GET / HTTP/1.1\r\n"
        + TestConsole.authorization(TestConsole.USER, "wrong") + "\r\n").status);
    // Basic credentials holding only the user name, with no colon and no password, are refused as
    // well.
    assertEquals(401, TestConsole.send("GET / HTTP/1.1\r\nAuthorization: Basic "
        + Base64.getEncoder().encodeToString(TestConsole.USER.getBytes(StandardCharsets.UTF_8)) + "\r\n\r\n").status);
    assertEquals(200, TestConsole.get("/").status);
  }

  @Test
  void homePageListsTheMBeansByDomainWithoutHiddenDomains() throws Exception {
    // Hides the JMX implementation domain; it stays hidden for the rest of the run.
    JmxAgent.invoke("HttpsServer", "addHiddenDomain", new Object[] {"JMImplementation"},
        new String[] {"java.lang.String"});
    String page = TestConsole.get("/").body;

    assertTrue(page.contains("<LI><STRONG>General</STRONG>"));
    assertTrue(page.contains("<A HREF=\"/ViewObjectRes//General:POS=ClassPath\">ClassPath</A>"
        + " &nbsp; <small>Diagnoses class path and other resource problems</small>"));
    assertTrue(page.contains(">HttpsServer</A>") && page.contains(">DtvHttpFilter</A>"));
    assertFalse(page.contains("JMImplementation"));
  }

  @Test
  void mbeanPageShowsAttributesWithValuesAndOperations() throws Exception {
    String page = TestConsole.get("/ViewObjectRes//General:POS=HttpsServer").body;

    assertTrue(page.contains("<B>StateString</B>"));
    assertTrue(page.contains(">ONLINE</font>"));
    // The test port comes from the "jmx.port" system property and is shown as an attribute value.
    assertTrue(page.contains(">" + System.getProperty("jmx.port") + "</font>"));
    // Form inputs are named attribute name, then "+", then type, which SetForm and InvokeAction
    // read back.
    assertTrue(page.contains("NAME=\"ImageDirectory+java.lang.String\" VALUE=\"res/graphics\""));
    assertTrue(page.contains("<FORM ACTION=/InvokeAction//General:POS=HttpsServer/action=stop METHOD=GET>"));
    assertTrue(page.contains("NAME=\"domain+java.lang.String\""));
  }

  @Test
  void setFormAppliesTheWholeFormAndShowsAConversionError() throws Exception {
    HttpsServer server = TestConsole.start().getBean(HttpsServer.class);
    String heading = server.getHeadingMessageFormat();
    String page = TestConsole.get("/ViewObjectRes//General:POS=HttpsServer").body;
    // Takes the SetForm form from its start up to the first "</FORM>" on the page.
    String form = page.substring(page.indexOf("<FORM ACTION=/SetForm"), page.indexOf("</FORM>"));
    // Apply as a browser sends it: every input of the form with the value shown, one changed
    StringBuilder query = new StringBuilder();
    // Captures each text input's name and shown value; "&amp;" is unescaped last, so "&amp;lt;"
    // becomes "&lt;" and not "<".
    Matcher input = Pattern.compile("<INPUT TYPE=\"text\" NAME=\"([^\"]+)\" VALUE=\"([^\"]*)\"").matcher(form);
    while (input.find()) {
      String value = input.group(1).startsWith("HeadingMessageFormat+") ? "<H1>{0} applied</H1>"
          : input.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
      // The first pair gets "?" and the rest "&"; URL encoding turns the "+" in
      // "Style+java.lang.String" into "%2B", which the next assertion checks.
      query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(input.group(1), StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
    try {
      assertTrue(query.toString().contains("Style%2Bjava.lang.String=%3Cstyle%3E"));
      String applied = TestConsole.get("/SetForm//General:POS=HttpsServer" + query).body;
      assertTrue(applied.contains("<H1>HttpsServer applied</H1>"));
      // A full form must apply without any "not set" message and without a 5xx status heading.
      assertFalse(applied.contains("not set") || applied.contains("<H3>5"));
      assertEquals("<H1>{0} applied</H1>", server.getHeadingMessageFormat());
    } finally {
      // Restores the heading because the server bean is shared with the other tests.
      server.setHeadingMessageFormat(heading);
    }

    // "ten" cannot be read as int, so a 400 page with the conversion error is expected and the
    // count stays at 10.
    String error = TestConsole.get("/SetForm//General:POS=HttpsServer?MaxActiveClientCount%2Bint=ten").body;
    assertTrue(error.contains("<H3>400 Bad Request</H3><P>Cannot convert the String \"ten\" to int"));
    assertFalse(error.contains("not set"));
    assertEquals(10, server.getMaxActiveClientCount());
  }

  @Test
  void invokeActionShowsTheResultOrTheError() throws Exception {
    // The operation is named both in the path and in the "action" parameter; its argument is
    // "filename+java.lang.String".
    String page = TestConsole.get("/InvokeAction//General:POS=ClassPath/action=listConfigLocations"
        + "?action=listConfigLocations&filename%2Bjava.lang.String=MBeanInfoConfig.xml").body;
    assertTrue(page.contains("target/classes/MBeanInfoConfig.xml<br>"));

    String error = TestConsole.get("/InvokeAction//General:POS=HttpsServer/action=addAuthenticationMethod"
        + "?action=addAuthenticationMethod&method%2Bjava.lang.String=x").body;
    // addAuthenticationMethod is refused with 572 while the server runs.
    assertTrue(error.contains("<H3>572 MBean Failure</H3>"));
    assertTrue(error.contains("Stop server before carrying out this operation"));
  }

  @Test
  void requestGetDomainAnswersTheDefaultDomain() throws Exception {
    // The body is the default domain followed by a colon.
    assertEquals(JmxAgent.getServerInstance().getDefaultDomain() + ":",
        TestConsole.get("/Request/getDomain").body);
  }

  @Test
  void imagesAreServedFromTheImageDirectoryOnly() throws Exception {
    assertEquals("image/png", TestConsole.get("/img/splash2.png").header("Content-Type"));
    Response icon = TestConsole.get("/favicon.ico");
    assertEquals(200, icon.status);
    assertEquals("image/x-icon", icon.header("Content-Type"));
    // A path that climbs out of the image directory gets 403, and a missing image gets 404.
    assertEquals(403, TestConsole.get("/img/../../pom.xml").status);
    assertEquals(404, TestConsole.get("/img/missing.png").status);
  }

  @Test
  void logShowsTheServerLogWithItsAccessLines() throws Exception {
    // Makes a request first so that an access line exists to be found in the log.
    TestConsole.get("/Request/getDomain");
    Response log = TestConsole.get("/log/jmx.log");

    assertEquals("text/plain", log.header("Content-Type"));
    assertTrue(log.body.contains(" - tester \"GET /Request/getDomain\" 200"));
    assertEquals(403, TestConsole.get("/log/../pom.xml").status);
  }

  @Test
  void keptAliveConnectionServesTwoRequestsAndOthersGet400() throws Exception {
    String keepAlive = "Connection: keep-alive\r\n" + TestConsole.authorization(TestConsole.USER,
        TestConsole.PASSWORD) + "\r\n";
    try (Socket socket = TestConsole.connect()) {
      Response first = TestConsole.send(socket, "GET /Request/getDomain HTTP/1.1\r\n" + keepAlive);
      // With keep-alive, the response echoes the header and the same socket then serves a second
      // request.
      assertEquals("keep-alive", first.header("Connection"));
      assertEquals(200, TestConsole.send(socket, "GET / HTTP/1.1\r\n" + keepAlive).status);
    }
    // POST is answered with 400, as is an unknown path; without keep-alive no Connection header is
    // sent.
    assertEquals(400, TestConsole.send("POST / HTTP/1.1\r\n" + keepAlive).status);
    assertEquals(400, TestConsole.get("/nowhere").status);
    assertNull(TestConsole.get("/").header("Connection"));
  }

  /** An MBean that records its start, and fails it when its name says so. */
  static class RecordingMBean extends AbstractDynamicMBean implements IDtvMBean {
    private final String name_;
    private final int priority_;

    RecordingMBean(String argName, int argPriority) {
      name_ = argName;
      priority_ = argPriority;
    }

    @Override
    public int compareTo(IDtvMBean argOther) {
      // Orders by priority ascending; Integer.compare gives the sign without the overflow a
      // subtraction could cause.
      return Integer.compare(priority_, argOther.getPriority());
    }

    @Override
    public String getName() {
      return name_;
    }

    @Override
    public int getPriority() {
      return priority_;
    }

    /**
     * Name and priority are fixed in the constructor, so both setters ignore their argument.
     */
    @Override
    public void setName(String argName) {
    }

    @Override
    public void setPriority(int argPriority) {
    }

    @Override
    public void startMBean() {
      // The name is recorded before the throw, so a failing bean still appears in STARTED.
      STARTED.add(name_);
      if (name_.contains("Failing")) {
        throw new IllegalStateException("failing on purpose");
      }
    }
  }
}
