package dtv.jmx;

import dtv.util.ClassPathUtils;
import dtv.util.StringUtils;

import java.net.URL;

/**
 * MBean that can be used to diagnose class path and other resource problems.
 */
public class ClassPathMBean extends AbstractDtvMBean {

  /**
   * Get a list of all locations of a configuration file. The part of the file name before the first
   * dot is used as the base name and the part after the last dot as the extension.
   * 
   * @param argFilename the file name to list locations for
   * 
   * @return the formatted string
   */
  public String listConfigLocations(String argFilename) {
    // For "system.properties.xml" the base name is "system." and the extension "xml"; middle parts
    // are ignored.
    String[] parts = StringUtils.split(argFilename, '.');

    // With no dot, the single part serves as both base name and extension.
    String ext = parts[parts.length - 1];
    String baseName = parts[0] + ".";

    URL[] locations = ClassPathUtils.getConfigUrlList(baseName, new String[] {ext});

    StringBuilder sb = new StringBuilder();
    sb.append("Locations of file '").append(argFilename).append("':\n");
    for (URL url : locations) {
      sb.append("    ").append(url.toExternalForm()).append("\n");
    }

    // The text is escaped and line breaks turned into "<br>" so URLs display literally in the
    // console.
    return toHtmlString(sb);
  }

  /**
   * Get a list of the contents of a package.
   * 
   * @param argPackage the package to list contents for
   * 
   * @return the formatted string
   */
  public String listPackageContents(String argPackage) {
    StringBuilder sb = new StringBuilder();
    URL[] packageLocations = ClassPathUtils.getPackageContents(argPackage);
    sb.append("Contents of package '").append(argPackage).append("':\n");
    for (URL url : packageLocations) {
      sb.append("    ").append(url.toExternalForm()).append("\n");
    }

    return toHtmlString(sb);
  }

  /**
   * Get a list of all locations containing a package.
   * 
   * @param argPackage the package to list locations for
   * 
   * @return the formatted string
   */
  public String listPackageLocations(String argPackage) {
    StringBuilder sb = new StringBuilder();
    URL[] packageLocations = ClassPathUtils.getPackageLocations(argPackage);
    sb.append("Locations containing package '").append(argPackage).append("':\n");
    for (URL url : packageLocations) {
      sb.append("    ").append(url.toExternalForm()).append("\n");
    }

    return toHtmlString(sb);
  }
}
