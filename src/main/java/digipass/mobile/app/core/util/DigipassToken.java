/*
 * Wraps a static vector and an optional dynamic vector, and answers serial, biometric, blocked and
 * invalid queries by passing the vectors to VectorReader. One constructor takes both vectors from
 * an instance; the other takes only a static vector and leaves the dynamic one null.
 */
package digipass.mobile.app.core.util;

import com.cyvevex.digipass.sdk.VectorReader;

import digipass.mobile.app.core.model.data.DigipassInstance;

/**
 * A token opened on a static vector and, for an activated instance, its dynamic vector; its
 * state is read from the vectors through the token SDK.
 */
public class DigipassToken {
    private final byte[] staticVector;
    private final byte[] dynamicVector;

    /** Opens the token of an instance, on both its vectors. */
    public DigipassToken(DigipassInstance instance) {
        // Keeps the instance's own arrays rather than copies, so later changes to those arrays
        // show up here.
        this.staticVector = instance.getStaticVector();
        this.dynamicVector = instance.getDynamicVector();
    }

    /** Opens a token on a static vector alone. */
    public DigipassToken(byte[] staticVector) {
        this.staticVector = staticVector;
        this.dynamicVector = null;
    }

    /** @return the token's serial number. */
    public String getSerialNumber() {
        // The serial and the biometric flag come from the static vector alone, blocked comes from
        // the dynamic vector, and validity from both.
        return VectorReader.getSerialNumber(staticVector);
    }

    /** @return whether the token is protected by biometrics. */
    public boolean isBiometricProtected() {
        return VectorReader.isBiometricProtected(staticVector);
    }

    /** @return whether the token is blocked. */
    public boolean isBlocked() {
        return VectorReader.isBlocked(dynamicVector);
    }

    /** @return whether the vectors do not make a valid token. */
    public boolean isInvalid() {
        return VectorReader.isInvalid(staticVector, dynamicVector);
    }
}
