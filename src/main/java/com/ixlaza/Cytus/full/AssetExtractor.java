package com.ixlaza.Cytus.full;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one asset file to a path in chunks, one chunk per call to iterate, so the caller can
 * spread the copy over several frames.
 */
public class AssetExtractor {

    private InputStream input;
    private OutputStream output;
    private byte[] buffer;

    /**
     * If either the asset or the destination fails to open, all fields stay null, and isReady
     * reports false.
     */
    public AssetExtractor(String src, String dst) {
        AssetManager asset_manager = UnityPlayer.currentActivity.getAssets();
        try {
            input = asset_manager.open(src);
            output = new FileOutputStream(dst);
            buffer = new byte[1024*1024];
        }
        catch (IOException e) {
            close();
            input = null;
            output = null;
            buffer = null;
        }
    }

    /**
     * Returns the bytes copied this step; zero or less means the end of the asset or an IO error.
     * Both streams are closed, and later calls return -1, once it returns zero or less.
     */
    public int iterate() {
        if (buffer == null) return -1;
        try {
            int length = input.read(buffer);
            if (length > 0) output.write(buffer, 0, length);
            else close();
            return length;
        }
        catch (IOException e) {
            close();
            return -1;
        }
    }

    private void close() {
        buffer = null;
        for (Closeable stream : new Closeable[] { input, output }) {
            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
            }
        }
    }

    public boolean isReady() {
        return (input != null) && (output != null);
    }

}
