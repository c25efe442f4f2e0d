/*
 * Persists serializable values with Java object serialization, one file per key in a localstore
 * directory under the app's files dir, so each key is read and written on its own. Read and write
 * failures are logged at level 2 and never thrown to the caller.
 */
package app.location;

import android.content.Context;

import com.solvavo.android.KonyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Values kept across process restarts: one serialized file a key under the app's files dir.
 */
public class LocalStore {
    private final File dir;

    public LocalStore(Context context) {
        dir = new File(context.getFilesDir(), "localstore");
    }

    /** The value stored under key, or null when there is none or it can't be read. */
    public Object getValue(String key) {
        // The key is used directly as the file name.
        File file = new File(dir, key);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, "LocalStore", "read " + key + ": " + e);
            return null;
        }
    }

    public void putValue(String key, Serializable value) {
        // Creates the directory on the first write; reading needs no directory, since a missing
        // file just gives null.
        dir.mkdirs();
        // FileOutputStream truncates the file, so each write replaces the previous value; a failed
        // write is only logged, and the caller cannot tell it failed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, "LocalStore", "write " + key + ": " + e);
        }
    }
}
