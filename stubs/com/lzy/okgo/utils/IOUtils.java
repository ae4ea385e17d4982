/*
 * Small replacement for OkGo's IO helpers (OkGo is not served).
 */
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {
    public static boolean createFolder(String folderPath) {
        return folderPath != null && createFolder(new File(folderPath));
    }

    public static boolean createFolder(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
