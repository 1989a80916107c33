/*
 * Tests which token openSession and getActiveSession open, or when they return null. The
 * candidates are the instance's own vectors, the configured static vector when the instance has
 * none, the active instance, and, with fallback on, the first stored instance. setUp hands its
 * SdkConfiguration to a fresh CoreManager so a test can set the vector later. tearDown clears the
 * active instance and the fallback flag, which are static.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import digipass.mobile.app.core.model.data.DigipassInstance;
import digipass.mobile.app.core.model.platform.PlatformFeatures;
import digipass.mobile.app.core.model.settings.SdkConfiguration;
import digipass.mobile.app.core.model.settings.Settings;

/** Opening a token session. */
class SessionTest {
    private final SdkConfiguration config = new SdkConfiguration();

    @BeforeEach
    void setUp() {
        new CoreManager(new Settings(), config);
    }

    @AfterEach
    void tearDown() {
        DigipassManager.getInstance().setActiveInstance(null);
        PlatformFeatures.setInstanceFallbackEnabled(false);
    }

    /** An instance with its vectors in the stand-in layout: serial, flags byte; status byte. */
    static DigipassInstance instance(String serial) {
        DigipassInstance inst = new DigipassInstance();
        inst.setName("token " + serial);
        // The serial followed by a zero byte; StorageTest imports this helper and varies these
        // vectors.
        inst.setStaticVector((serial + "\0").getBytes(StandardCharsets.US_ASCII));
        inst.setDynamicVector(new byte[] {0});
        inst.setInitialized(true);
        inst.setPostActivated(true);
        return inst;
    }

    @Test
    void opensInstanceThenConfiguredVectorThenNothing() {
        assertEquals("SERIAL0001", AbstractStorageManager.openSession(instance("SERIAL0001")).getSerialNumber());

        DigipassInstance bare = new DigipassInstance();
        // No vectors and no configured vector means no session.
        assertNull(AbstractStorageManager.openSession(bare));
        config.setStaticVectorHex("434F4E4649473030303100"); // "CONFIG0001", flags 0
        assertEquals("CONFIG0001", AbstractStorageManager.openSession(bare).getSerialNumber());
    }

    @Test
    void activeSessionOpensTheActiveInstance() {
        assertNull(AbstractStorageManager.getActiveSession());
        DigipassManager.getInstance().setActiveInstance(instance("ACTIVE0001"));
        assertEquals("ACTIVE0001", AbstractStorageManager.getActiveSession().getSerialNumber());
    }

    @Test
    void fallbackOpensTheFirstStoredInstance(@TempDir File dir) {
        // The new FileStorageManager becomes the static storage instance, and its store is used
        // without load.
        new FileStorageManager(dir).getStore().addInstance(instance("STORED0001"));
        // A stored instance alone is not enough; fallback must be switched on.
        assertNull(AbstractStorageManager.getActiveSession());
        PlatformFeatures.setInstanceFallbackEnabled(true);
        assertEquals("STORED0001", AbstractStorageManager.getActiveSession().getSerialNumber());
    }
}
