/*
 * Packs a directory tree into one zip archive: zipDir opens the output stream and hands it to
 * addDir, which walks the tree depth first, recursing into each sub folder with its name and a
 * slash added to the prefix, and copying each file's bytes into its own entry.
 */
package com.raltatix.solo.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtils {

    /**
     * Writes every file under dir, sub folders included, into the zip file. Entry names are the
     * file's path below dir, prefixed with basePath.
     */
    public static void zipDir(File zip, File dir, String basePath) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addDir(out, dir, basePath);
        }
    }

    private static void addDir(ZipOutputStream out, File dir, String basePath) throws IOException {
        final File[] children = dir.listFiles();
        // listFiles gives null when dir is no directory or cannot be read, so the zip stops with
        // an error rather than quietly leaving the folder out.
        if (children == null) {
            throw new IOException("Unable to list " + dir);
        }

        final byte[] buffer = new byte[8192];
        for (File child : children) {
            // With basePath "logs/" and a file a.txt this gives "logs/a.txt"; folders add no entry
            // of their own, so empty ones are absent.
            final String entryName = basePath + child.getName();
            if (child.isDirectory()) {
                addDir(out, child, entryName + "/");
            } else {
                out.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = new FileInputStream(child)) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
