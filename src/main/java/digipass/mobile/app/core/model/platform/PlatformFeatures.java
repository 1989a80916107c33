/*
 * Static switches for platform features, both false until set; the tests reset them afterwards
 * because they outlive each test.
 */
package digipass.mobile.app.core.model.platform;

import lombok.Getter;
import lombok.Setter;

/**
 * The features of the platform the app runs on, set by the caller; each is off until set.
 */
public final class PlatformFeatures {
    /** Whether a session may open on the first stored instance when none is active. */
    @Getter
    @Setter
    private static boolean instanceFallbackEnabled;
    /** Whether the device supports biometric protection. */
    @Getter
    @Setter
    private static boolean biometricSupported;

    /**
     * Cannot be instantiated; everything is static.
     */
    private PlatformFeatures() {
    }
}
