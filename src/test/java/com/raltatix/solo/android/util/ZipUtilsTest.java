/*
 * Checks that ZipUtils.zipDir walks a folder recursively and names each entry as the given prefix
 * plus the file's path relative to that folder. The folder's own name appears in no entry.
 * TemporaryFolder deletes everything after the test.
 */
package com.raltatix.solo.android.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsEveryFileBelowTheFolderUnderItsRelativePath() throws Exception {
        final File dir = tmp.newFolder("support_logs");
        // A subfolder makes the test cover recursion: the nested file must come out as
        // log/solo.tlog.
        new File(dir, "log").mkdir();
        Files.write(new File(dir, "log/solo.tlog").toPath(), "tlog".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.log").toPath(), "app".getBytes(StandardCharsets.UTF_8));
        final File zip = new File(tmp.getRoot(), "logs.zip");

        // The prefix ends in a slash and is joined straight to the relative path, so app.log
        // becomes base/app.log.
        ZipUtils.zipDir(zip, dir, "base/");

        // Comparing whole maps rejects any extra entry, such as a separate entry for the log
        // directory.
        final Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        final Map<String, String> expected = new HashMap<>();
        expected.put("base/log/solo.tlog", "tlog");
        expected.put("base/app.log", "app");
        assertEquals(expected, entries);
    }
}
