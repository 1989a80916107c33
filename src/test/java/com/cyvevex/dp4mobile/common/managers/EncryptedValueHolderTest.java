/*
 * Tests the in-memory value cache: storing, reading back and wiping, the disabled switch, and the
 * idle timer that wipes after the configured timeout, including reset and stop. Each test installs
 * a CoreManager on its own Settings, so changing the cache settings here changes what the holder
 * sees. tearDown stops the timer and wipes the value because the holder's state is static.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import digipass.mobile.app.core.model.settings.SdkConfiguration;
import digipass.mobile.app.core.model.settings.Settings;

/** A value cached encrypted in memory, and its wipe after the idle timeout. */
class EncryptedValueHolderTest {
    private final Settings settings = new Settings();

    @BeforeEach
    void setUp() {
        new CoreManager(settings, new SdkConfiguration());
    }

    @AfterEach
    void tearDown() {
        EncryptedValueHolder.stopTimer();
        EncryptedValueHolder.wipe();
    }

    @Test
    void cachesDecryptsAndWipes() throws Exception {
        EncryptedValueHolder.encryptAndStore("1234");
        assertTrue(EncryptedValueHolder.hasValue());
        assertEquals("1234", EncryptedValueHolder.decryptValue());

        EncryptedValueHolder.wipe();
        assertFalse(EncryptedValueHolder.hasValue());
        // A wiped holder reads back as an empty string, not null.
        assertEquals("", EncryptedValueHolder.decryptValue());

        settings.getCacheSettings().setEnabled(false);
        EncryptedValueHolder.encryptAndStore("5678");
        // With the cache switched off, storing keeps nothing.
        assertFalse(EncryptedValueHolder.hasValue());
    }

    @Test
    void wipesOnceIdleUnlessResetOrStopped() throws Exception {
        settings.getCacheSettings().setTimeoutSeconds(2);
        EncryptedValueHolder.encryptAndStore("idle");
        // Sleeping 3 s passes the 2 s timeout, so the wipe has run.
        Thread.sleep(3000);
        assertFalse(EncryptedValueHolder.hasValue());

        // Reset at 1.5 s, the wipe moves from 2 s to 4 s; stopped at 3 s, it never comes.
        EncryptedValueHolder.encryptAndStore("busy");
        Thread.sleep(1500);
        EncryptedValueHolder.resetTimer();
        Thread.sleep(1500);
        assertTrue(EncryptedValueHolder.hasValue());
        EncryptedValueHolder.stopTimer();
        // Two more seconds pass any wipe still due, so the surviving value proves that stopTimer
        // cancelled it.
        Thread.sleep(2000);
        assertEquals("busy", EncryptedValueHolder.decryptValue());
    }

    @Test
    void wipeStopsTheRunningTimer() throws Exception {
        // The first timer would wipe at 3 s; the value stored at 1 s is due at 4 s.
        settings.getCacheSettings().setTimeoutSeconds(3);
        EncryptedValueHolder.encryptAndStore("old");
        EncryptedValueHolder.wipe();
        Thread.sleep(1000);
        EncryptedValueHolder.encryptAndStore("new");
        Thread.sleep(2500);
        // At 3.5 s the first timer's 3 s deadline has passed, so the surviving value shows that
        // wipe cancelled that timer.
        assertEquals("new", EncryptedValueHolder.decryptValue());
    }
}
