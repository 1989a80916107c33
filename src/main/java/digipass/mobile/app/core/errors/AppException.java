/*
 * A checked exception that pairs an error code with its message and cause, so callers such as
 * StorageTest can tell failures apart by getCode rather than by the message text.
 */
package digipass.mobile.app.core.errors;

import lombok.Getter;

/**
 * A checked error of the app, carrying its error code (e.g. {@code InternalError}).
 */
@Getter
public class AppException extends Exception {
    /** The error code, which names the error text in the settings. */
    private final String code;

    /** Creates an error with its code, message and the failure that caused it. */
    public AppException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
