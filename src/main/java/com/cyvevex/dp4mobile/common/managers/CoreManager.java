/*
 * Holds one Settings and SdkConfiguration pair in a static slot that other code reads through
 * getInstance. Every constructor call replaces that slot, so the most recently built manager wins.
 */
package com.cyvevex.dp4mobile.common.managers;

import digipass.mobile.app.core.model.settings.SdkConfiguration;
import digipass.mobile.app.core.model.settings.Settings;
import lombok.Getter;

/**
 * Holds the app settings and the SDK configuration; created once by the caller.
 */
@Getter
public class CoreManager {
    /** The process-wide instance returned by {@link #getInstance()}. */
    protected static CoreManager instance;

    private final Settings settings;
    private final SdkConfiguration sdkConfiguration;

    /** Creates the core manager with its settings and SDK configuration, and makes it the instance. */
    public CoreManager(Settings settings, SdkConfiguration sdkConfiguration) {
        this.settings = settings;
        this.sdkConfiguration = sdkConfiguration;
        // Overwrites any previous instance, which lets each test install fresh settings in its
        // setUp.
        instance = this;
    }

    /** @return the core manager, or {@code null} before the caller creates it. */
    public static CoreManager getInstance() {
        return instance;
    }
}
