/*
 * Keeps the active DigipassInstance in one lazily created shared manager. SessionTest sets it to
 * open the active session and clears it afterwards, because this state outlives each test.
 */
package com.cyvevex.dp4mobile.common.managers;

import digipass.mobile.app.core.model.data.DigipassInstance;
import lombok.Getter;
import lombok.Setter;

/**
 * Keeps track of the instance the user is working with.
 */
@Getter
@Setter
public class DigipassManager {
    private static DigipassManager instance;

    /** The active instance, set by the caller; {@code null} when none is active. */
    private DigipassInstance activeInstance;

    /** @return the manager, created on first use. */
    public static synchronized DigipassManager getInstance() {
        if (instance == null) {
            instance = new DigipassManager();
        }
        return instance;
    }
}
