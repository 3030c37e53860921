package org.testcontainers.containers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for Testcontainers' GenericContainer: no Docker engine runs here, so the atmoz/sftp image
 * cannot be started. start() serves what that image serves instead, in-process with Apache MINA
 * SSHD: an SFTP server on a free port of localhost with one password account for each line
 * "user:password:uid:gid:dir" of the command, each account's root a folder of its own that holds
 * dir. Only the members that SFTPContainer calls are here.
 */
public class GenericContainer {

    private final String imageName;
    private final List<Integer> exposedPorts = new ArrayList<>();
    private String command = "";
    private SshServer server;

    public GenericContainer(String imageName) {
        this.imageName = imageName;
    }

    protected void configure() {
    }

    public void addExposedPort(Integer port) {
        exposedPorts.add(port);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void start() {
        configure();
        try {
            Path accounts = Files.createTempDirectory(imageName.replace('/', '-'));
            Map<String, String> passwords = new HashMap<>();
            VirtualFileSystemFactory fileSystemFactory = new VirtualFileSystemFactory(accounts);
            for (String account : command.trim().split("\\s+")) {
                String[] fields = account.split(":");
                Path root = accounts.resolve(fields[0]);
                Files.createDirectories(root.resolve(fields[4]));
                passwords.put(fields[0], fields[1]);
                fileSystemFactory.setUserHomeDir(fields[0], root);
            }
            server = SshServer.setUpDefaultServer();
            server.setHost("localhost");
            server.setPort(0);
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            server.setPasswordAuthenticator((username, password, session) -> password.equals(passwords.get(username)));
            server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            server.setFileSystemFactory(fileSystemFactory);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getContainerIpAddress() {
        return "localhost";
    }

    public Integer getMappedPort(int originalPort) {
        if (!exposedPorts.contains(originalPort)) {
            throw new IllegalArgumentException("Port " + originalPort + " is not exposed");
        }
        return server.getPort();
    }

    public Integer getFirstMappedPort() {
        return getMappedPort(exposedPorts.get(0));
    }
}
