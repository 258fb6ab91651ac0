package dtv.jmx;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the management console.
 */
public class JmxConsole {

  /**
   * Builds the console's Spring context and registers and starts its MBeans.
   *
   * @return the context
   */
  public static AnnotationConfigApplicationContext start() {
    // Creating the context builds every bean, including the HTTPS server, whose key store is made
    // here if it is missing.
    AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(JmxConsoleConfig.class);
    // The context creates the MBeans; this helper registers and starts them in priority order.
    context.getBean(JmxAgentStartupHelper.class).run();
    return context;
  }

  /**
   * Starts the console; it runs until the process is ended.
   *
   * @param argArgs not used
   */
  public static void main(String[] argArgs) {
    start();
  }
}
