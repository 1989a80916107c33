/*
 * The cache switch and idle timeout, enabled with 300 seconds by default; the tests shorten the
 * timeout to a few seconds.
 */
package digipass.mobile.app.core.model.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of the in-memory value cache: whether it is on, and its idle timeout.
 */
@Getter
@Setter
public class CacheSettings {
    private boolean enabled = true;
    /** Seconds a cached value may stay idle before it is wiped. */
    private int timeoutSeconds = 300;
}
