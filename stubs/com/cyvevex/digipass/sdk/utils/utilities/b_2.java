/*
 * STAND-IN for the token SDK's utilities, which no registry serves: only the two members the
 * project calls, on the JDK's own hex codec.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import java.util.HexFormat;

/**
 * Hex decoding and the empty-string test.
 */
public final class b_2 {

    private b_2() {
    }

    /** @return the bytes of a hex string. */
    public static byte[] a(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** @return whether the string is null or empty. */
    public static boolean e(String s) {
        return s == null || s.isEmpty();
    }
}
