/*
 * Keeps one string value in memory only in AES-encrypted form and drops it after a configured idle
 * time. encryptAndStore encrypts the value into a static field and starts or touches an IdleTimer
 * thread, resetTimer extends the idle window, and decryptValue returns the plaintext. wipe zeroes
 * the bytes, clears the field and stops the timer. All static state is guarded by the class lock,
 * which the timer also takes before it wipes.
 */
package com.cyvevex.dp4mobile.common.managers;

import digipass.mobile.app.core.errors.AppException;
import digipass.mobile.app.core.util.StringDecoder;

public class EncryptedValueHolder {
    /**
     * The current timer, or null once it has been stopped.
     */
    private static IdleTimer timer;
    /**
     * Each timer is an inner class of a fresh holder object, which supplies this timeout read from
     * the cache settings.
     */
    private final int timeoutSeconds;
    private static byte[] encryptedValue;

    private EncryptedValueHolder() {
        this.timeoutSeconds = CoreManager.getInstance().getSettings().getCacheSettings().getTimeoutSeconds();
    }

    public static synchronized String decryptValue() throws AppException {
        // Returned unchanged when nothing is held, so an empty result does not tell an empty
        // stored value from none; hasValue does.
        String decryptedValue = "";
        if (encryptedValue != null) {
            String str = "C5E5F216AAF64DD55C58EE0E8A108794";
            String str2 = "2EB93AD9E38CE8C4BED79753862DB02D28514B2DB53DC2E7457BC98E95EC65B687EE7CA321B9A1A405FDA23CB3973BBF7FDC432D0697300B036FE4B991828CEF";

            str = StringDecoder.decode(str, str2);
            decryptedValue = new String(CryptoManager.getInstance().decrypt(encryptedValue, str, CryptoManager.MODE_AES));
        }
        return decryptedValue;
    }

    public static synchronized boolean hasValue() {
        return encryptedValue != null;
    }

    public static synchronized void resetTimer() {
        if (CoreManager.getInstance() == null || !CoreManager.getInstance().getSettings().getCacheSettings().isEnabled()) return;
        if (encryptedValue != null) {
            // A live timer is reused by moving its last-activity time forward; otherwise a new one
            // is started.
            if (timer != null && timer.isAlive()) {
                timer.touch();
            } else {
                timer = new EncryptedValueHolder().new IdleTimer();
                timer.start();
            }
        }
    }

    public static synchronized void wipe() {
        if (encryptedValue != null) {
            // The bytes are zeroed before the reference is dropped, so the array no longer holds
            // the ciphertext.
            for (int i = 0; i < encryptedValue.length; i++) {
                encryptedValue[i] = 0;
            }
            encryptedValue = null;
            stopTimer();
        }
    }

    public static synchronized void encryptAndStore(String value) {
        if (value == null) value = "";

        // With caching disabled nothing is stored and any earlier value is left as it was.
        if (!CoreManager.getInstance().getSettings().getCacheSettings().isEnabled()) return;

        String str = "C5E5F216AAF64DD55C58EE0E8A108794";
        String str2 = "2EB93AD9E38CE8C4BED79753862DB02D28514B2DB53DC2E7457BC98E95EC65B687EE7CA321B9A1A405FDA23CB3973BBF7FDC432D0697300B036FE4B991828CEF";
        String key = StringDecoder.decode(str, str2);
        encryptedValue = CryptoManager.getInstance().encrypt(value.getBytes(), key, CryptoManager.MODE_AES);
        EncryptedValueHolder.resetTimer();
    }

    public static synchronized void stopTimer() {
        IdleTimer current = timer;
        if (current != null) {
            // The overridden interrupt only sets the cancelled flag; the thread sees it within one
            // second of sleep and exits without wiping.
            current.interrupt();
            timer = null;
        }
    }

    /** Wipes the stored value once it has been idle for the configured number of seconds. */
    private final class IdleTimer extends Thread {
        private volatile long lastActivity;
        private volatile boolean cancelled = false;

        public IdleTimer() {
            touch();
        }

        public void touch() {
            this.lastActivity = System.currentTimeMillis();
        }

        @Override
        public void interrupt() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Polls once a second; with a 30-second timeout the loop ends on the first check at
            // least 30 whole seconds after the last touch.
            while (!((System.currentTimeMillis() - lastActivity) / 1000 >= timeoutSeconds) && !cancelled) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // A real thread interruption that is not a cancellation wipes the value at
                    // once.
                    if (!cancelled) {
                        wipe();
                    }
                    return;
                }
            }
            synchronized (EncryptedValueHolder.class) {
                // Checked again under the lock: a value stored since the loop ended touched this
                // timer, so a new timer takes that value over.
                if (!cancelled && (System.currentTimeMillis() - lastActivity) / 1000 < timeoutSeconds) {
                    timer = new IdleTimer();
                    timer.start();
                    return;
                }
                // The idle time has run out, so the value is wiped; wipe takes the same lock
                // again, which Java allows.
                if (!cancelled) {
                    wipe();
                }
            }
        }
    }
}
