/*
 * Runs standalone HttpsServer instances on ports of their own, apart from the shared console, to
 * check password accounts, authentication methods added by class name, the key store password in
 * clear or encrypted form, and the moves between ONLINE, STOPPING and OFFLINE. newServer
 * configures a server and assertRunsWith drives a full start and stop. Waiting uses polling
 * helpers that give up quietly, so the state assertions after them decide the outcome.
 */
package dtv.jmx.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.jmx.TestConsole;
import dtv.util.crypto.EncString;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HttpsServer's accounts, key store password and states, on servers of their own.
 */
class HttpsServerTest {

  /**
   * The servers below use the console's key store file and password, so the console is started
   * first.
   */
  @BeforeAll
  static void makeKeyStore() throws Exception {
    TestConsole.start();
  }

  @Test
  void basicPasswordAuthenticationComparesPasswordsOfTheUser() {
    // A second password for the same user replaces the first, so only pw authenticates; user names
    // compare with case, and a byte form of the password matches its char form.
    BasicPasswordAuthentication auth = new BasicPasswordAuthentication();
    auth.add("ops", EncString.valueOf("old".toCharArray()));
    auth.add("ops", EncString.valueOf("pw".toCharArray()));

    assertTrue(auth.authenticate("ops", EncString.valueOf("pw".getBytes(StandardCharsets.UTF_8)), null));
    assertFalse(auth.authenticate("ops", EncString.valueOf("old".toCharArray()), null));
    assertFalse(auth.authenticate("OPS", EncString.valueOf("pw".toCharArray()), null));
  }

  @Test
  void authenticationMethodsAreAddedByClassName() {
    HttpsServer server = new HttpsServer();
    // An unloadable class name is ignored rather than thrown, and with no method in place the
    // challenge is refused.
    server.addAuthenticationMethod("no.such.Authenticator");
    assertFalse(server.checkChallengeResponse("ops", EncString.valueOf("pw".toCharArray())));

    server.addAuthenticationMethod(BasicPasswordAuthentication.class.getName());
    server.addBasicAuthentication("ops", "pw");
    assertTrue(server.checkChallengeResponse("ops", EncString.valueOf("pw".toCharArray())));
  }

  @Test
  void keyStorePasswordInClearOpensTheKeyStore() throws Exception {
    assertRunsWith(TestConsole.KEY_STORE_PASSWORD);
  }

  @Test
  void keyStorePasswordEncryptedForTheConfigKeySetOpensTheKeyStore() throws Exception {
    // A random 16-byte AES key, set Base64-encoded as dtv.crypto.config.key, from which the server
    // must decrypt its key store password for the test to pass.
    byte[] key = new byte[16];
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(key);
    System.setProperty("dtv.crypto.config.key", Base64.getEncoder().encodeToString(key));
    // AES-GCM with a 128-bit tag and a 12-byte IV; doFinal appends the tag to the ciphertext.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    byte[] encrypted = cipher.doFinal(TestConsole.KEY_STORE_PASSWORD.getBytes(StandardCharsets.UTF_8));
    // The value given to the server is a 12-byte IV slot followed by ciphertext and tag,
    // Base64-encoded; arraycopy writes only after that slot.
    byte[] text = new byte[iv.length + encrypted.length];
    System.arraycopy(encrypted, 0, text, iv.length, encrypted.length);
    try {
      assertRunsWith(Base64.getEncoder().encodeToString(text));
    } finally {
      // Cleared in finally, so later tests that pass the password in clear see no config key.
      System.clearProperty("dtv.crypto.config.key");
    }
  }

  @Test
  void serverThatCannotBindGoesOfflineUnserved() throws Exception {
    // Holding the port open makes the server's bind fail; it must still reach OFFLINE and have
    // served no client.
    try (ServerSocket busy = new ServerSocket(0)) {
      HttpsServer server = newServer(TestConsole.KEY_STORE_PASSWORD, busy.getLocalPort());
      server.start();
      TestConsole.awaitState(server, HttpsServer.OFFLINE);
      assertEquals("OFFLINE", server.getStateString());
      assertEquals(0, server.getServedClientCount());
    }
  }

  @Test
  void stopWaitsForEveryConnectedClient() throws Exception {
    HttpsServer server = newServer(TestConsole.KEY_STORE_PASSWORD, TestConsole.freePort());
    server.start();
    TestConsole.awaitState(server, HttpsServer.ONLINE);
    Socket[] clients = new Socket[3];
    for (int i = 0; i < clients.length; i++) {
      // Waiting after each connect makes sure each socket is counted before the next one opens.
      clients[i] = new Socket("localhost", server.getPort());
      awaitClients(server, i + 1);
    }
    try (Socket last = clients[2]) {
      // After stop with clients still connected the server stays STOPPING; closing two of three
      // leaves one, and the 200 ms pause checks the state does not drop early.
      server.stop();
      clients[0].close();
      clients[1].close();
      awaitClients(server, 1);
      Thread.sleep(200);
      assertEquals("STOPPING", server.getStateString());
    }
    // The try block has closed the last socket, which lets the server finish stopping.
    TestConsole.awaitState(server, HttpsServer.OFFLINE);
    assertEquals("OFFLINE", server.getStateString());
  }

  /**
   * Polls up to 100 times at 50 ms, about five seconds, and returns without failing if the count
   * never arrives.
   */
  private static void awaitClients(HttpsServer argServer, int argCount) throws InterruptedException {
    for (int i = 0; (i < 100) && (argServer.getActiveClientCount() != argCount); i++) {
      Thread.sleep(50);
    }
  }

  /**
   * Key store, password and port are set before start; the server is not started here.
   */
  private static HttpsServer newServer(String argKeyStorePassword, int argPort) {
    HttpsServer server = new HttpsServer();
    server.setKeyStore(TestConsole.KEY_STORE);
    server.setKeyStorePassword(argKeyStorePassword);
    server.setPort(argPort);
    return server;
  }

  /** Starts a server with the password, refuses a port change while online, and stops it. */
  private static void assertRunsWith(String argKeyStorePassword) throws Exception {
    HttpsServer server = newServer(argKeyStorePassword, TestConsole.freePort());
    server.start();
    TestConsole.awaitState(server, HttpsServer.ONLINE);
    assertEquals("ONLINE", server.getStateString());
    // setPort throws IllegalStateException while the server is ONLINE.
    assertThrows(IllegalStateException.class, () -> server.setPort(TestConsole.freePort()));

    server.stop();
    TestConsole.awaitState(server, HttpsServer.OFFLINE);
    assertEquals("OFFLINE", server.getStateString());
  }
}
