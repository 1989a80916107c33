/*
 * Runs the storage library once against a folder given on the command line. It creates the
 * process-wide core, legacy and file storage managers, loads the store, and prints every instance
 * and the default with the serial read from its token. It then appends one new instance and
 * persists the store. It ends by caching a short value in memory, reading it back and stopping the
 * idle-wipe timer. The storage manager must exist before load, because the legacy import reaches
 * it through its static instance.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.CoreManager;
import com.cyvevex.dp4mobile.common.managers.EncryptedValueHolder;
import com.cyvevex.dp4mobile.common.managers.FileStorageManager;
import com.cyvevex.dp4mobile.common.managers.LegacyStorageManager;

import digipass.mobile.app.core.model.data.DigipassInstance;
import digipass.mobile.app.core.model.settings.SdkConfiguration;
import digipass.mobile.app.core.model.settings.Settings;
import digipass.mobile.app.core.util.DigipassToken;

/**
 * Starts the library on a folder: loads the store (importing FOLDER/legacy.properties on the first
 * run), lists it, adds one instance, persists, and caches a value in memory.
 * Usage: java -cp target/classes example/Example.java FOLDER [SERIAL]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        // Creates the folder if it is missing, and ignores the result; persist later writes the
        // store files into it.
        folder.mkdirs();
        // Both constructors register themselves as the static instance, so no reference is kept
        // here.
        new CoreManager(new Settings(), new SdkConfiguration());
        new LegacyStorageManager(new File(folder, "legacy.properties"));
        AbstractStorageManager storage = new FileStorageManager(folder);

        storage.load();
        System.out.println("store version " + storage.getStore().getVersion());
        for (DigipassInstance inst : storage.getStore().getInstances()) {
            System.out.println("instance " + inst.getName() + ", serial " + serial(inst));
        }
        DigipassInstance def = storage.getStore().getDefaultInstance();
        if (def != null) {
            System.out.println("default instance " + def.getName() + ", serial " + serial(def));
        }

        int count = storage.getStore().getInstances().size();
        // Pads or cuts the serial to exactly 10 characters. With two stored instances and no
        // argument it becomes EXAMPLE002, while an argument AB becomes AB followed by eight
        // spaces.
        String serial = String.format("%-10.10s", args.length > 1 ? args[1] : "EXAMPLE" + String.format("%03d", count));
        DigipassInstance inst = new DigipassInstance();
        inst.setName("token " + (count + 1));
        inst.setInitialized(true);
        inst.setPostActivated(true);
        // The static vector is the ASCII serial followed by one zero byte, the same shape the
        // tests build, and openSession reads the serial back from it.
        inst.setStaticVector((serial + "\0").getBytes(StandardCharsets.US_ASCII));
        inst.setDynamicVector(new byte[] {0});
        storage.getStore().addInstance(inst);
        storage.persist();
        System.out.println("added " + inst.getName() + ", serial " + serial);

        EncryptedValueHolder.encryptAndStore("1234");
        System.out.println("cached value " + EncryptedValueHolder.decryptValue());
        EncryptedValueHolder.stopTimer();
    }

    private static String serial(DigipassInstance inst) {
        DigipassToken token = AbstractStorageManager.openSession(inst);
        // openSession returns null for an instance it cannot open, which prints as none.
        return token == null ? "none" : token.getSerialNumber();
    }
}
