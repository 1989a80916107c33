/*
 * Backs the abstract storage with files. putString selects a location and loads its file into an
 * in-memory Hashtable; writeString, putBytes and deleteKey change that table; saveData writes the
 * whole table to a file. Only one location's values are held at a time, so selecting another
 * location discards unsaved changes to the previous one. Construction makes this object the static
 * storage instance.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import digipass.mobile.app.core.errors.AppException;

/**
 * A storage manager that keeps each storage location as a serialized {@link Hashtable} in a file of
 * its folder, named by the location's storage key.
 */
public class FileStorageManager extends AbstractStorageManager {
    private final File folder;
    /** The file of each location selected so far, by location name. */
    private final Map<String, String> files = new HashMap<>();
    /** The values of the selected location. */
    private Hashtable<String, Object> values = new Hashtable<>();

    /** Creates the store in the given folder and makes it the instance. */
    public FileStorageManager(File folder) {
        this.folder = folder;
        instance = this;
    }

    /** Selects the location {@code name}, whose values live in the file {@code key}, and reads them. */
    @Override
    @SuppressWarnings("unchecked")
    protected void putString(String name, String key) throws AppException {
        files.put(name, key);
        File file = new File(folder, key);
        // Starts empty, so a location without a file reads as empty, and a failed read also leaves
        // it empty.
        values = new Hashtable<>();
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                values = (Hashtable<String, Object>) in.readObject();
            }
            catch (IOException | ClassNotFoundException e) {
                // Wraps both a corrupt stream and an unknown class as InternalError, keeping the
                // file path in the message.
                throw new AppException("InternalError", "Cannot read " + file + ": " + e, e);
            }
        }
    }

    @Override
    protected Hashtable<String, Object> readAll() {
        // Returns a copy, so changes made by callers don't reach the held values.
        return new Hashtable<>(values);
    }

    @Override
    protected void writeString(String key, String str) {
        // Hashtable refuses null keys and values, so a null string throws NullPointerException.
        values.put(key, str);
    }

    @Override
    protected void putBytes(String key, byte[] bytes) {
        values.put(key, bytes);
    }

    @Override
    protected void deleteKey(String key) {
        values.remove(key);
    }

    @Override
    protected void saveData(String key) throws AppException {
        // Writes whatever location is currently held, under the given file name, replacing any
        // earlier file.
        File file = new File(folder, key);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        }
        catch (IOException e) {
            throw new AppException("InternalError", "Cannot write " + file + ": " + e, e);
        }
    }

    /** Deletes the file of the location {@code name}. */
    @Override
    protected void removeKey(String name) {
        // The result of the delete is ignored, and the held values stay as they are.
        new File(folder, files.get(name)).delete();
    }

    @Override
    protected String getKeySuffix() {
        return ".dat";
    }
}
