/*
 * Runs the shared SFTP scenarios for the example importer: fetching a CSV from the input server,
 * distributing .done and .fail confirmations, and writing, reading and cleaning up a file in the
 * ekstern folder directly. HOST and PORT are kept literally in the URLs passed to the base class.
 */
package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.test.route.EventRouteBuilderFtpSetup;

import org.apache.avro.specific.SpecificRecord;
import org.apache.camel.Exchange;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.context.annotation.Configuration;

public class ExampleFtpTest extends EventRouteBuilderFtpSetup<ExampleEvent, SpecificRecord> {

    /**
     * Password login, and the user's known_hosts file is not consulted.
     */
    private static final String OPTIONS = "?password=pass&useUserKnownHostsFile=false";

    @Configuration
    static class Config {
    }

    public ExampleFtpTest() {
        // The input URL alone adds delete=true, so fetched files are removed from the server.
        super("sftp:foo@HOST:PORT/praksys" + OPTIONS + "&delete=true", "sftp:baz@HOST:PORT/confirm" + OPTIONS, true);
    }

    @Test
    public void ftpInputIsFetched() throws Exception {
        runFtpInput("src/test/resources/legal.csv", "example-legal.csv", "csv");
    }

    @Test
    public void doneConfirmationIsDistributed() throws Exception {
        runFtpOutputSuccess("confirmation.txt", "example-legal.csv.done");
    }

    @Test
    public void failConfirmationIsDistributed() throws Exception {
        runFtpOutputFail("confirmation.txt", "example-empty.csv.fail");
    }

    @Test
    public void eksternFileIsFoundReadAndCleanedUp() throws Exception {
        // Writes "1;Anna" as example.csv over SFTP, checks that the container holds that name and
        // content, then checks that cleanup leaves no file behind.
        template.sendBodyAndHeader("sftp:bar@" + containerHostAndPort + "/ekstern" + OPTIONS, "1;Anna", Exchange.FILE_NAME, "example.csv");
        Assert.assertEquals("example.csv", sftpContainer.getLatestFileName());
        Assert.assertEquals("1;Anna", sftpContainer.downloadLatestFileFromSftp());
        sftpContainer.cleanupFilesOnSftp();
        Assert.assertNull(sftpContainer.getLatestFileName());
    }
}
