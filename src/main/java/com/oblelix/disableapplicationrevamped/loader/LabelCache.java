/*
 * Stores app labels by package name in the app-private file "label_cache", one "package;label"
 * line each. saveLabel appends a line, and loadLabels reads all lines back into a map, deleting
 * the file when a line is malformed. The context is held weakly, and every method does nothing or
 * returns null once it has been collected.
 */
package com.oblelix.disableapplicationrevamped.loader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LabelCache {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final WeakReference<Context> context;

    LabelCache(Context context) {
        this.context = new WeakReference<>(context);
    }

    private void clearFile() {
        if (context.get() == null) {
            return;
        }

        context.get().deleteFile("label_cache");
    }

    /**
     * Returns null, not an empty map, for a missing file, an empty file or a malformed line. When
     * a package appears on more than one line, put keeps the last label read.
     */
    public HashMap<String, String> loadLabels() {
        if (context.get() == null) {
            return null;
        }

        // The stream closes on every way out, a bad line and a read error among them.
        try (FileInputStream inputStream = context.get().openFileInput("label_cache")) {
            HashMap<String, String> labels = null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            labels = new HashMap<>(80);

            while ((line = reader.readLine()) != null) {
                String[] info = line.split(";");

                if (info.length != 2) {
                    clearFile();
                    return null;
                }

                labels.put(info[0], info[1]);
            }

            reader.close();

            if (labels.size() <= 0) {
                return null;
            }

            return labels;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Appends without checking for an existing entry, so the file only grows. queryInstalledApps
     * saves a label only after finding none cached.
     */
    public void saveLabel(String packageName, String appLabel) {
        if (context.get() == null) {
            return;
        }

        try {
            FileOutputStream outputStream = context.get().openFileOutput("label_cache", Context.MODE_PRIVATE | Context.MODE_APPEND);

            outputStream.write(packageName.getBytes());
            outputStream.write(";".getBytes());
            outputStream.write(appLabel.getBytes());
            outputStream.write(LINE_SEPARATOR.getBytes());

            outputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
