package dtv.jmx;

import dtv.jmx.html.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the console once for all tests, as JmxConsole.main does, with its settings given at
 * start, and talks HTTPS to it, trusting the certificate of its key store.
 */
public final class TestConsole {

  public static final String USER = "tester";
  /** A password with a colon, which Basic credentials keep after the first one. */
  public static final String PASSWORD = "s3cret:pw";
  public static final String KEY_STORE = "target/test.keystore";
  public static final String KEY_STORE_PASSWORD = "storepass";

  private static AnnotationConfigApplicationContext context_;
  private static int port_;

  private TestConsole() {
  }

  /** Starts the console unless it runs, and waits until its server is online. */
  public static synchronized AnnotationConfigApplicationContext start() throws Exception {
    // Only the first call starts the console; later calls return the same context, and
    // synchronized keeps two tests from both starting it.
    if (context_ == null) {
      port_ = freePort();
      // The console reads these properties when it starts, so they must be set first.
      System.setProperty("jmx.port", String.valueOf(port_));
      System.setProperty("jmx.user", USER);
      System.setProperty("jmx.password", PASSWORD);
      System.setProperty("jmx.keyStorePassword", KEY_STORE_PASSWORD);
      System.setProperty("javax.net.ssl.keyStore", KEY_STORE);
      context_ = JmxConsole.start();
      // Blocks until requests can be served, up to about ten seconds.
      awaitState(context_.getBean(HttpsServer.class), HttpsServer.ONLINE);
    }
    return context_;
  }

  public static int freePort() throws IOException {
    // Port 0 lets the system pick an unused port, which is released again when the socket closes.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  public static void awaitState(HttpsServer argServer, int argState) throws InterruptedException {
    // Gives up silently after 100 tries of 100 ms, about ten seconds; callers assert the state
    // themselves.
    for (int i = 0; (i < 100) && (argServer.getState() != argState); i++) {
      Thread.sleep(100);
    }
  }

  /** Opens a connection to the console. */
  public static Socket connect() throws Exception {
    // The console's own key store serves as trust store, so its certificate verifies without the
    // JDK's default trust.
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(KEY_STORE)) {
      keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext ssl = SSLContext.getInstance("TLS");
    // No key managers, so the client shows no certificate of its own.
    ssl.init(null, trust.getTrustManagers(), null);
    return ssl.getSocketFactory().createSocket("localhost", port_);
  }

  /** The Authorization header line of the given account. */
  public static String authorization(String argUser, String argPassword) {
    String login = argUser + ":" + argPassword;
    return "Authorization: Basic "
        + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)) + "\r\n";
  }

  /** GETs a path with the console's account on a connection of its own. */
  public static Response get(String argPath) throws Exception {
    return send("GET " + argPath + " HTTP/1.1\r\n" + authorization(USER, PASSWORD) + "\r\n");
  }

  /** Sends a request on a connection of its own. */
  public static Response send(String argRequest) throws Exception {
    try (Socket socket = connect()) {
      return send(socket, argRequest);
    }
  }

  /** Sends a request on the given connection and reads the response. */
  public static Response send(Socket argSocket, String argRequest) throws IOException {
    // ISO-8859-1 turns each char into exactly one byte.
    argSocket.getOutputStream().write(argRequest.getBytes(StandardCharsets.ISO_8859_1));
    InputStream in = argSocket.getInputStream();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // Reads one byte at a time so no byte of the body is taken before the head ends.
    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
      int next = in.read();
      if (next < 0) {
        throw new EOFException("closed without a response");
      }
      head.write(next);
    }
    Response response = new Response();
    response.head = head.toString(StandardCharsets.ISO_8859_1);
    // The status is the second word of the status line, for example 200 from "HTTP/1.1 200 OK".
    response.status = Integer.parseInt(response.head.split(" ")[1]);
    // The response must carry Content-Length; otherwise the head stays unchanged and parseInt
    // throws.
    String length = response.head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
    // Exactly Content-Length bytes are read, which leaves the connection at the next response.
    response.body = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
    return response;
  }

  /** A response: its status, its status line and headers, and its body. */
  public static final class Response {
    public int status;
    public String head;
    public String body;

    /** Gets a header's value, or null. */
    public String header(String argName) {
      // Names match case-sensitively, and the first matching line wins.
      for (String line : head.split("\r\n")) {
        if (line.startsWith(argName + ": ")) {
          return line.substring(argName.length() + 2);
        }
      }
      return null;
    }
  }
}
