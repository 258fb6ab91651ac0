package dtv.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers used by the MBeans and the HTML pages.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Tells whether a string is null or has no characters.
     *
     * @param argText the string
     * @return true for null or ""
     */
    public static boolean isEmpty(String argText) {
        return (argText == null) || argText.isEmpty();
    }

    /**
     * Gives the string form of an object, with "" for null.
     *
     * @param argObject the object
     * @return its string form, never null
     */
    public static String nonNull(Object argObject) {
        return (argObject == null) ? "" : argObject.toString();
    }

    /**
     * Replaces every occurrence of a text in a buffer. The search goes on after each replacement, so
     * a replacement that contains the text is not replaced again.
     *
     * @param argBuffer the buffer to change
     * @param argFind the text to replace
     * @param argReplace the text to put in its place
     */
    public static void replaceAll(StringBuffer argBuffer, String argFind, String argReplace) {
        // Replacing "a" with "aa" in "aa" gives "aaaa": the search resumes after each inserted
        // text, so no match starts inside it.
        int index = argBuffer.indexOf(argFind);
        while (index >= 0) {
            argBuffer.replace(index, index + argFind.length(), argReplace);
            index = argBuffer.indexOf(argFind, index + argReplace.length());
        }
    }

    /**
     * Splits a string at every separator, keeping empty parts: "a..b" gives "a", "" and "b", and a
     * string with no separator gives itself.
     *
     * @param argText the string to split
     * @param argSeparator the separator
     * @return the parts in order
     */
    public static String[] split(String argText, char argSeparator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Each separator closes one part, so n separators give n + 1 parts: "a." gives "a" and "",
        // and "" gives one empty part.
        for (int index = argText.indexOf(argSeparator); index >= 0;
            index = argText.indexOf(argSeparator, start)) {
            parts.add(argText.substring(start, index));
            start = index + 1;
        }
        parts.add(argText.substring(start));
        return parts.toArray(new String[0]);
    }
}
