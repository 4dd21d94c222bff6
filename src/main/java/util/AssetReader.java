package util;

import android.content.Context;

import java.io.IOException;

import app.service.ConfigFetcher;

/**
 * Reads a text file from the app's assets; null when it can't be read.
 */
public class AssetReader {

    public final Context context;

    public AssetReader(Context context) {
        this.context = context;
    }

    public String read(String path) {
        try {
            return ConfigFetcher.readText(context.getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }
}
