/*
 * Starts a DeviceSshServer once for the class, with a root folder, a user and a password, and
 * seeds one remote file. The tests drive SshConnection.downloadFile against it. A successful fetch
 * copies the remote path below a local folder, keeping its directories. A missing remote file
 * returns false, and a wrong password throws IOException.
 */
package com.raltatix.solo.android.util.connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sshserver.DeviceSshServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SshConnectionTest {

    /**
     * A class rule, so one folder outlives the individual tests and holds both the device root and
     * the local folders; it is deleted after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DeviceSshServer device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = DeviceSshServer.start(tmp.newFolder("device"), "root", "pw");
        device.putFile("/log/solo.tlog", "flight log".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        device.stop();
    }

    @Test
    public void fetchesAFileBelowTheLocalFolderAndAnswersFalseForAMissingOne() throws Exception {
        final SshConnection connection = new SshConnection("10.1.1.1", "root", "pw");
        final File local = tmp.newFolder("phone");

        // The remote path /log/solo.tlog lands at <local>/log/solo.tlog: the leading slash is
        // dropped and the log subfolder is created.
        assertTrue(connection.downloadFile(local.getAbsolutePath(), "/log/solo.tlog"));
        assertArrayEquals("flight log".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(local, "log/solo.tlog").toPath()));
        // A missing remote file returns false rather than throwing, unlike the login failure
        // below.
        assertFalse(connection.downloadFile(local.getAbsolutePath(), "/log/solo.tlog.1"));
    }

    @Test(expected = IOException.class)
    public void wrongPasswordIsAnIOException() throws Exception {
        // An unnamed folder cannot clash with the "phone" folder that the other test creates in
        // the same class-wide TemporaryFolder.
        new SshConnection("10.1.1.1", "root", "wrong").downloadFile(tmp.newFolder().getAbsolutePath(), "/log/solo.tlog");
    }
}
