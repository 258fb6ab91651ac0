/*
 * Builds an HTTP status line from the message's version (HTTP/1.0 when unset), the status code and
 * a reason phrase, then passes it to the parent to write with the headers and body. Responses can
 * only be written; reading always throws.
 */
package dtv.jmx.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpResponse extends HttpMessage {
   private ResponseCode statusCode_ = ResponseCode.OK;

   private final String reasonPhrase_;

   public HttpResponse(HttpBody argBody) {
      super(argBody);
      reasonPhrase_ = "";
   }

   @Override
   public void readFrom(InputStream argInput)
         throws IOException {
      throw new IOException();
   }

   @Override
   public void writeTo(OutputStream argOutput)
         throws IOException {
      String statusLine =
            getHttpVersion() != null
                  ? getHttpVersion()
                  : "HTTP/1.0";

      statusLine = statusLine + " " + statusCode_.getCode();

      // The constructor sets the phrase to an empty string, so the line ends in a trailing space
      // and "NoPhrase" is not reached.
      statusLine = statusLine + " " + (reasonPhrase_ != null
            ? reasonPhrase_
            : "NoPhrase");

      writeHeadersAndBodyTo(argOutput, statusLine);
   }

   protected ResponseCode getStatusCode() {
      return statusCode_;
   }

   protected void setStatusCode(ResponseCode argStatusCode) {
      statusCode_ = argStatusCode;
   }
}
