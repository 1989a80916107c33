/*
 * Pending notification texts kept as a Stack of strings, which serialize turns into bytes with
 * Java object serialization.
 */
package digipass.mobile.app.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Stack;

/**
 * The stack of pending notifications, persisted in its Java-serialized form.
 */
public class NotificationStack extends Stack<String> {

    /** @return this stack written with an {@link ObjectOutputStream}, or {@code null} when that fails. */
    public byte[] serialize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(this);
        }
        catch (IOException e) {
            // A failure yields null rather than an exception, so callers must check the result
            // before storing it.
            return null;
        }
        return bos.toByteArray();
    }
}
