/*
 * App-wide switches plus error texts. The migration flag and the cache settings are plain fields
 * the caller may change, and getError builds an AppException from a code and its text.
 */
package digipass.mobile.app.core.model.settings;

import java.io.InputStream;
import java.util.Properties;

import digipass.mobile.app.core.errors.AppException;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * The app settings, set by the caller: migration of older stores, the in-memory cache, and the
 * error texts.
 */
@Getter
@Setter
public class Settings {
    /** Whether stores under the older keys, or the legacy store, are migrated on load. */
    private boolean migrationEnabled = true;
    private CacheSettings cacheSettings = new CacheSettings();

    /** @return the error of that code, its message read from {@code errors.properties}. */
    @SneakyThrows
    public AppException getError(String code) {
        // The properties resource is read again on every call; nothing is cached.
        Properties texts = new Properties();
        try (InputStream in = Settings.class.getResourceAsStream("/errors.properties")) {
            texts.load(in);
        }
        // A code missing from the file gives a null message, and the error has no cause.
        return new AppException(code, texts.getProperty(code), null);
    }
}
