package dtv.jmx;

import dtv.jmx.html.HttpsServer;
import dtv.util.crypto.EncString;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The console's Spring context: the MBeans, each with the name it is registered under
 * (General:POS=&lt;name&gt;) and the priority that orders their start, and the
 * JmxAgentStartupHelper that registers and starts them.
 *
 * <p>
 * HttpsServer's settings are read from system properties or the environment: jmx.port,
 * jmx.keyStorePassword, jmx.user and jmx.password; its key store file is its own setting,
 * javax.net.ssl.keyStore. A key store that is missing is made with keytool.
 */
@Configuration
@Import({MBeanInfoHelper.class, JmxAgentStartupHelper.class})
public class JmxConsoleConfig {

  /**
   * The filter, started first.
   *
   * @return the filter
   */
  @Bean
  public DtvHttpFilter dtvHttpFilter() {
    DtvHttpFilter filter = new DtvHttpFilter();
    filter.setName("DtvHttpFilter");
    // Priority orders the start, lowest first, so the filter starts before the class path MBean
    // (2) and the HTTPS server (3).
    filter.setPriority(1);
    return filter;
  }

  /**
   * The class path MBean, started second.
   *
   * @return the MBean
   */
  @Bean
  public ClassPathMBean classPathMBean() {
    ClassPathMBean classPath = new ClassPathMBean();
    classPath.setName("ClassPath");
    classPath.setPriority(2);
    return classPath;
  }

  /**
   * The HTTPS server, started last, with its one account.
   *
   * @param argPort the port to listen on
   * @param argKeyStorePassword the key store password
   * @param argUser the login of the account
   * @param argPassword the password of the account
   * @return the server
   * @throws IOException if the key store is missing and cannot be made
   * @throws InterruptedException if interrupted while the key store is made
   */
  @Bean
  public HttpsServer httpsServer(@Value("${jmx.port:2020}") int argPort,
      @Value("${jmx.keyStorePassword:changeit}") String argKeyStorePassword,
      @Value("${jmx.user:admin}") String argUser, @Value("${jmx.password:admin}") String argPassword)
      throws IOException, InterruptedException {
    HttpsServer server = new HttpsServer();
    server.setName("HttpsServer");
    // The highest priority here, so the server starts after the filter and the class path MBean.
    server.setPriority(3);
    server.setPort(argPort);
    server.setKeyStorePassword(argKeyStorePassword);
    // The server has this one account: jmx.user and jmx.password, both "admin" unless set.
    server.addBasicAuthentication(argUser, EncString.valueOf(argPassword.toCharArray()));

    // The path is the server's own key store setting, not a bean parameter.
    File keyStore = new File(server.getKeyStore());
    if (!keyStore.exists()) {
      // The parent directories are made first so keytool can write into a directory that does not
      // exist yet.
      keyStore.getAbsoluteFile().getParentFile().mkdirs();
      // This runs the keytool of the running JVM, not one on the PATH. The key gets the store's
      // password and the alias the server reads, so the server can open it. It is a self-signed
      // RSA key for CN=localhost, valid 3650 days, and keytool's output goes to the console.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", argKeyStorePassword,
          "-keypass", argKeyStorePassword, "-alias", server.getKeyAlias(), "-keyalg", "RSA",
          "-validity", "3650", "-dname", "CN=localhost").inheritIO().start();
      // This blocks until keytool ends. A non-zero exit means there is no usable store, so bean
      // creation fails and the context does not start.
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool could not make the key store " + keyStore);
      }
    }
    return server;
  }
}
