/*
 * Feeds HttpRequest raw request text from an in-memory stream and checks what each readFrom call
 * parses: method, path, version, headers, keep-alive and content length. The first test reads
 * three requests into one object in turn, so nothing of one request may linger into the next. The
 * second test checks that a bad request line, an unknown method, a header without a colon and a
 * non-numeric length are each refused.
 */
package dtv.jmx.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Requests read by HttpRequest as ConnectionHandler reads them: one object refilled for each
 * request of a connection.
 */
class HttpRequestTest {

  /**
   * ISO-8859-1 turns each char into exactly one byte, as raw header text is read.
   */
  private static InputStream stream(String argText) {
    return new ByteArrayInputStream(argText.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  void requestsOfAKeptAliveConnectionRefillOneObject() throws Exception {
    // The five body bytes sit right before the third request line, so readFrom must consume
    // exactly Content-Length bytes for that line to parse.
    InputStream in = stream("GET /ViewObjectRes//General:POS=A HTTP/1.1\r\n"
        + "connection: Keep-Alive\r\nAuthorization: Basic dTpw\r\n\r\n"
        + "POST /SetForm//x?a%2Bint=1 HTTP/1.0\r\nContent-Length: 5\r\n\r\nbody!"
        + "GET / HTTP/1.1\r\n\r\n");
    HttpRequest request = new HttpRequest(new HttpBody());

    request.readFrom(in);
    assertEquals(HttpRequest.Method.GET, request.getMethod());
    assertEquals("/ViewObjectRes//General:POS=A", request.getURIPath());
    // getHeader takes a numeric index; the Authorization value sits at 5, and null there in the
    // next request shows headers are cleared on refill.
    assertEquals("Basic dTpw", request.getHeader(5));
    // The lowercase header name connection still sets the keep-alive flag.
    assertTrue(request.hasKeepAliveFlag());

    request.readFrom(in);
    assertEquals(HttpRequest.Method.POST, request.getMethod());
    assertEquals("/SetForm//x?a%2Bint=1", request.getURIPath());
    assertEquals("HTTP/1.0", request.getHttpVersion());
    assertNull(request.getHeader(5));
    assertFalse(request.hasKeepAliveFlag());
    assertEquals(5, request.getContentLength());

    request.readFrom(in);
    assertEquals("/", request.getURIPath());
    // A fourth read on the exhausted stream ends in EOFException.
    assertThrows(EOFException.class, () -> request.readFrom(in));
  }

  @Test
  void malformedRequestsAreRefused() {
    for (String text : new String[] {"GARBAGE\r\n\r\n", "FETCH / HTTP/1.1\r\n\r\n",
        "GET / HTTP/1.1\r\nno colon\r\n\r\n", "GET / HTTP/1.1\r\nContent-Length: x\r\n\r\n"}) {
      HttpRequest request = new HttpRequest(new HttpBody());
      assertThrows(MalformedHtmlException.class, () -> request.readFrom(stream(text)), text);
    }
  }
}
