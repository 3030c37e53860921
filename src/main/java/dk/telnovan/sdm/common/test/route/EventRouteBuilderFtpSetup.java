/*
 * Abstract JUnit 4 base for Spring-driven Camel tests of the fetch and confirmation-distribution
 * routes against a real SFTP server. One container starts when the class loads, and its host and
 * port replace the HOST:PORT placeholder in the input and output Camel URLs that the subclass
 * passes to the constructor. Camel builds the routes from the inner route builder using per-test
 * temporary folders. The run methods then drive each flow: put a file on the server or into the
 * confirm folder, sleep while the routes poll, and assert on the local folders and remote
 * listings.
 */
package dk.telnovan.sdm.common.test.route;

import dk.telnovan.sdm.common.route.DefaultRouteFactory;
import dk.telnovan.sdm.common.route.model.IndlaeserEvent;
import dk.telnovan.sdm.common.test.ftp.SFTPContainer;
import dk.telnovan.sdm.common.test.utilities.FileUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.avro.specific.SpecificRecord;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.test.spring.CamelSpringTestSupport;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;

@RunWith(SpringRunner.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
// Spring's default listeners are not taken: CamelSpringTestSupport's tear-down closes the test
// context, after which the event publishing listener fails. Injection and the fresh context per
// test are what these classes rely on.
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
public abstract class EventRouteBuilderFtpSetup<D extends IndlaeserEvent, S extends SpecificRecord> extends CamelSpringTestSupport
{
    // Static, so the container starts once and is shared by every test and subclass in the JVM;
    // this class never stops it.
    protected static final SFTPContainer sftpContainer = new SFTPContainer();
    protected static String containerHostAndPort;
    static
    {
        sftpContainer.start();

        // Computed once, e.g. host localhost with port 22 mapped to 49153 gives localhost:49153,
        // which is spliced into the URLs in place of HOST:PORT.
        containerHostAndPort = sftpContainer.getContainerIpAddress()
                + ":"
                + sftpContainer.getMappedPort(22).toString();
    }

    private TestFtpRouteBuilder subject;

    // Each TemporaryFolder is recreated for every test method and deleted afterwards, so files
    // never carry over between tests.
    @Rule
    public TemporaryFolder inputFolder = new TemporaryFolder();

    @Rule
    public TemporaryFolder inputAlternativeFolder = new TemporaryFolder();

    @Rule
    public TemporaryFolder confirmFolder = new TemporaryFolder();

    // Milliseconds each run method waits for the routes to poll and move files; the assertions run
    // after this fixed wait rather than polling for the result.
    private int sleepTime = 3000;

    @Autowired
    private AbstractApplicationContext applicationContext;

    private String inputCamelUrl;
    private String outputCamelUrl;
    private boolean useAlternativeFolder;

    // Subclasses pass URLs containing the literal HOST:PORT. useAlternativeFolder decides whether
    // the fetch route is given the second folder and whether the run methods check it.
    public EventRouteBuilderFtpSetup(String inputCamelUrl, String outputCamelUrl, boolean useAlternativeFolder)
    {
        this.inputCamelUrl = inputCamelUrl;
        this.outputCamelUrl = outputCamelUrl;
        this.useAlternativeFolder = useAlternativeFolder;
    }

    @Override
    protected RoutesBuilder[] createRouteBuilders() throws Exception
    {
        // configure reads the outer fields and folder rules. JUnit 4 runs rules before the @Before
        // setup in which Camel asks for builders, so the folders already exist when the routes are
        // built.
        subject = new TestFtpRouteBuilder();
        return new RouteBuilder[]{subject};
    }

    @Override
    protected AbstractApplicationContext createApplicationContext(){
        // Hands Camel the Spring context injected above instead of building a new one, so the
        // routes share its beans.
        return applicationContext;
    }

    public void runFtpInput(String fileName, String targetFileName, String fileExtension) throws Exception {
        // The upload lands in praksys on the server; the fetch route is expected to pull it into
        // inputFolder during the sleep.
        sftpContainer.uploadFileToSftp(fileName, targetFileName);
        Thread.sleep(sleepTime);

        File[] files = FileUtility.getFilesInFolder(inputFolder.getRoot(), fileExtension);
        // Exactly one file with the given extension must arrive, named as uploaded; any second
        // file fails the count.
        Assert.assertEquals(1, files.length);
        Assert.assertEquals(targetFileName, files[0].getName());

        if(useAlternativeFolder){
            File[] filesAlternative = FileUtility.getFilesInFolder(inputAlternativeFolder.getRoot(), fileExtension);
            Assert.assertEquals(1, filesAlternative.length);
            Assert.assertEquals(targetFileName, filesAlternative[0].getName());
        }
    }

    public void runFtpOutputSuccess(String fileName, String targetFileName) throws Exception {
        // Emptying the remote confirm directory first means the later listing reflects only this
        // test's file.
        sftpContainer.cleanupFilesOnSftpConfirm();
        createConfirmFileAsInput(fileName, targetFileName);
        Thread.sleep(sleepTime);
        File[] files = FileUtility.getFilesInFolder(confirmFolder.getRoot(), "done");
        String ftpFileName = sftpContainer.getLatestFileNameConfirm();
        // No local file matching done may remain, and the last name in the remote listing must
        // equal the target name.
        Assert.assertEquals(0, files.length);
        Assert.assertEquals(targetFileName, ftpFileName);
    }

    public void runFtpOutputFail(String fileName, String targetFileName) throws Exception {
        sftpContainer.cleanupFilesOnSftpConfirm();
        createConfirmFileAsInput(fileName, targetFileName);
        Thread.sleep(sleepTime);
        File[] filesFail = FileUtility.getFilesInFolder(confirmFolder.getRoot(), "fail");
        String ftpFileName = sftpContainer.getLatestFileNameConfirm();
        Assert.assertEquals(0, filesFail.length);
        Assert.assertEquals(targetFileName, ftpFileName);
        // A failure run must also leave the input folder, and the alternative one when used,
        // empty.
        File[] files = FileUtility.getFilesInFolder(inputFolder.getRoot(), "*");
        Assert.assertEquals(0, files.length);
        if(useAlternativeFolder){
            File[] filesAlternative = FileUtility.getFilesInFolder(inputAlternativeFolder.getRoot(), "*");
            Assert.assertEquals(0, filesAlternative.length);
        }
    }

    protected void createConfirmFileAsInput(String fileName, String targetFileName) throws IOException, InterruptedException {
        String filePreFix = UUID.randomUUID().toString();
        String input = FileUtility.getFileContentAsString(fileName);
        // The file is written under a random temporary name, which Camel's file consumer skips for
        // its leading dot, and only then renamed to targetFileName. That way a route polling
        // confirmFolder never picks up a half-written file.
        File tempInput = confirmFolder.newFile(".test." + filePreFix);
        tempInput.createNewFile();
        FileWriter myWriter = new FileWriter(tempInput);
        myWriter.write(input);
        myWriter.flush();
        myWriter.close();
        // Files.move without options throws if targetFileName already exists in confirmFolder, so
        // each call within a test needs a new name.
        Files.move(tempInput.toPath(), new File(confirmFolder.getRoot(), targetFileName).toPath());
    }

    public class TestFtpRouteBuilder extends RouteBuilder
    {
        @Override
        public void configure() throws Exception
        {
            // Only the literal HOST:PORT is replaced; a URL without it is used unchanged.
            String fetchInputUrl = inputCamelUrl.replace("HOST:PORT", containerHostAndPort);
            String confirmDestinationUrl = outputCamelUrl.replace("HOST:PORT", containerHostAndPort);

            // The null arguments are passed as they stand; this factory sets up only the fetch and
            // confirmation routes here.
            DefaultRouteFactory<D, S> defaultRouteFactory = new DefaultRouteFactory<D, S>(this, null, null, null);

            // The alternative folder is passed only when requested; otherwise the fetch route gets
            // null in its place.
            if(useAlternativeFolder){
                defaultRouteFactory.setupFetchRoute(
                        fetchInputUrl, inputFolder.getRoot().toPath(), inputAlternativeFolder.getRoot().toPath());
            }else {
                defaultRouteFactory.setupFetchRoute(fetchInputUrl, inputFolder.getRoot().toPath(), null);
            }
            // Files placed in confirmFolder are handed to this route for sending to the output
            // URL, which is the path the output run methods exercise.
            defaultRouteFactory.setupDistributeConfirmationRoute(confirmFolder.getRoot().toPath(), confirmDestinationUrl);
        }
    }
}
