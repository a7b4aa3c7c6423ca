/*
 * Writes one object with Java serialization into a private file of the app, named by the caller.
 * Failures are logged, not thrown.
 */
package com.zalralor.helpers;

import android.content.Context;

import java.io.ObjectOutputStream;

/**
 * Saves objects into the app's private files.
 */
public class FileSystemAccessor {
    private static final String TAG = FileSystemAccessor.class.getName();
    private static final FileSystemAccessor instance = new FileSystemAccessor();

    public static FileSystemAccessor getInstance() {
        return instance;
    }

    public void putObjectToFile(Context context, String name, Object object) {
        // try-with-resources closes the stream whether writeObject succeeds or throws.
        // MODE_PRIVATE replaces any file of the same name.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        }
    }
}
