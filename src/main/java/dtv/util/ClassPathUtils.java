package dtv.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Finds resources on the class path, in directories and in jars.
 */
public final class ClassPathUtils {

    private ClassPathUtils() {
    }

    /**
     * Gets every class path location of a configuration file, for each extension in turn.
     *
     * @param argBaseName the file name up to its extension, with the dot, such as "system."
     * @param argExtensions the extensions to look for, such as "xml"
     * @return the locations, in class path order
     */
    public static URL[] getConfigUrlList(String argBaseName, String[] argExtensions) {
        List<URL> urls = new ArrayList<>();
        for (String extension : argExtensions) {
            // Results are grouped by extension in the order given, then in class path order.
            urls.addAll(getResources(argBaseName + extension));
        }
        return urls.toArray(new URL[0]);
    }

    /**
     * Gets every resource that stands directly in a package, in every class path location of the
     * package.
     *
     * @param argPackage the package name, such as "dtv.jmx"
     * @return the resources of the package
     */
    public static URL[] getPackageContents(String argPackage) {
        String path = toPath(argPackage);
        List<URL> contents = new ArrayList<>();
        try {
            for (URL location : getResources(path)) {
                if ("jar".equals(location.getProtocol())) {
                    // For a package in a jar, the jar's entries are filtered to that package.
                    JarFile jar = ((JarURLConnection) location.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        // Direct entries only: a file, or a directory with its one closing slash
                        if (entry.getName().matches(Pattern.quote(path) + "/[^/]+/?")) {
                            // The leading '/' resolves against the jar URL, giving the entry's URL
                            // inside the same jar.
                            contents.add(new URL(location, "/" + entry.getName()));
                        }
                    }
                } else {
                    // listFiles returns null for a non-directory or on an I/O error; that case is
                    // taken as empty. Subdirectories are listed too, as in the jar case.
                    File[] files = new File(location.toURI()).listFiles();
                    for (File file : (files == null) ? new File[0] : files) {
                        contents.add(file.toURI().toURL());
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            // Checked failures become unchecked, so callers need not declare them.
            throw new IllegalStateException(ex);
        }
        return contents.toArray(new URL[0]);
    }

    /**
     * Gets every class path root that holds a package.
     *
     * @param argPackage the package name, such as "dtv.jmx"
     * @return the roots, such as a classes directory or "jar:file:/a.jar!/"
     */
    public static URL[] getPackageLocations(String argPackage) {
        String path = toPath(argPackage);
        List<URL> roots = new ArrayList<>();
        for (URL location : getResources(path)) {
            String form = location.toExternalForm();
            // The root is everything before the last occurrence of the path:
            // "jar:file:/a.jar!/dtv/jmx" gives "jar:file:/a.jar!/".
            int end = form.lastIndexOf(path);
            try {
                roots.add(new URL(form.substring(0, end)));
            } catch (MalformedURLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return roots.toArray(new URL[0]);
    }

    private static List<URL> getResources(String argName) {
        try {
            // This returns every match the class's own loader sees, not only the first.
            return Collections.list(ClassPathUtils.class.getClassLoader().getResources(argName));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String toPath(String argPackage) {
        // "dtv.jmx" becomes "dtv/jmx".
        return argPackage.replace('.', '/');
    }
}
