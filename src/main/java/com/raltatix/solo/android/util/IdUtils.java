package com.raltatix.solo.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import timber.log.Timber;

/**
 * The installation's id: a random id made on first use and kept in the app's files.
 */
public class IdUtils {

    private static final String ID_FILE = "installation_id";

    public static synchronized String getID(Context context) {
        final File idFile = new File(context.getFilesDir(), ID_FILE);
        try {
            if (!idFile.exists()) {
                try (FileOutputStream out = new FileOutputStream(idFile)) {
                    out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (RandomAccessFile in = new RandomAccessFile(idFile, "r")) {
                final byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Timber.e(e, "Unable to keep the installation id.");
            return UUID.randomUUID().toString();
        }
    }
}
