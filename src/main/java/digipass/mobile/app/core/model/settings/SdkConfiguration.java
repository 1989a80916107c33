package digipass.mobile.app.core.model.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * The token SDK configuration, set by the caller.
 */
@Getter
@Setter
public class SdkConfiguration {
    /** The static vector, in hex, that opens a session when an instance has no vectors. */
    private String staticVectorHex;
}
