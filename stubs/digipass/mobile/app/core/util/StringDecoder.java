/*
 * STAND-IN for the app's string decoder. The code hides its key text behind it; by the project's
 * rule no working decoder is written here, so this one decodes nothing and hands back its encoded
 * input unchanged. Both callers pass the same input, so they still derive the same key.
 */
package digipass.mobile.app.core.util;

/**
 * Hands back the encoded string unchanged.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** @return the encoded string, undecoded. */
    public static String decode(String encoded, String key) {
        return encoded;
    }
}
