/*
 * Static string helpers; the class cannot be instantiated.
 */
package digipass.mobile.app.core.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return the text with every occurrence of the pattern replaced. */
    public static String replace(String text, String pattern, String replacement) {
        // Replaces every occurrence literally, from left to right, not as a regular expression.
        return text.replace(pattern, replacement);
    }
}
