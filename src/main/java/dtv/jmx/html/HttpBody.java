package dtv.jmx.html;

/**
 * The body of an HTTP message.
 */
public class HttpBody {

    private byte[] bytes_;

    /**
     * Makes an empty body.
     */
    public HttpBody() {
        // The body is never null; an empty array gives a content length of 0.
        this(new byte[0]);
    }

    /**
     * Makes a body of the given bytes.
     *
     * @param argBytes the bytes of the body
     */
    public HttpBody(byte[] argBytes) {
        // The array is kept, not copied, so changes to it change the body.
        bytes_ = argBytes;
    }

    /**
     * Gets the bytes of the body.
     *
     * @return the bytes
     */
    public byte[] getBytes() {
        return bytes_;
    }

    /**
     * Sets the bytes of the body.
     *
     * @param argBytes the bytes
     */
    public void setBytes(byte[] argBytes) {
        // The array is kept, not copied.
        bytes_ = argBytes;
    }
}
