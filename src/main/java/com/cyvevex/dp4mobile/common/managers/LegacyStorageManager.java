/*
 * Imports the previous version's single properties file into a StorageData. The language and EULA
 * flag go onto the store, and the token vectors, when present, go onto the storage manager's
 * default instance. The constructor sets the static instance and dispose clears it; clearData
 * deletes the file.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import digipass.mobile.app.core.model.data.DigipassInstance;
import digipass.mobile.app.core.model.data.StorageData;
import lombok.SneakyThrows;

/**
 * The previous version's store: one properties file holding the language, the EULA flag and one
 * token's vectors in hex ({@code language}, {@code eula}, {@code staticVector},
 * {@code dynamicVector}).
 */
public class LegacyStorageManager {
    private static LegacyStorageManager instance;

    private final File file;

    /** Opens the legacy store in the given file, and makes it the instance. */
    public LegacyStorageManager(File file) {
        this.file = file;
        instance = this;
    }

    /** @return the legacy manager the caller created, or {@code null} once disposed. */
    public static LegacyStorageManager getInstance() {
        return instance;
    }

    /** Copies the legacy values into the store, the token as its post-activated default instance. */
    @SneakyThrows
    public void importInto(StorageData store) {
        // No file means nothing to import, and the store is left as it was.
        if (!file.isFile()) {
            return;
        }
        Properties legacy = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            legacy.load(in);
        }
        store.setLanguage(legacy.getProperty("language"));
        // A missing eula key, or any value other than true ignoring case, reads as false.
        store.setEulaAccepted(Boolean.parseBoolean(legacy.getProperty("eula")));
        String staticVector = legacy.getProperty("staticVector");
        if (!b_2.e(staticVector)) {
            // A storage manager instance must already exist, because the default is created
            // through it.
            DigipassInstance def = AbstractStorageManager.getInstance().getOrCreateDefault();
            def.setStaticVector(b_2.a(staticVector));
            String dynamicVector = legacy.getProperty("dynamicVector");
            def.setDynamicVector(b_2.e(dynamicVector) ? null : b_2.a(dynamicVector));
            // Marked post-activated so the imported default is kept when the store is reloaded;
            // StorageTest shows that a default without this flag is not restored.
            def.setPostActivated(true);
        }
    }

    /** Deletes the legacy file. */
    public void clearData() {
        file.delete();
    }

    /** Releases the legacy manager. */
    public void dispose() {
        // Only drops the static reference; the file stays until clearData deletes it.
        instance = null;
    }
}
