/*
 * Test container that runs an SFTP server with three accounts, each owning one directory, plus
 * helpers that reach it through JSch. Each account gets a lazily opened channel held in a static
 * field, so the container must be running before the first helper call, and every instance shares
 * the same connections. Uploads go to the praksys directory, while the ekstern and confirm
 * directories are listed, read and emptied to check what the routes under test have sent.
 */
package dk.telnovan.sdm.common.test.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.testcontainers.containers.GenericContainer;

public class SFTPContainer extends GenericContainer
{
    /**
     * Port inside the container; tests reach it through the port that Testcontainers maps on the
     * host.
     */
    private static final int SFTP_DEFAULT_PORT = 22;
    /**
     * One cached channel per account, set on first use and not cleared anywhere in this class.
     */
    private static ChannelSftp channelSftp;
    private static ChannelSftp channelSftpEkstern;
    private static ChannelSftp channelSftpConfirm;

    public String getUsername()
    {
        return "foo";
    }

    public String getPassword()
    {
        return "pass";
    }

    public String getUsernameEkstern()
    {
        return "bar";
    }
    public String getPasswordEkstern()
    {
        return "pass";
    }
    public String getUsernameConfirm()
    {
        return "baz";
    }
    public String getPasswordConfirm()
    {
        return "pass";
    }

    public SFTPContainer() {
        super("atmoz/sftp");
    }

    @Override
    protected void configure() {
        addExposedPort(SFTP_DEFAULT_PORT);
        // Each newline-separated entry defines one user as name, password, user id, group id and
        // directory; these directories are the remote paths the helpers below use.
        setCommand(getUsername() + ":" + getPassword() +":1001:1001:praksys" + "\n" +
                    "bar:pass:1001:1001:ekstern" + "\n" +
                    "baz:pass:1001:1001:confirm");
    }

    private ChannelSftp setupJsch() throws JSchException {
        // Only the first call connects; later calls return the same open channel.
        // getFirstMappedPort works only once the container has started, so calling this earlier
        // fails.
        if (channelSftp == null) {
            JSch jsch = new JSch();
            Session jschSession = jsch.getSession(getUsername(), getContainerIpAddress());
            jschSession.setPassword(getPassword());
            jschSession.setConfig("StrictHostKeyChecking", "no");
            jschSession.setPort(getFirstMappedPort());
            jschSession.connect();
            channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
            channelSftp.connect();
        }
        return channelSftp;
    }

    public void uploadFileToSftp(String filepath, String filename) throws JSchException, SftpException {
        ChannelSftp channelSftp = setupJsch();
        String remoteDir = "praksys";
        // The remote path is relative to the login directory, e.g. filename a.xml is stored as
        // praksys/a.xml.
        channelSftp.put(filepath, remoteDir + "/" + filename);
    }

    /**
     * Same steps as setupJsch, but logs in with the ekstern credentials and caches its own
     * channel.
     */
    private ChannelSftp setupJschEkstern() throws JSchException {
        if (channelSftpEkstern == null) {
            JSch jsch = new JSch();
            Session jschSession = jsch.getSession(getUsernameEkstern(), getContainerIpAddress());
            jschSession.setPassword(getPasswordEkstern());
            jschSession.setConfig("StrictHostKeyChecking", "no");
            jschSession.setPort(getFirstMappedPort());
            jschSession.connect();
            channelSftpEkstern = (ChannelSftp) jschSession.openChannel("sftp");
            channelSftpEkstern.connect();
        }
        return channelSftpEkstern;
    }
    /**
     * Same steps again for the confirm account, with a separate cached channel.
     */
    private ChannelSftp setupJschConfirm() throws JSchException {
        if (channelSftpConfirm == null) {
            JSch jsch = new JSch();
            Session jschSession = jsch.getSession(getUsernameConfirm(), getContainerIpAddress());
            jschSession.setPassword(getPasswordConfirm());
            jschSession.setConfig("StrictHostKeyChecking", "no");
            jschSession.setPort(getFirstMappedPort());
            jschSession.connect();
            channelSftpConfirm = (ChannelSftp) jschSession.openChannel("sftp");
            channelSftpConfirm.connect();
        }
        return channelSftpConfirm;
    }

    public void cleanupFilesOnSftp() throws JSchException, SftpException {
        ChannelSftp channelSftp = setupJschEkstern();
        String remoteDir = "ekstern";
        // JSch expands the wildcard against the remote listing and removes every matching file in
        // the directory.
        channelSftp.rm( remoteDir + "/*");
    }
    public void cleanupFilesOnSftpConfirm() throws JSchException, SftpException {
        ChannelSftp channelSftp = setupJschConfirm();
        String remoteDirConfirm = "confirm";
        channelSftp.rm( remoteDirConfirm + "/*");
    }

    public String downloadLatestFileFromSftp() throws JSchException, SftpException {
        // The lambda below needs an effectively final holder, so the content is carried in an
        // AtomicReference that starts as null.
        AtomicReference<String> fileContent = new AtomicReference<>(null);

        ChannelSftp channelSftp = setupJschEkstern();
        String remoteDir = "ekstern";

        // ls also returns the . and .. entries, which are skipped below.
        Vector<?> files = channelSftp.ls(remoteDir);
        files.forEach( file -> {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) file;
            if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                try (InputStream is = channelSftp.get(remoteDir + "/" + entry.getFilename())) {
                    // Each read overwrites the previous content, so the result is the content of
                    // the last file in listing order, or null when the directory holds no files.
                    fileContent.set(IOUtils.toString(is, StandardCharsets.UTF_8.name()));
                } catch (IOException | SftpException e) {
                    // A failed read is printed and skipped, leaving any earlier file's content in
                    // place.
                    e.printStackTrace();
                }
            }
        });
        return fileContent.get();
    }
    public String getLatestFileName() throws JSchException, SftpException {
        AtomicReference<String> fileName = new AtomicReference<>();

        ChannelSftp channelSftp = setupJschEkstern();
        String remoteDir = "ekstern";

        Vector<?> files = channelSftp.ls(remoteDir);
        files.forEach( file -> {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) file;
            if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                // Each name overwrites the last, so the final non-dot entry in listing order wins;
                // null if the directory has no files.
                fileName.getAndSet(entry.getFilename());
            }
        });
        return fileName.get();
    }
    public String getLatestFileNameConfirm() throws JSchException, SftpException {
        AtomicReference<String> fileName = new AtomicReference<>();

        ChannelSftp channelSftp = setupJschConfirm();
        String remoteDir = "confirm";

        // Same scan as getLatestFileName, run on the confirm account's directory.
        Vector<?> files = channelSftp.ls(remoteDir);
        files.forEach( file -> {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) file;
            if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                fileName.getAndSet(entry.getFilename());
            }
        });
        return fileName.get();
    }
}
