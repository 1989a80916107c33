/*
 * A plain bean of one token instance, whose Lombok accessors the storage and session code read and
 * write.
 */
package digipass.mobile.app.core.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * One token instance: its name, its static and dynamic vectors and its activation and biometric
 * state.
 */
@Getter
@Setter
public class DigipassInstance {
    private String name;
    private byte[] staticVector;
    private byte[] dynamicVector;
    /** Read as {@code isDefault()}, set with {@code setDefault()}. */
    private boolean isDefault;
    private boolean initialized;
    private String userId;
    private String registrationId;
    private String tds;
    private boolean postActivated;
    private boolean biometricUsed;
    private boolean biometricAsked;
    private String notificationId;
    private int passwordFormat;
    /**
     * StorageTest expects an instance stored with 0 here to come back with 3 after a reload.
     */
    private int fingerprintVersion;
}
