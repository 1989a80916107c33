/*
 * Tests the storage manager end to end on a temporary folder. Every field survives persist and
 * reload, surplus instance slots are deleted, and older store versions and the legacy file are
 * migrated into version 5. saveAll drops unusable instances, findEntry searches by serial, and
 * failures come back as InternalError. setUp installs fresh core, legacy and file managers on that
 * folder, and reload builds a new manager on the same folder to read back what was persisted.
 */
package com.cyvevex.dp4mobile.common.managers;

import static com.cyvevex.dp4mobile.common.managers.SessionTest.instance;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import digipass.mobile.app.core.errors.AppException;
import digipass.mobile.app.core.model.data.DigipassInstance;
import digipass.mobile.app.core.model.data.StorageData;
import digipass.mobile.app.core.model.platform.PlatformFeatures;
import digipass.mobile.app.core.model.settings.SdkConfiguration;
import digipass.mobile.app.core.model.settings.Settings;

/** The store persisted to files, migrated, imported, pruned and searched. */
class StorageTest {
    /**
     * JUnit gives each test an empty folder, so no store file carries over between tests.
     */
    @TempDir
    File dir;
    private final Settings settings = new Settings();
    private AbstractStorageManager storage;

    @BeforeEach
    void setUp() {
        new CoreManager(settings, new SdkConfiguration());
        new LegacyStorageManager(new File(dir, "legacy.properties"));
        // Created after the legacy manager; the file manager becomes the static storage instance.
        storage = new FileStorageManager(dir);
    }

    @AfterEach
    void tearDown() {
        PlatformFeatures.setBiometricSupported(false);
    }

    /** A new store on the same folder, loaded. */
    private StorageData reload() {
        // A new manager drops everything held in memory, so only what reached disk comes back.
        storage = new FileStorageManager(dir);
        storage.load();
        return storage.getStore();
    }

    private File storeFile(int version) {
        // The file a version's store lives in, such as storage5.dat for version 5.
        return new File(dir, CryptoManager.getInstance().getStorageKey(version) + ".dat");
    }

    @Test
    void persistsAndLoadsEverything() {
        storage.load();
        StorageData st = storage.getStore();
        st.setConfigVersion(7);
        st.setLanguage("nl");
        st.setEulaAccepted(true);
        st.setTimestamp(11, false);
        st.setTimestamp(22, true);
        st.setIvr("ivr");
        st.getNotificationStack().push("note");
        // The default instance comes from the manager, not from addInstance, and stays out of the
        // instance list.
        DigipassInstance def = storage.getOrCreateDefault();
        def.setStaticVector(instance("DEFAULT001").getStaticVector());
        def.setDynamicVector(new byte[] {0});
        // Post-activated, otherwise the default would not be restored on reload.
        def.setPostActivated(true);
        DigipassInstance inst = instance("SERIAL0001");
        inst.setUserId("user");
        inst.setRegistrationId("reg");
        inst.setTds("tds");
        inst.setBiometricUsed(true);
        inst.setBiometricAsked(true);
        inst.setNotificationId("notif");
        inst.setPasswordFormat(2);
        inst.setFingerprintVersion(4);
        st.addInstance(inst);
        st.addInstance(instance("SERIAL0002"));
        storage.persist();

        st = reload();
        // Loading a second time on the same manager must not add the instances again, which the
        // count of two below checks.
        storage.load();
        // The reloaded store reports version 5, the current one.
        assertEquals(5, st.getVersion());
        assertEquals(7, st.getConfigVersion());
        assertEquals("nl", st.getLanguage());
        assertTrue(st.isEulaAccepted());
        assertEquals(11, st.getTimestamp(false));
        assertEquals(22, st.getTimestamp(true));
        assertEquals("ivr", st.getIvr());
        assertEquals(List.of("note"), st.getNotificationStack());
        assertArrayEquals(def.getStaticVector(), st.getDefaultInstance().getStaticVector());
        assertTrue(st.getDefaultInstance().isPostActivated());
        // The default is not counted among the instances.
        assertEquals(2, st.getInstances().size());
        DigipassInstance back = st.getInstances().get(0);
        assertEquals(inst.getName(), back.getName());
        assertArrayEquals(inst.getStaticVector(), back.getStaticVector());
        assertArrayEquals(inst.getDynamicVector(), back.getDynamicVector());
        assertEquals("user", back.getUserId());
        assertEquals("reg", back.getRegistrationId());
        assertEquals("tds", back.getTds());
        assertTrue(back.isPostActivated() && back.isBiometricUsed() && back.isBiometricAsked());
        assertEquals("notif", back.getNotificationId());
        assertEquals(2, back.getPasswordFormat());
        assertEquals(4, back.getFingerprintVersion());
        assertEquals(3, st.getInstances().get(1).getFingerprintVersion()); // 0 reads as version 3
    }

    @Test
    void prunesTheSlotPastTheCount() throws AppException {
        storage.load();
        storage.getStore().addInstance(instance("SERIAL0001"));
        storage.getStore().addInstance(instance("SERIAL0002"));
        storage.persist();
        // Removing the second of two instances lowers the count to one, and the second persist
        // must delete the keys of slot 1.
        storage.getStore().removeInstance(storage.getStore().getInstances().get(1));
        storage.persist();

        reload();
        assertEquals(1, storage.getStore().getInstances().size());
        // Instance keys begin with instance and the slot index, so none may remain for slot 1.
        assertTrue(storage.readAll().keySet().stream().noneMatch(k -> k.startsWith("instance1")));
    }

    @Test
    void defaultNotPostActivatedIsNotRestored() {
        storage.load();
        // A default with a static vector but not post-activated is not restored on reload.
        storage.getOrCreateDefault().setStaticVector(instance("DEFAULT001").getStaticVector());
        storage.persist();

        assertNull(reload().getDefaultInstance());
    }

    /** Writes a store with a language under the storage key of an older version. */
    private void writeOldStore(int version) throws AppException {
        // Selects a location whose file is named after the older version's storage key, so load
        // finds it as an older store.
        storage.putString("old", storeFile(version).getName());
        // v holds the version number and lg the language, both as strings.
        storage.writeString("v", version + "");
        storage.writeString("lg", "de");
        storage.saveData(storeFile(version).getName());
    }

    @Test
    void migratesOlderStoresUnlessDisabled() throws Exception {
        // Versions 4 and then 3 are each migrated in turn.
        for (int version : new int[] {4, 3}) {
            writeOldStore(version);
            StorageData st = reload();
            assertEquals(5, st.getVersion());
            assertEquals("de", st.getLanguage());
            // Migration deletes the old file once version 5 is written.
            assertFalse(storeFile(version).exists());
            // A second reload reads the migrated version-5 file, since the old one is gone.
            assertEquals("de", reload().getLanguage());
            // Removing the version-5 file lets the next round start with only an old store.
            assertTrue(storeFile(5).delete());
        }

        // With migration off, the old store is left alone, and load gives an empty store without
        // writing version 5.
        settings.setMigrationEnabled(false);
        writeOldStore(4);
        assertNull(reload().getLanguage());
        assertTrue(storeFile(4).exists());
        assertFalse(storeFile(5).exists());
    }

    @Test
    void importsTheLegacyFileOnFirstRun() throws Exception {
        File legacy = new File(dir, "legacy.properties");
        // The values as the legacy format holds them: plain text for language and eula, hex for
        // the two vectors.
        Files.writeString(legacy.toPath(), "language=fr\neula=true\nstaticVector=4C45474143593030303100\ndynamicVector=01\n");
        storage.load();
        // load imports the legacy file and then deletes it, so the import runs only once.
        assertFalse(legacy.exists());

        StorageData st = reload();
        assertEquals(5, st.getVersion());
        assertEquals("fr", st.getLanguage());
        assertTrue(st.isEulaAccepted());
        assertTrue(st.getDefaultInstance().isPostActivated());
        // The default opens a session from the imported static vector.
        assertEquals("LEGACY0001", AbstractStorageManager.openSession(st.getDefaultInstance()).getSerialNumber());
        assertArrayEquals(new byte[] {1}, st.getDefaultInstance().getDynamicVector());
    }

    @Test
    void saveAllDropsInvalidInstances() {
        storage.load();
        StorageData st = storage.getStore();
        DigipassInstance valid = instance("VALID00001");
        // Each of the next five instances differs from valid in one way that saveAll must reject:
        // not post-activated, last static byte 1, dynamic byte 1, dynamic byte 5, or a two-byte
        // static vector.
        DigipassInstance inactive = instance("INACTIVE01");
        inactive.setPostActivated(false);
        DigipassInstance biometric = instance("BIOMETRIC1");
        biometric.setStaticVector("BIOMETRIC1\1".getBytes(StandardCharsets.US_ASCII));
        DigipassInstance blocked = instance("BLOCKED001");
        blocked.setDynamicVector(new byte[] {1});
        DigipassInstance invalid = instance("INVALID001");
        invalid.setDynamicVector(new byte[] {5});
        DigipassInstance unreadable = instance("UNREADABLE");
        unreadable.setStaticVector(new byte[] {1, 2});
        for (DigipassInstance inst : List.of(valid, inactive, biometric, blocked, invalid, unreadable)) {
            st.addInstance(inst);
        }
        DigipassInstance def = storage.getOrCreateDefault();
        // The default gets the biometric instance's static vector, which removes a listed instance
        // but not the default.
        def.setStaticVector(biometric.getStaticVector());
        def.setDynamicVector(new byte[] {0});
        def.setPostActivated(true);
        storage.persist();

        // saveAll prunes the store both in memory and on disk, as the reload below confirms.
        storage.saveAll();
        assertEquals(List.of(valid), st.getInstances());
        assertSame(def, st.getDefaultInstance()); // biometrics never drop the default
        st = reload();
        assertEquals(1, st.getInstances().size());
        assertTrue(st.getDefaultInstance().isPostActivated());

        // Dynamic byte 1, as in the blocked instance, which does drop the default.
        st.getDefaultInstance().setDynamicVector(new byte[] {1});
        storage.saveAll();
        assertNull(st.getDefaultInstance());
        assertNull(reload().getDefaultInstance());
        // Persisting after the default was dropped must not bring it back.
        storage.persist();
        assertNull(reload().getDefaultInstance());
    }

    @Test
    void findsTheFirstInstanceWithTheSerial() {
        DigipassInstance first = instance("SERIAL0001");
        // findEntry works on the store as built, without load.
        storage.getStore().addInstance(instance("SERIAL0002"));
        storage.getStore().addInstance(first);
        storage.getStore().addInstance(instance("SERIAL0001"));

        // Matches by serial in list order and returns the object itself, so both the earlier
        // different serial and the later duplicate are skipped.
        assertSame(first, AbstractStorageManager.findEntry("SERIAL0001"));
        assertNull(AbstractStorageManager.findEntry("SERIAL0003"));
    }

    @Test
    void reportsFailuresAsInternalError() throws Exception {
        // A plain text file in place of the serialized table makes the read fail.
        Files.writeString(storeFile(5).toPath(), "not a store");
        AppException e = assertThrows(AppException.class, () -> storage.load());
        assertEquals("InternalError", e.getCode());
        assertEquals(e.getCause().getMessage(), e.getMessage()); // the store's own message is kept

        assertTrue(storeFile(5).delete());
        // Writes a well-formed file whose version v is not a number.
        storage.putString("dfms4142", storeFile(5).getName());
        storage.writeString("v", "five");
        storage.saveData(storeFile(5).getName());
        e = assertThrows(AppException.class, () -> storage.load());
        // The message is the error text configured for this failure, and the cause is the parse
        // error.
        assertEquals("An internal error occurred (code -100).", e.getMessage());
        assertTrue(e.getCause() instanceof NumberFormatException);

        // Both static instance fields are reachable because this test shares their package.
        CoreManager.instance = null;
        storage.load(); // swallowed without a CoreManager
        AbstractStorageManager.instance = null;
        // With no storage instance, getInstance throws rather than returning null.
        assertThrows(IllegalStateException.class, AbstractStorageManager::getInstance);
    }
}
