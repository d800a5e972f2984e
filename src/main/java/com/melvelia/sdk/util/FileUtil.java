/*
 * Stores and loads whole files as byte arrays. readBinary returns null for a missing path, so
 * callers can tell a missing file from an empty one.
 */
package com.melvelia.sdk.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file writes and reads.
 */
public class FileUtil {
    /**
     * Writes data as dir/name, making the directory and replacing an earlier file.
     */
    public static void createFile(String dir, String name, byte[] data) throws IOException {
        File folder = new File(dir);
        // isDirectory is tested first because mkdirs returns false for a directory that already
        // exists. A plain file already sitting at dir fails both tests and throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // The stream is opened without append, so an existing file is truncated.
        // Try-with-resources closes it even when write throws.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }

    /**
     * Returns the file's bytes, or null when there is no such file.
     */
    public static byte[] readBinary(String path) throws IOException {
        File file = new File(path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
