/*
 * Builds one MBeanInfoHelper from a test config and checks the MBeanInfo it assembles for each
 * class name: attribute order and flags, operation signatures and impacts, and the results for
 * repeated or absent classes. readTestConfig redirects the context class loader only while the
 * private constructor runs, then restores it. Every test reads the same helper in helper_.
 */
package dtv.jmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MBeanInfo that MBeanInfoHelper builds from a config file, here MBeanInfoTestConfig.xml
 * served under the name of MBeanInfoConfig.xml.
 */
class MBeanInfoHelperTest {

  /**
   * Set once in readTestConfig and only read by the tests.
   */
  private static MBeanInfoHelper helper_;

  @BeforeAll
  static void readTestConfig() throws Exception {
    ClassLoader original = Thread.currentThread().getContextClassLoader();
    // The anonymous loader delegates to the original and only renames one resource, so other
    // lookups behave as before.
    Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
      @Override
      public URL getResource(String argName) {
        return super.getResource("MBeanInfoConfig.xml".equals(argName) ? "MBeanInfoTestConfig.xml" : argName);
      }
    });
    try {
      // The constructor is not public, so reflection with setAccessible is needed; it must run
      // while the redirecting loader is in place.
      Constructor<MBeanInfoHelper> constructor = MBeanInfoHelper.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      helper_ = constructor.newInstance();
    } finally {
      // Restored in finally, so a failing constructor does not leave later tests with the
      // redirecting loader.
      Thread.currentThread().setContextClassLoader(original);
    }
  }

  @Test
  void attributesComeInReverseOrderWithTheirFlags() {
    MBeanInfo info = helper_.getMBeanInfo("test.Sample");
    MBeanAttributeInfo[] attributes = info.getAttributes();

    assertEquals("sample", info.getDescription());
    assertEquals("test.Sample", info.getClassName());
    // Attributes come back last declared first, so index 2 is the first attribute in the file.
    assertArrayEquals(new String[] {"Label", "Active", "Count"},
        Arrays.stream(attributes).map(MBeanAttributeInfo::getName).toArray());
    assertEquals("int", attributes[2].getType());
    assertEquals("first", attributes[2].getDescription());
    assertTrue(attributes[2].isReadable() && attributes[2].isWritable() && !attributes[2].isIs());
    // the unknown tag Colour is warned about and skipped
    assertTrue(attributes[1].isIs() && attributes[1].isReadable() && !attributes[1].isWritable());
    // "yes" is not a boolean, so Readable keeps its default
    assertFalse(attributes[0].isReadable());
  }

  @Test
  void operationsKeepTheirSignatureOrderAndImpact() {
    MBeanOperationInfo[] operations = helper_.getMBeanInfo("test.Sample").getOperations();

    // Operations keep file order; one without an impact reports UNKNOWN, and parameters keep their
    // declared names and full type names.
    assertEquals("look", operations[0].getName());
    assertEquals(MBeanOperationInfo.UNKNOWN, operations[0].getImpact());
    assertEquals("int", operations[0].getReturnType());
    assertEquals(MBeanOperationInfo.ACTION, operations[1].getImpact());
    assertEquals("times", operations[1].getSignature()[0].getName());
    assertEquals("java.lang.String", operations[1].getSignature()[1].getType());
  }

  @Test
  void laterEntryOfAClassWinsAndUnknownClassesHaveNone() {
    // When a class appears twice the later entry replaces the earlier, and a class absent from the
    // config gives null rather than an empty MBeanInfo.
    assertEquals("later", helper_.getMBeanInfo("test.Twice").getDescription());
    assertNull(helper_.getMBeanInfo(String.class));
  }
}
