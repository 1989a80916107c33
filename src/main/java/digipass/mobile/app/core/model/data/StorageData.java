/*
 * Holds the in-memory form of the persisted store. It has a list of named instances plus a
 * separate default instance that is never in the list, the app-wide values, and two timestamps
 * reached only through methods that pick the store's or the default's. removeInstance treats the
 * default differently: it clears it and flags a pending deactivation instead of touching the list.
 */
package digipass.mobile.app.core.model.data;

import java.util.ArrayList;
import java.util.List;

import digipass.mobile.app.core.model.NotificationStack;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The persisted state of the app: the named instances, the default instance and the app-wide
 * values.
 */
@Getter
@Setter
public class StorageData {
    /**
     * Final with only a getter, so callers change the list in place rather than replacing it.
     */
    private final List<DigipassInstance> instances = new ArrayList<>();
    private DigipassInstance defaultInstance;
    private int version;
    private int configVersion;
    private String language;
    private boolean eulaAccepted;
    private String ivr;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int timestamp;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int defaultTimestamp;
    private NotificationStack notificationStack = new NotificationStack();
    /** Set when the default instance was removed, so the next persist marks it deactivated. */
    private boolean defaultDeactivationPending;

    /** Adds a named instance. */
    public void addInstance(DigipassInstance instance) {
        // Duplicates are allowed, so the same serial may appear more than once.
        instances.add(instance);
    }

    /** Removes an instance; removing the default instance drops it and marks its deactivation pending. */
    public void removeInstance(DigipassInstance instance) {
        // Compared by identity, so only the exact default object counts.
        if (instance == defaultInstance) {
            defaultInstance = null;
            defaultDeactivationPending = true;
        }
        else {
            // Removes the first matching entry and ignores an instance that is not in the list.
            instances.remove(instance);
        }
    }

    /** @return the default instance's timestamp, or the store's own. */
    public int getTimestamp(boolean ofDefault) {
        // With the store at 11 and the default at 22, true returns 22 and false returns 11.
        return ofDefault ? defaultTimestamp : timestamp;
    }

    /** Sets the default instance's timestamp, or the store's own. */
    public void setTimestamp(int value, boolean ofDefault) {
        if (ofDefault) {
            defaultTimestamp = value;
        }
        else {
            timestamp = value;
        }
    }
}
