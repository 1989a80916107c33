package com.cyvevex.dp4mobile.common.managers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.List;

import digipass.mobile.app.core.errors.AppException;
import digipass.mobile.app.core.model.NotificationStack;
import digipass.mobile.app.core.model.data.DigipassInstance;
import digipass.mobile.app.core.model.data.StorageData;
import digipass.mobile.app.core.model.platform.PlatformFeatures;
import digipass.mobile.app.core.util.DigipassToken;
import digipass.mobile.app.core.util.StringUtils;
import lombok.SneakyThrows;

/**
 * <p>Singleton persistence manager that stores the SDK state as key/value pairs (a hash table).
 * Subclasses back this with a concrete store.</p>
 * <p>Stores found under the legacy keys {@code dfms48} and {@code dfms} are read once and rewritten under
 * {@code dfms4142}.</p>
 */
public abstract class AbstractStorageManager {

    /** The process-wide instance returned by {@link #getInstance()}. */
    protected static AbstractStorageManager instance;

    /** The in-memory image of the persisted state, written by {@link #persist()} and refilled by {@link #load()}. */
    private final StorageData store = new StorageData();

    /** Stores a string value under the given key. */
    protected abstract void writeString(String key, String str) throws AppException;

    /** Commits the written values under the given storage key. */
    protected abstract void saveData(String key) throws AppException;

    /** @return all stored values by key. */
    protected abstract Hashtable<String, Object> readAll() throws AppException;

    /** Deletes just one key (a single property). Used to prune the per-instance keys as instances disappear. */
    protected abstract void deleteKey(String key) throws AppException;

    /** The suffix appended to the storage keys. */
    protected abstract String getKeySuffix();

    /** Stores a raw byte array. */
    protected abstract void putBytes(String key, byte[] bytes) throws AppException;

    /** Stores a string under the given key; used to select the storage location (e.g. {@code dfms4142}). */
    protected abstract void putString(String key, String s) throws AppException;

    /** Removes a key together with its value. Used after a migration. */
    protected abstract void removeKey(String key) throws AppException;

    /** Opens a {@link DigipassToken} bound to the given instance, or {@code null} when no vectors are available. */
    public static DigipassToken openSession(DigipassInstance seedHolder) {
        // A null holder or a holder missing either vector takes the configured static vector
        // instead; null is returned only when that is absent too.
        if (seedHolder == null || seedHolder.getStaticVector() == null || seedHolder.getDynamicVector() == null) {
            // Fall back to the static vector from the SDK configuration.
            String fallback = CoreManager.getInstance().getSdkConfiguration().getStaticVectorHex();
            if (fallback != null) {
                return new DigipassToken(com.cyvevex.digipass.sdk.utils.utilities.b_2.a(fallback));
            }
            return null;
        }
        return new DigipassToken(seedHolder);
    }

    /**
     * A missing key reads as 0. A stored value that is not a decimal string throws
     * NumberFormatException, which load reports through handleError.
     */
    private int readIntValue(Hashtable<String, Object> data, String key) {
        String value = (String) data.get(key);
        if (value == null) {
            value = "0";
        }
        return Integer.parseInt(value);
    }

    /**
     * Returns null when the key is absent.
     */
    private String readString(Hashtable<String, Object> data, String key) {
        return (String) data.get(key);
    }

    /** @return the {@link DigipassToken} of the active instance, or {@code null} if none can be opened. */
    public static DigipassToken getActiveSession() {
        DigipassInstance holder;

        // Only with the fallback feature enabled can a session open without an active instance.
        if (PlatformFeatures.isInstanceFallbackEnabled()) {
            holder = DigipassManager.getInstance().getActiveInstance();
            // Fall back to the first stored instance when none is active.
            if (holder == null && AbstractStorageManager.getInstance().getStore().getInstances().size() > 0) {
                holder = AbstractStorageManager.getInstance()
                                               .getStore()
                                               .getInstances()
                                               .get(0);
            }
        }
        else {
            holder = DigipassManager.getInstance().getActiveInstance();
        }

        return openSession(holder);
    }

    /** @return the initialized storage manager. */
    public static AbstractStorageManager getInstance() {
        // The field is read once, so the null check and the returned value agree.
        AbstractStorageManager current = instance;
        if (current == null) {
            throw new IllegalStateException("AbstractStorageManager not initialized");
        }

        return current;
    }

    public StorageData getStore() {
        return store;
    }

    /**
     * Walks from the end because removeInvalid may remove the entry at i, and lower indexes stay
     * valid after a removal. Every removal persists straight away.
     */
    public void saveAll() {
        for (int i = store.getInstances().size() - 1; i >= 0; i--) {
            removeInvalid(store.getInstances().get(i));
        }
        if (store.getDefaultInstance() != null) {
            removeInvalid(store.getDefaultInstance());
        }
    }

    /**
     * Clearing first keeps a reload from duplicating instances. Lookup order: current key under
     * dfms4142, then storage key 4 under dfms48, then key 3 under dfms, then the legacy manager.
     */
    public void load() {
        try {
            store.getInstances().clear();

            String storageKey = CryptoManager.getInstance().getStorageKey(5) + getKeySuffix();
            putString("dfms4142", storageKey);
            Hashtable<String, Object> values = readAll();
            if (!values.isEmpty()) {
                restoreStore(values, store);
            }
            else if (CoreManager.getInstance().getSettings().isMigrationEnabled()) {
                String legacyKey = CryptoManager.getInstance().getStorageKey(4);
                // With no legacy key, values is still the empty result from the current key, so
                // the next branch runs.
                if (legacyKey != null) {
                    putString("dfms48", legacyKey + getKeySuffix());
                    values = readAll();
                }
                if (!values.isEmpty()) {
                    restoreStore(values, store);
                    store.setVersion(5);
                    // dfms4142 must be selected again before persist, because putString("dfms48")
                    // switched the location.
                    putString("dfms4142", storageKey);
                    persist();
                    // The legacy copy is removed only after persist returns; a failed write throws
                    // out of persist and keeps it.
                    removeKey("dfms48");
                }
                else {
                    String oldestKey = CryptoManager.getInstance().getStorageKey(3);
                    if (oldestKey != null) {
                        putString("dfms", oldestKey + getKeySuffix());
                        values = readAll();
                    }
                    if (!values.isEmpty()) {
                        restoreStore(values, store);
                        store.setVersion(5);
                        putString("dfms4142", storageKey);
                        persist();
                        removeKey("dfms");
                    }
                    else {
                        // Nothing was found under any key, so the legacy manager's data is
                        // imported, written under dfms4142, then cleared.
                        LegacyStorageManager.getInstance().importInto(store);
                        store.setVersion(5);
                        putString("dfms4142", storageKey);
                        persist();
                        LegacyStorageManager.getInstance().clearData();
                        LegacyStorageManager.getInstance().dispose();
                    }
                }
            }
        }
        catch (Exception e) {
            // Rethrown as AppException while CoreManager exists.
            handleError(e);
        }
    }

    /** @return the default instance, created on first use. */
    public DigipassInstance getOrCreateDefault() {
        if (store.getDefaultInstance() == null) {
            DigipassInstance holder = new DigipassInstance();
            holder.setName("DIGIPASS+");
            holder.setDefault(true);
            store.setDefaultInstance(holder);
        }

        return store.getDefaultInstance();
    }

    /** @return the stored instance whose token has the given serial number, or {@code null} when there is none. */
    protected static DigipassInstance findEntry(String serialNumber) {
        // The first match wins when serial numbers repeat.
        List<DigipassInstance> all = AbstractStorageManager.getInstance()
                                                           .getStore()
                                                           .getInstances();
        DigipassInstance result = null;

        for (int i = 0; result == null && i < all.size(); i++) {
            DigipassToken session = openSession(all.get(i));
            // An entry with no token to open is skipped.
            if (session != null && serialNumber.equals(session.getSerialNumber())) {
                result = all.get(i);
            }
        }

        return result;
    }

    /** Writes the whole {@link #store} and commits it under the current storage key. */
    public void persist() {
        // The key is derived on every call, so writes always go to the current storage key.
        try {
            String storageKey = CryptoManager.getInstance().getStorageKey(5) + getKeySuffix();

            writeStore(store);
            saveData(storageKey);
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    private void writeIfPresent(String key, String s) throws AppException {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(s)) {
            return;
        }
        writeString(key, s);
    }

    private NotificationStack deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        return (NotificationStack) ois.readObject();
    }

    /**
     * Every key read here must match a key in writeStore, or the value reads back as null, false
     * or 0.
     */
    private void restoreStore(Hashtable<String, Object> map, StorageData st) throws IOException, ClassNotFoundException {
        String currentKey;

        st.setVersion(readIntValue(map, "v"));
        st.setConfigVersion(readIntValue(map, "cVersion"));
        st.setLanguage(readString(map, "lg"));
        st.setEulaAccepted(readBoolean(map, "eula"));
        // The false timestamp is the store's own, the true one belongs to the default instance.
        st.setTimestamp(readIntValue(map, "ts"), false);
        st.setIvr(readString(map, "ivr"));
        byte[] stackBytes = readBytes(map, "notifStack");
        if (stackBytes != null) {
            st.setNotificationStack(deserialize(stackBytes));
        }
        if (map.containsKey("dppSv")) {
            // The default instance is only restored when it was post-activated.
            if (readBoolean(map, "dppPostAct")) {
                DigipassInstance def = getOrCreateDefault();
                def.setStaticVector(readBytes(map, "dppSv"));
                def.setDynamicVector(readBytes(map, "dppDv"));
                def.setPostActivated(readBoolean(map, "dppPostAct"));
                st.setTimestamp(readIntValue(map, "dppTs"), true);
            }
        }

        // A missing count gives 0, so no instances load.
        int number = readIntValue(map, "instCnt");

        for (int i = 0; i < number; i++) {
            DigipassInstance inst = new DigipassInstance();

            currentKey = "instance" + i;
            // Slots not marked initialized are skipped, and their other keys are not read.
            inst.setInitialized(readBoolean(map, currentKey + "initialized"));

            if (inst.isInitialized()) {
                inst.setName(readString(map, currentKey + "name"));
                inst.setStaticVector(readBytes(map, currentKey + "sv"));
                inst.setDynamicVector(readBytes(map, currentKey + "dv"));
                inst.setUserId(readString(map, currentKey + "uId"));
                inst.setRegistrationId(readString(map, currentKey + "rId"));
                inst.setTds(readString(map, currentKey + "tds"));
                inst.setPostActivated(readBoolean(map, currentKey + "postAct"));
                inst.setBiometricUsed(readBoolean(map, currentKey + "biometricUsed"));
                inst.setBiometricAsked(readBoolean(map, currentKey + "biometricAsked"));
                inst.setNotificationId(readString(map, currentKey + "notifId"));
                inst.setPasswordFormat(readIntValue(map, currentKey + "pwdFrmt"));

                // Default to fingerprint version 3 when none is stored.
                int fv = readIntValue(map, currentKey + "fingerprintVersion");
                inst.setFingerprintVersion(fv == 0 ? 3 : fv);

                // Only named instances are kept.
                if (inst.getName() != null) {
                    st.addInstance(inst);
                }
            }
        }
    }

    private byte[] readBytes(Hashtable<String, Object> map, String key) {
        return (byte[]) map.get(key);
    }

    private void writeBytes(String key, byte[] bytes) throws AppException {
        if (bytes != null) {
            putBytes(key, bytes);
        }
    }

    /**
     * Only the exact string "true" is true; a missing key or other value is false.
     */
    private boolean readBoolean(Hashtable<String, Object> map, String key) {
        return "true".equals(map.get(key));
    }

    private void writeStore(StorageData st) throws AppException {
        String currentPrefix;
        int number;

        // Numbers and booleans are stored as strings, e.g. version 5 as "5", matching readIntValue
        // and readBoolean.
        writeIfPresent("v", st.getVersion() + "");
        writeIfPresent("cVersion", st.getConfigVersion() + "");
        // The count is taken once, and the loop below writes exactly that many slots.
        writeIfPresent("instCnt", (number = st.getInstances().size()) + "");
        writeIfPresent("lg", st.getLanguage());
        writeIfPresent("eula", st.isEulaAccepted() + "");
        writeIfPresent("ts", st.getTimestamp(false) + "");
        writeIfPresent("ivr", st.getIvr());
        // The notification stack must not be null; a null serialized result is simply not written.
        writeBytes("notifStack", st.getNotificationStack().serialize());

        if (st.isDefaultDeactivationPending()) {
            // A pending deactivation of the default instance is written instead of its data, then cleared.
            writeIfPresent("dppPostAct", "false");
            // The flag is cleared here, so the next persist writes the default instance's data
            // again.
            st.setDefaultDeactivationPending(false);
        }
        else if (st.getDefaultInstance() != null) {
            DigipassInstance def = st.getDefaultInstance();

            writeBytes("dppSv", def.getStaticVector());
            writeBytes("dppDv", def.getDynamicVector());
            writeIfPresent("dppPostAct", def.isPostActivated() + "");
            writeIfPresent("dppTs", st.getTimestamp(true) + "");
        }

        for (int i = 0; i < number; i++) {
            DigipassInstance inst = st.getInstances().get(i);
            currentPrefix = "instance" + i;

            // An unnamed instance gets only its initialized flag, so restore reads a null name and
            // drops it.
            writeIfPresent(currentPrefix + "initialized", inst.isInitialized() + "");
            if (inst.getName() != null) {
                writeIfPresent(currentPrefix + "name", inst.getName());
                writeBytes(currentPrefix + "sv", inst.getStaticVector());
                writeBytes(currentPrefix + "dv", inst.getDynamicVector());
                writeIfPresent(currentPrefix + "uId", inst.getUserId());
                writeIfPresent(currentPrefix + "rId", inst.getRegistrationId());
                writeIfPresent(currentPrefix + "tds", inst.getTds());
                writeIfPresent(currentPrefix + "postAct", inst.isPostActivated() + "");
                writeIfPresent(currentPrefix + "biometricUsed", inst.isBiometricUsed() + "");
                writeIfPresent(currentPrefix + "biometricAsked", inst.isBiometricAsked() + "");
                writeIfPresent(currentPrefix + "notifId", inst.getNotificationId());
                writeIfPresent(currentPrefix + "pwdFrmt", inst.getPasswordFormat() + "");
                writeIfPresent(currentPrefix + "fingerprintVersion", inst.getFingerprintVersion() + "");
            }
        }

        // Prune the keys of the instance slot just past the current count.
        for (String currentKey : readAll().keySet()) {
            // With 2 instances, every key starting with "instance2" is deleted, including
            // "instance20…". Higher slots are never read back, since restore stops at instCnt.
            if (currentKey.startsWith("instance" + number)) {
                deleteKey(currentKey);
            }
        }
    }

    /**
     * SneakyThrows lets the checked AppException escape a method that declares none.
     */
    @SneakyThrows
    private void handleError(Exception e) {
        // Without a CoreManager the error is swallowed and the caller carries on.
        if (CoreManager.getInstance() != null) {
            String errorText = CoreManager.getInstance().getSettings().getError("InternalError").getMessage();
            String errorDetails = e.getMessage();

            // An AppException keeps its own message, and other failures get the InternalError
            // text.
            if (!(e instanceof AppException)) {
                // Other failures are reported with a generic error code.
                errorDetails = StringUtils.replace(errorText, "%_ErrorCode_%", "-100");
            }

            // The original exception is kept as the cause.
            throw new AppException("InternalError", errorDetails, e);
        }
    }

    private void removeInvalid(DigipassInstance holder) {
        try {
            // Instances that are not post-activated are always dropped.
            if (!holder.isPostActivated()) {
                store.removeInstance(holder);
                persist();
                return;
            }

            DigipassToken digipass = openSession(holder); // May be null.

            // Only non-default instances are removed for biometric protection the device cannot
            // support.
            if (!holder.isDefault() && digipass != null && digipass.isBiometricProtected() && !PlatformFeatures.isBiometricSupported()) {
                store.removeInstance(holder);
                persist();
            }
            else if (digipass == null || digipass.isBlocked() || digipass.isInvalid()) {
                store.removeInstance(holder);
                persist();
            }
        }
        catch (Exception e) {
            // If we end up here, values from the instance cannot be read for any reason, and must be removed.
            store.removeInstance(holder);
            persist();
        }
    }
}
