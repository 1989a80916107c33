/*
 * STAND-IN for the token SDK's vector reader, which no registry serves. It reads a plain layout of
 * its own, not the SDK's:
 *   static vector  = the serial number as 10 ASCII characters, then one flags byte
 *                    (bit 0 = biometric protection);
 *   dynamic vector = one status byte, 0 active, 1 blocked.
 * A static vector shorter than 11 bytes, an empty dynamic vector or another status is invalid; no
 * dynamic vector at all (a token opened on the static vector alone) is active.
 */
package com.cyvevex.digipass.sdk;

import java.nio.charset.StandardCharsets;

/**
 * Reads a token's serial number, flags and status from its vectors (stand-in layout above).
 */
public final class VectorReader {
    private static final int SERIAL_LENGTH = 10;

    private VectorReader() {
    }

    /** @return the serial number in the static vector. */
    public static String getSerialNumber(byte[] staticVector) {
        return new String(staticVector, 0, SERIAL_LENGTH, StandardCharsets.US_ASCII);
    }

    /** @return whether the static vector's flags ask for biometric protection. */
    public static boolean isBiometricProtected(byte[] staticVector) {
        return (staticVector[SERIAL_LENGTH] & 1) != 0;
    }

    /** @return whether the dynamic vector's status is blocked. */
    public static boolean isBlocked(byte[] dynamicVector) {
        return dynamicVector != null && dynamicVector.length > 0 && dynamicVector[0] == 1;
    }

    /** @return whether the vectors do not follow the layout. */
    public static boolean isInvalid(byte[] staticVector, byte[] dynamicVector) {
        return staticVector == null || staticVector.length <= SERIAL_LENGTH
                || dynamicVector != null && (dynamicVector.length == 0 || dynamicVector[0] < 0 || dynamicVector[0] > 1);
    }
}
