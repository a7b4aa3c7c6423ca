/*
 * Downloads and decodes images by url, keeping each successful decode in memory for the life of
 * the process. A failure is logged and returns null without being stored, so the same url is tried
 * again on the next call.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalralor.helpers.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images by url and keeps them for later builds.
 */
public class ImageAccess {
    private static final String TAG = ImageAccess.class.getName();
    private static ImageAccess instance;
    private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

    public static synchronized ImageAccess getInstance() {
        if (instance == null) {
            instance = new ImageAccess();
        }
        return instance;
    }

    /** The image at url, or null, logged, when it can't be had. */
    public Bitmap getImage(String url, Context context) {
        Bitmap image = images.get(url);
        if (image == null) {
            try {
                InputStream in = new URL(url).openStream();
                image = BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream gives null when the bytes are not an image. Throwing here sends
                // that case to the same log path as network errors and keeps it out of the map.
                if (image == null) {
                    throw new IOException("No image at " + url);
                }
                images.put(url, image);
            } catch (Exception e) {
                Logger.loge(TAG, e.toString());
            }
        }
        return image;
    }
}
