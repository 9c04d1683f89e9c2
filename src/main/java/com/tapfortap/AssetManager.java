/*
 * Caches named text assets in memory, backed by "tft-"-prefixed files in one directory, with a
 * version number kept in "tft-version". A single shared instance comes from createManager and
 * getManager; before createManager, getManager logs an error and returns null. The constructor
 * loads the saved version. update replaces the in-memory assets and writes each one to disk, while
 * get tries memory first and then the file.
 */
package com.tapfortap;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AssetManager {
    private static final String TAG = "com.tapfortap.AssetManager";
    
    private static AssetManager defaultManager;
    
    /**
     * Stays 0 when no version file exists or its content is not a number.
     */
    private int version = 0;
    private Map<String, String> cache;
    private File cacheDir;

    public static AssetManager getManager() {
        if (defaultManager == null) {
            Log.e(TAG, "[ERROR] Tap for Tap must be initialized, call TapForTap.initialize(context, api key); first.");
        }
        
        return defaultManager;
    }
    
    public static void createManager(File cacheDir) {
        // Later calls, even with another directory, keep the first manager.
        if (defaultManager == null) {
            defaultManager = new AssetManager(cacheDir);
        }
    }
    
    public AssetManager(File cacheDir) {
        this.cacheDir = cacheDir;
        cache = new HashMap<String, String>();
        readVersion();
    }
    
    /**
     * Each asset is cached and written to its file, then the version is written last, and only if
     * every file was written, so a saved version follows its assets.
     */
    public void update(int version, Map<String, String> assets) {
        this.version = version;
        
        // The fresh map drops earlier names from memory, but their files stay on disk and get can
        // still load them.
        cache = new HashMap<String, String>();
        boolean written = true;
        
        for (String name : assets.keySet()) {
            String content = assets.get(name);
            cache.put(name, content);
            // &= keeps writing after a failure so every asset is attempted; for example, if the
            // second of three fails, the version file is left unchanged while this.version already
            // holds the new number.
            written &= write(name, content);
        }

        if (written) {
            writeVersion();
        }
    }

    public int getVersion() {
        return version;
    }
    
    public String get(String name) {
        if (cache.containsKey(name)) {
            return cache.get(name);
        }

        // A disk hit is stored in memory, so later calls skip the file.
        if (exists(name)) {
            String content = read(name);
            cache.put(name, content);
            return content;
        }
        
        return null;
    }
    
    private int readVersion() {
        String string = read("version");
        
        if (string != null) {
            try {
                version = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                version = 0;
            }
        }

        return version;
    }
    
    private void writeVersion() {
        write("version", "" + version);
    }
    
    private boolean exists(String name) {
        return new File(cacheDir, "tft-" + name).exists();
    }
    
    private String read(String name) {
        if (getFile(name).exists()) {
            try {
                return readFile(getFile(name));
            } catch (IOException e) {
                return null;
            }
        }
        
        return null;
    }
    
    private boolean write(String name, String content) {
        FileWriter fileWriter = null;
        try {
            // FileWriter replaces any existing content of the file.
            fileWriter = new FileWriter(getFile(name));
            fileWriter.write(content);
            fileWriter.close();
            return true;
        } catch (IOException e) {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ignored) { }
            return false;
        }
    }
    
    private File getFile(String name) {
        return new File(cacheDir, "tft-" + name);
    }
    
    /**
     * Returns the file's whole text; an IOException propagates to read, which turns it into null.
     */
    private String readFile(File file) throws IOException {
        FileReader fileReader = null;
        BufferedReader inputReader = null;

        try {
            fileReader = new FileReader(file.getAbsolutePath());
            inputReader = new BufferedReader(fileReader, 8192);

            StringBuilder content = new StringBuilder();
            char[] buffer = new char[8192];
            int count;

            // Read whole, line breaks included, so content comes back as it was written.
            while ((count = inputReader.read(buffer)) != -1) {
                content.append(buffer, 0, count);
            }

            return content.toString();

        } finally {
            if (fileReader != null) {
                fileReader.close();
            }

            if (inputReader != null) {
                inputReader.close();
            }
        }
    }

}
