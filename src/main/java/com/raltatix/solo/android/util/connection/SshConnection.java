package com.raltatix.solo.android.util.connection;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.raltatix.solo.android.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

import timber.log.Timber;

/**
 * SSH link to a device (the vehicle or the controller), used to fetch files from it.
 */
public class SshConnection {

    private static final String SSH_PORT_SETTING = "solo.ssh.port";
    private static final int CONNECTION_TIMEOUT_MS = 10000;

    private final String host;
    private final String username;
    private final String password;

    private volatile SocketFactory socketFactory;

    public SshConnection(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * Sockets of later connections come from this factory, for example one bound to the Wi-Fi
     * network.
     */
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Copies the remote file to localDir + remotePath, creating the folders on the way.
     *
     * @return false when the device has no such file or refused it
     * @throws IOException when the device cannot be reached or the file cannot be written
     */
    public boolean downloadFile(String localDir, String remotePath) throws IOException {
        final File localFile = new File(localDir, remotePath);
        final File parent = localFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }

        final Session session = openSession();
        try {
            final ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(CONNECTION_TIMEOUT_MS);
            try {
                sftp.get(remotePath, localFile.getAbsolutePath());
                return true;
            } catch (SftpException e) {
                Timber.w("Unable to download %s from %s: %s", remotePath, host, e.getMessage());
                return false;
            } finally {
                sftp.disconnect();
            }
        } catch (JSchException e) {
            throw new IOException("SSH channel to " + host + " failed", e);
        } finally {
            session.disconnect();
        }
    }

    private Session openSession() throws IOException {
        try {
            final int port = Integer.parseInt(System.getProperty(SSH_PORT_SETTING, "22"));
            final Session session = new JSch().getSession(username, NetworkUtils.host(host), port);
            session.setPassword(password);
            // The devices' host keys are not known in advance.
            session.setConfig("StrictHostKeyChecking", "no");

            final SocketFactory factory = socketFactory;
            if (factory != null) {
                session.setSocketFactory(new com.jcraft.jsch.SocketFactory() {
                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        return factory.createSocket(host, port);
                    }

                    @Override
                    public InputStream getInputStream(Socket socket) throws IOException {
                        return socket.getInputStream();
                    }

                    @Override
                    public OutputStream getOutputStream(Socket socket) throws IOException {
                        return socket.getOutputStream();
                    }
                });
            }

            session.connect(CONNECTION_TIMEOUT_MS);
            return session;
        } catch (JSchException e) {
            throw new IOException("Unable to connect to " + host, e);
        }
    }
}
