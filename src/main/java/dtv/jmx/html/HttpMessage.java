package dtv.jmx.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP message: a version, headers and a body. Callers name the headers they use by number.
 */
public abstract class HttpMessage {

    /**
     * Header names by number: 1 content type, 2 date, 3 connection (keep-alive), 4 authentication
     * challenge, 5 authorization.
     */
    private static final String[] HEADER_NAMES = {null, "Content-Type", "Date", "Connection",
        "WWW-Authenticate", "Authorization"};

    private final HttpBody body_;
    /**
     * Names match in any case, as HTTP requires, so "content-length" is found under
     * "Content-Length". The map is sorted, so headers are written in name order.
     */
    private final Map<String, String> headers_ = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String httpVersion_;

    /**
     * Makes a message with the given body.
     *
     * @param argBody the body
     */
    protected HttpMessage(HttpBody argBody) {
        body_ = argBody;
    }

    /**
     * Gets the length of the body.
     *
     * @return the number of bytes in the body
     */
    public int getContentLength() {
        return body_.getBytes().length;
    }

    /**
     * Gets a header.
     *
     * @param argHeader the header number
     * @return the value, or null if the header is not set
     */
    public String getHeader(int argHeader) {
        // A number outside 1 to 5 throws ArrayIndexOutOfBoundsException.
        return getHeader(HEADER_NAMES[argHeader]);
    }

    /**
     * Gets the HTTP version, such as "HTTP/1.1".
     *
     * @return the version, or null if none is set
     */
    public String getHttpVersion() {
        return httpVersion_;
    }

    /**
     * Reads the message.
     *
     * @param argInput the stream to read from
     * @throws IOException if the stream cannot be read
     * @throws MalformedHtmlException if what is read is not such a message
     */
    public abstract void readFrom(InputStream argInput) throws IOException, MalformedHtmlException;

    /**
     * Sets a header.
     *
     * @param argHeader the header number
     * @param argValue the value, or null to remove the header
     */
    public void setHeader(int argHeader, String argValue) {
        setHeader(HEADER_NAMES[argHeader], argValue);
    }

    /**
     * Writes the message.
     *
     * @param argOutput the stream to write to
     * @throws IOException if the stream cannot be written
     */
    public abstract void writeTo(OutputStream argOutput) throws IOException;

    /**
     * Empties the message: no version, no header and an empty body.
     */
    protected void clear() {
        httpVersion_ = null;
        headers_.clear();
        // Only the bytes are replaced; the body object given at construction is kept.
        body_.setBytes(new byte[0]);
    }

    protected HttpBody getBody() {
        return body_;
    }

    protected String getHeader(String argName) {
        return headers_.get(argName);
    }

    protected void setHeader(String argName, String argValue) {
        if (argValue == null) {
            headers_.remove(argName);
        } else {
            headers_.put(argName, argValue);
        }
    }

    protected void setHttpVersion(String argHttpVersion) {
        httpVersion_ = argHttpVersion;
    }

    /**
     * Writes the first line, the headers with the content length, and the body.
     *
     * @param argOutput the stream to write to
     * @param argFirstLine the request or status line
     * @throws IOException if the stream cannot be written
     */
    protected void writeHeadersAndBodyTo(OutputStream argOutput, String argFirstLine)
        throws IOException {
        StringBuilder head = new StringBuilder(argFirstLine).append("\r\n");
        // Headers are written in case-insensitive name order, not in the order they were set.
        for (Map.Entry<String, String> header : headers_.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The length always comes from the body. The blank line ends the head.
        head.append("Content-Length: ").append(getContentLength()).append("\r\n\r\n");
        // ISO-8859-1 writes each character as one byte.
        argOutput.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        argOutput.write(body_.getBytes());
        // The flush sends the whole response before the connection's next read.
        argOutput.flush();
    }
}
