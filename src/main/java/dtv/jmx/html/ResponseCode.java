/*
 * Fixed set of status values, each pairing a numeric code with a text label. The private
 * constructor limits instances to the constants declared here, so they can be compared by
 * identity. Callers read the number, the bare label, or the combined form, which toString also
 * returns.
 */
package dtv.jmx.html;

public class ResponseCode {

	public static final ResponseCode OK = new ResponseCode(200, "OK");

    public static final ResponseCode BAD_REQUEST
		= new ResponseCode(400, "Bad Request");

    public static final ResponseCode UNAUTHORIZED
		= new ResponseCode(401, "Unauthorized");

    public static final ResponseCode FORBIDDEN
		= new ResponseCode(403, "Forbidden");

    public static final ResponseCode NOT_FOUND
		= new ResponseCode(404, "Not found");

    public static final ResponseCode INTERNAL_SERVER_ERROR
		= new ResponseCode(500, "Internal Server Error");

    public static final ResponseCode SERVICE_UNAVAILABLE
		= new ResponseCode(503, "Service Unavailable");

	/**
	 * Codes from 559 upward are not standard HTTP statuses and are defined only by this class.
	 */
	public static final ResponseCode INSTANCE_NOT_FOUND
		= new ResponseCode(559, "Instance Not Found");
    public static final ResponseCode INVALID_PROPERTY_VALUE
		= new ResponseCode(564, "Invalid Property Value");
    public static final ResponseCode REFLECTION
		= new ResponseCode(570, "Reflection");
    public static final ResponseCode MBEAN_FAILURE
		= new ResponseCode(572, "MBean Failure");
	public static final ResponseCode MALFORMED_OBJECTNAME
		= new ResponseCode(574, "Malformed ObjectName");
    public static final ResponseCode ATTRIBUTE_NOT_FOUND
		= new ResponseCode(575, "Attribute Not Found");
	public static final ResponseCode INTROSPECTION
		= new ResponseCode(576, "Introspection");
    public static final ResponseCode ALL_ATTRIBUTES_NOT_SET
		= new ResponseCode(577, "All Attributes Not Set");

    private final int code_;
    private final String description_;
	private final String shortDescription_;

    /**
     * Builds the combined description once, e.g. code 404 with "Not found" gives "404 Not found".
     */
    private ResponseCode(int code, String description) {
        this.code_ = code;
		this.shortDescription_ = description;
        description_ = code + " " + description;
    }

    public int getCode() {
        return code_;
    }

    public String getDescription() {
        return description_;
    }

	/**
	 * Returns the label without the numeric prefix, e.g. "Not found" for NOT_FOUND.
	 */
	public String getShortDescription() {
		return shortDescription_;
	}

    /**
     * Concatenating a constant into a string therefore shows both the code and the label.
     */
    @Override
	public String toString() {
        return getDescription();
    }
}
