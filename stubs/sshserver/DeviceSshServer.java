/*
 * Stand-in for the SSH servers of the drone and of its controller, written from the app's calls
 * (SshConnection fetching log files over SFTP): an Apache MINA SSHD server on 127.0.0.1 that
 * serves the files under one folder to the given user and password. Both devices' hosts reach it
 * through the host setting; it sets the SSH port setting. Not part of the app.
 */
package sshserver;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

public class DeviceSshServer {

    private final SshServer server;
    private final File root;

    private DeviceSshServer(File root, String username, String password) throws IOException {
        this.root = root;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        final SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm("EC");
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
    }

    /**
     * Starts a server whose "/" is the given folder, and points the app's SSH port setting (and the
     * host setting, if unset) at it.
     */
    public static DeviceSshServer start(File root, String username, String password) throws IOException {
        final DeviceSshServer sshServer = new DeviceSshServer(root, username, password);
        System.setProperty("solo.ssh.port", String.valueOf(sshServer.server.getPort()));
        if (System.getProperty("solo.host") == null) {
            System.setProperty("solo.host", "127.0.0.1");
        }
        return sshServer;
    }

    /** Writes a file the devices serve, at the given absolute remote path. */
    public File putFile(String remotePath, byte[] content) throws IOException {
        final File file = new File(root, remotePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public void stop() throws IOException {
        server.stop(true);
    }
}
