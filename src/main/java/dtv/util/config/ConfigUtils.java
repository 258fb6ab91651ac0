package dtv.util.config;

/**
 * Conversions of configuration values.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * Reads a boolean value: "true" or "false", ignoring case.
     *
     * @param argValue the value
     * @return the boolean
     * @throws IllegalArgumentException if the text is not a boolean
     */
    public static boolean toBoolean(IConfigObject argValue) {
        // Null becomes "null", which is refused like any other text. " true" with a space is
        // refused too.
        String text = String.valueOf(argValue);
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("not a boolean: [" + text + "]");
    }
}
