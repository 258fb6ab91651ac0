package dtv.jmx.html;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request. One object is refilled by {@link #readFrom(InputStream)} for each request of a
 * kept-alive connection.
 */
public class HttpRequest extends HttpMessage {

    /**
     * The request methods.
     */
    public enum Method {
        GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
    }

    private Method method_;
    private String uriPath_;

    /**
     * Makes a request whose body is read into the given one.
     *
     * @param argBody the body
     */
    public HttpRequest(HttpBody argBody) {
        super(argBody);
    }

    /**
     * Gets the method of the request.
     *
     * @return the method, or null if none was read
     */
    public Method getMethod() {
        return method_;
    }

    /**
     * Gets the request target as it was sent, with its query string.
     *
     * @return the target, such as "/SetForm//General:POS=HttpsServer?Style%2Bjava.lang.String=x"
     */
    public String getURIPath() {
        return uriPath_;
    }

    /**
     * Tells whether the client asked to keep the connection alive.
     *
     * @return true if the connection header holds "keep-alive"
     */
    public boolean hasKeepAliveFlag() {
        String connection = getHeader(3);
        return (connection != null) && connection.toLowerCase().contains("keep-alive");
    }

    /**
     * Reads the next request: its request line, headers and the body of the length they give.
     *
     * @throws EOFException if the stream ends before a whole request is read
     * @throws MalformedHtmlException if the request line or a header cannot be read
     */
    @Override
    public void readFrom(InputStream argInput) throws IOException, MalformedHtmlException {
        // Everything is reset first so a failed read leaves nothing from the previous request.
        method_ = null;
        uriPath_ = null;
        clear();
        String requestLine = readLine(argInput);
        // Exactly three parts separated by single spaces are needed, such as "GET
        // /ViewObjectRes//x HTTP/1.1"; a target holding a raw space is rejected.
        String[] parts = requestLine.split(" ");
        if ((parts.length != 3) || !parts[2].startsWith("HTTP/")) {
            throw new MalformedHtmlException("Malformed request line [" + requestLine + "]");
        }
        try {
            // valueOf is case-sensitive, so "get" is an unknown method.
            method_ = Method.valueOf(parts[0]);
        } catch (IllegalArgumentException ex) {
            throw new MalformedHtmlException("Unknown method [" + parts[0] + "]");
        }
        uriPath_ = parts[1];
        setHttpVersion(parts[2]);
        // Headers run until the empty line; a repeated header keeps its last value.
        for (String line = readLine(argInput); !line.isEmpty(); line = readLine(argInput)) {
            int colon = line.indexOf(':');
            // A colon at 0 would give an empty name.
            if (colon <= 0) {
                throw new MalformedHtmlException("Malformed header [" + line + "]");
            }
            setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        // With no Content-Length the body stays empty, as clear() left it.
        String length = getHeader("Content-Length");
        if (length != null) {
            try {
                // A non-numeric length throws NumberFormatException and a negative one
                // IllegalArgumentException; both are caught here. If the stream ends early, the
                // body holds only what arrived.
                getBody().setBytes(argInput.readNBytes(Integer.parseInt(length)));
            } catch (IllegalArgumentException ex) {
                throw new MalformedHtmlException("Malformed content length [" + length + "]");
            }
        }
    }

    /**
     * A request cannot be written by this server.
     *
     * @throws IOException always
     */
    @Override
    public void writeTo(OutputStream argOutput) throws IOException {
        throw new IOException();
    }

    private static String readLine(InputStream argInput) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes are read until LF and taken as ISO-8859-1, one character each. A final CR is
        // stripped, so both CRLF and LF end a line.
        for (int b = argInput.read(); b != '\n'; b = argInput.read()) {
            if (b < 0) {
                // A stream ending mid-line, including a client closing between requests, gives
                // EOFException.
                throw new EOFException();
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
