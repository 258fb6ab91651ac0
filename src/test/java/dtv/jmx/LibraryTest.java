/*
 * Exercises the console's classes through the calls other code makes on them: JmxAgent's name
 * lookups and invocations, ClassPathMBean's HTML listings, HtmlReportHelper's coloured cells and
 * an MBeanDescriptionHelper fed by MBeanInfoHelper. The JmxAgent tests rely on the shared console
 * that startConsole brings up, since they reach the ClassPath and HttpsServer beans it registers.
 * The other tests build their objects directly or in a small Spring context of their own. Expected
 * text is checked with contains or a regex, so absolute build paths do not matter.
 */
package dtv.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.jmx.html.HttpsServer;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library calls that other code makes on the console's classes.
 */
class LibraryTest {

  /**
   * Empty argument and signature arrays for invoking no-argument operations through JmxAgent.
   */
  private static final Object[] NONE = {};
  private static final String[] NO_TYPES = {};

  /**
   * TestConsole.start is synchronized and starts the console only once, so every test class shares
   * the same running console whichever class runs first.
   */
  @BeforeAll
  static void startConsole() throws Exception {
    TestConsole.start();
  }

  @Test
  void jmxAgentNamesFindsAndInvokesByPosName() throws Exception {
    // A bare name is placed in the General domain under the POS key, while a full object name such
    // as Other:type=Foo is kept as given.
    assertEquals(new ObjectName("General:POS=Foo"), JmxAgent.getObjectName("Foo"));
    assertEquals(new ObjectName("Other:type=Foo"), JmxAgent.getObjectName("Other:type=Foo"));
    // Lookup by POS name ignores case here, so classpath finds General:POS=ClassPath; an
    // unregistered name surfaces InstanceNotFoundException.
    assertEquals(new ObjectName("General:POS=ClassPath"),
        JmxAgent.getObjectInstance("classpath").getObjectName());
    assertThrows(InstanceNotFoundException.class, () -> JmxAgent.getObjectInstance("NoSuchBean"));

    // Invokes a real operation by its POS name with an explicit signature; the HTML result ends
    // each location with a br tag.
    Object locations = JmxAgent.invoke("ClassPath", "listConfigLocations",
        new Object[] {"log4j2.any.xml"}, new String[] {"java.lang.String"});
    assertTrue(((String) locations).contains("target/classes/log4j2.xml<br>"));
  }

  @Test
  void getIsAndSetOperationsFallBackToAttributes() throws Exception {
    // getBean on the already running context returns the live server, so values read through
    // JmxAgent can be compared with its own getters.
    HttpsServer server = TestConsole.start().getBean(HttpsServer.class);
    // getPort, isActive and setImageDirectory are invoked as operations but resolve to attribute
    // reads and writes on the server.
    assertEquals(server.getPort(), JmxAgent.invoke("HttpsServer", "getPort", NONE, NO_TYPES));
    assertEquals(Boolean.TRUE, JmxAgent.invoke("HttpsServer", "isActive", NONE, NO_TYPES));
    JmxAgent.invoke("HttpsServer", "setImageDirectory", new Object[] {"res/other"},
        new String[] {"java.lang.String"});
    assertEquals("res/other", server.getImageDirectory());
    // Restores the image directory so later tests on the shared console see the usual value.
    server.setImageDirectory("res/graphics");

    // A name that matches neither an operation nor an attribute comes back as a
    // ReflectionException wrapping NoSuchMethodException.
    ReflectionException missing = assertThrows(ReflectionException.class,
        () -> JmxAgent.invoke("HttpsServer", "getNothing", NONE, NO_TYPES));
    assertInstanceOf(NoSuchMethodException.class, missing.getTargetException());
  }

  @Test
  void classPathMBeanListsPackagesInDirectoriesAndJarsAsHtml() {
    ClassPathMBean classPath = new ClassPathMBean();
    // The file name is HTML-escaped and its spaces become nbsp, e.g. the apostrophes become &#39;
    // and the angle brackets &lt; and &gt;.
    String page = classPath.listConfigLocations("it's <x>.xml");
    assertTrue(page.startsWith("<font face=\"monospace\">Locations&nbsp;of&nbsp;file&nbsp;"
        + "&#39;it&#39;s&nbsp;&lt;x&gt;.xml&#39;:<br></font>"));

    // A package in a build directory lists its class files and its subdirectories, the latter with
    // a trailing slash.
    String directory = classPath.listPackageContents("dtv.jmx");
    assertTrue(directory.contains("target/classes/dtv/jmx/JmxAgent.class<br>"));
    assertTrue(directory.contains("target/classes/dtv/jmx/config/<br>"));
    // A package served from a jar lists entries in the jar! URL form, and the jar's META-INF
    // entries are left out.
    String jar = classPath.listPackageContents("javax.inject");
    assertTrue(jar.contains(".jar!/javax/inject/Inject.class<br>"));
    assertFalse(jar.contains("META-INF"));
    // listPackageLocations names the jar itself, ending at its jar! root.
    assertTrue(classPath.listPackageLocations("javax.inject").matches(".*file:\\S*javax\\.inject-1\\.jar!/<br>.*"));
  }

  @Test
  void htmlReportHelperColoursCellsByType() {
    HtmlReportHelper report = new HtmlReportHelper();
    report.createTableRow(new Object[] {"text", 0, 1, 2, 3, true, false, null});
    report.createTableCell("", HtmlReportHelper.BLACK);
    String html = report.toString();

    // split yields one more piece than there are td openings, hence the minus one.
    assertEquals(8, html.split("<td").length - 1);
    // Expected colours in cell order; the text and null patterns also check that the cell holds
    // that value, and the last one checks the white font of a black cell.
    String[] colours = {"#CCCCCC .*text", "#00BB00", "#FFFF00", "#FF0000", "#00BB00", "#CCCCCC",
        "#FFFFFF .*null", "#000000 .*color=#FFFFFF>&nbsp;"};
    String[] cells = html.split("<td");
    for (int i = 0; i < colours.length; i++) {
      // (?s) lets .* cross line breaks inside a cell, and the failing cell's markup becomes the
      // assertion message.
      assertTrue(cells[i + 1].matches("(?s).*bgcolor=" + colours[i] + ".*"), cells[i + 1]);
    }
  }

  @Test
  void descriptionHelperDescribesFromTheConfig() throws Exception {
    // A context of its own with MBeanInfoHelper next to the description bean, so the descriptions
    // come from the config that helper reads; try-with-resources closes it.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
        MBeanInfoHelper.class, ClassPathDescription.class)) {
      ClassPathDescription description = context.getBean(ClassPathDescription.class);

      assertEquals("Diagnoses class path and other resource problems", description.getMBeanDescription());
      java.lang.reflect.Method method = ClassPathMBean.class.getMethod("listPackageContents", String.class);
      assertEquals("Lists the resources of a package", description.getOperationDescription(method));
      assertEquals("package", description.getOperationParameterName(method, 0));
      // Methods and attributes absent from the config give an empty string, not null or an
      // exception.
      assertEquals("", description.getOperationDescription(Object.class.getMethod("toString")));
      assertEquals("", description.getAttributeDescription("Missing"));
    }
  }

  /** The descriptions of ClassPathMBean. */
  static class ClassPathDescription extends MBeanDescriptionHelper {
    /**
     * Binds the helper to ClassPathMBean, whose config entries supply the descriptions asserted
     * above.
     */
    ClassPathDescription() {
      super(ClassPathMBean.class);
    }
  }
}
