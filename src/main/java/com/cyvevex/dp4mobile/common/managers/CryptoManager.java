/*
 * Encrypts and decrypts byte arrays with AES-GCM under a key hashed from a string, and supplies
 * the storage key of each store version. encrypt writes a random 12-byte IV ahead of the cipher
 * text, and decrypt splits that IV off again, so decrypt accepts only what encrypt produced. One
 * shared instance is created lazily.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import digipass.mobile.app.core.errors.AppException;
import lombok.SneakyThrows;

/**
 * Derives the storage keys and encrypts and decrypts data with a key string.
 */
public class CryptoManager {
    /** The mode byte naming AES-GCM, with its IV ahead of the cipher text. */
    public static final byte MODE_AES = 3;
    /**
     * encrypt and decrypt must agree on this length because it is where the output is split into
     * IV and cipher text.
     */
    private static final int IV_LENGTH = 12;

    private static CryptoManager instance;

    private final SecureRandom random = new SecureRandom();

    /** @return the crypto manager, created on first use. */
    public static synchronized CryptoManager getInstance() {
        if (instance == null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    /** @return the storage key of a store version; the same on every call and every run. */
    public String getStorageKey(int version) {
        // Version 5 gives storage5, which StorageTest finds on disk as storage5.dat.
        return "storage" + version;
    }

    /** @return the data encrypted with a key derived from the key string. */
    @SneakyThrows
    public byte[] encrypt(byte[] data, String key, byte mode) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, mode, iv).doFinal(data);
        // The output is the IV followed by the cipher text, with the 16-byte GCM tag appended:
        // four input bytes give 12 + 4 + 16 = 32 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /** @return the data decrypted with a key derived from the key string. */
    public byte[] decrypt(byte[] data, String key, byte mode) throws AppException {
        try {
            // Input shorter than 12 bytes, a wrong key or altered bytes all fail here and are
            // caught below.
            return cipher(Cipher.DECRYPT_MODE, key, mode, Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        catch (Exception e) {
            // Every failure here, an unsupported mode included, surfaces as InternalError; encrypt
            // instead lets the mode error escape unchecked.
            throw new AppException("InternalError", "Decryption failed", e);
        }
    }

    private Cipher cipher(int direction, String key, byte mode, byte[] iv) throws Exception {
        if (mode != MODE_AES) {
            throw new IllegalArgumentException("Unsupported mode " + mode);
        }
        // SHA-256 turns any key string into 32 bytes, so AES always runs with a 256-bit key
        // whatever the string's length.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit authentication tag, which decryption checks, so it rejects modified data.
        cipher.init(direction, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
