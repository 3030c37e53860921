/*
 * Provides an abstract Spring and JUnit base for testing Camel file-import routes; it is run once
 * per parameter set. Before each test a separate Camel context watches the temporary confirm
 * folder. A test drops an input file into the input folder, blocks on the routeHandshake semaphore
 * until the watcher sees the matching confirm file or the timeout passes, and then checks the
 * captured startProcessingOf calls, the backup and confirm folders, the controller health and the
 * dataset tables. routeHandshake, filePreFix and the counters are shared between the test thread
 * and the watcher's Camel thread.
 */
package dk.telnovan.sdm.common.test.route;

import dk.telnovan.sdm.common.database.model.DataSetStatus;
import dk.telnovan.sdm.common.route.components.DataProcessController;
import dk.telnovan.sdm.common.route.components.DataProcessStatistics;
import dk.telnovan.sdm.common.route.components.ProcessingException;
import dk.telnovan.sdm.common.route.model.IndlaeserEvent;
import dk.telnovan.sdm.common.service.EventParser;
import dk.telnovan.sdm.common.service.EventPersister;
import dk.telnovan.sdm.common.service.EventValidator;
import dk.telnovan.sdm.common.test.config.TestRouteConfig;
import dk.telnovan.sdm.common.test.utilities.FileUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.test.spring.CamelSpringTestSupport;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.rules.SpringClassRule;
import org.springframework.test.context.junit4.rules.SpringMethodRule;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;

import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.validateMockitoUsage;
import static org.mockito.Mockito.verify;

/**
 * Common setup and test methods for running tests on route builders
 * <p>
 * This class assumes that there are 3 folders: input, confirm and backup
 *
 * @param <D> the event type handled by the route
 */
@RunWith(value = Parameterized.class)
@ContextConfiguration(classes = { TestRouteConfig.class })
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
// Spring's default listeners are not taken: CamelSpringTestSupport's tear-down closes the test
// context, after which the event publishing listener fails. Injection and the fresh context per
// test are what these classes rely on.
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})

abstract public class EventRouteBuilderTestSetup<D extends IndlaeserEvent> extends CamelSpringTestSupport {

    // Supplies the table-name prefix for the status queries; a prefix "x" makes them read
    // x_dataset_status, x_datasetlog and x_dataset.
    @Autowired
    @Qualifier("registerPrefix")
    protected Supplier<String> tablePrefixSupplier;

    // The class runs under the Parameterized runner rather than a Spring runner, so this class
    // rule and the method rule below are what give it Spring injection and the per-test context;
    // Spring requires the two to be declared together.
    @ClassRule
    public static final SpringClassRule scr = new SpringClassRule();

    @Rule
    public final SpringMethodRule smr = new SpringMethodRule();

    // Milliseconds any one wait on routeHandshake may block, i.e. 20 seconds, before the test
    // fails.
    public static final long MUTEX_TIMEOUT = 20000L;

    // Gives a single parameter set, so each test method runs once, with batchSize 5 and a name
    // like "0: batchSize[5]".
    @Parameters(name = "{index}: batchSize[{0}]")
    public static Iterable<Object[]> data() {
        return Arrays.asList(new Object[][]{{ 5 }});
    }

    // The Parameterized runner injects the value from data() after construction, so under that
    // runner this holds 5, not the initializer's 50.
    @Parameter(0)
    public int batchSize = 50;

    public static final String FTP_URL = "sftp:bar@localhost:2223";
    public static final String CONFIRM_FTP_URL = "sftp:baz@localhost:2223";

    // JUnit creates each folder empty before every test and deletes it afterwards. The health
    // assertions expect one backup entry and one confirm entry in these folders for every input
    // created.
    @Rule
    public TemporaryFolder inputFolder = new TemporaryFolder();
    @Rule
    public TemporaryFolder confirmFolder = new TemporaryFolder();
    @Rule
    public TemporaryFolder backupFolder = new TemporaryFolder();

    @Autowired
    protected DataSource dataSource;

    @Autowired
    protected AbstractApplicationContext applicationContext;

    // It is passed to Mockito's verify, so the test configuration must provide it as a Mockito
    // mock or spy.
    @Autowired
    protected DataProcessController dataProcessController;

    // This one and the validator and persister below are stubbed with doAnswer, and several
    // answers call callRealMethod, so they must be Mockito objects that have real methods behind
    // them.
    @Autowired
    protected EventParser<D> eventParser;

    @Autowired
    protected EventValidator<D> eventValidator;

    @Autowired
    protected EventPersister<D> eventPersister;

    // The watcher releases permits on this and the create helpers acquire one per wait. It must be
    // non-null before any create helper runs, and any leftover permit lets a later wait return
    // before its file is confirmed.
    protected Semaphore routeHandshake;
    // Read after each wait: the success helpers require false and the failure helpers require
    // true. In runCreateTwoDataSetLastToFail it must therefore be false after the first file and
    // true after the second.
    protected boolean encounteredException = false;

    // Prefix for every input name and for the temporary file name; if it is null, Java string
    // concatenation yields names starting with "null-".
    protected String filePreFix;
    // Name of the most recent input, e.g. "p-a.txt". The specific-file watcher compares confirm
    // names against it on the Camel thread.
    protected String currentFileName;
    // Incremented once per input created. The count-mode watcher and both health assertions
    // compare against it.
    protected int expectedRunCount = 0;
    // Counts confirm files: each one seen in count mode, only matching ones in specific-file mode.
    protected int runCount = 0;

    // A context separate from the Spring test context. It holds only the confirm-folder watcher
    // route; it is started before each test and stopped after it.
    CamelContext camelContext = new DefaultCamelContext();

    // Chooses between one permit per matching confirm file and a single permit once all expected
    // confirm files have been seen.
    public enum StartRouteMode {
        waitSpecificFile, waitNoOfFiles
    }

    StartRouteMode startRouteMode;

    // Subclasses fix the watcher mode here; it is read only in startRoute.
    public EventRouteBuilderTestSetup(StartRouteMode startRouteMode) throws Exception {
        this.startRouteMode = startRouteMode;
    }

    // Runs before each test and installs exactly one of the two watcher routes, depending on the
    // mode passed to the constructor.
    @Before
    public void startRoute() throws Exception {
        if (StartRouteMode.waitNoOfFiles.equals(startRouteMode)) {
            startRouteWaitNoOfFiles();
        } else {
            startRouteWaitSpecificFile();
        }
    }

    // validateMockitoUsage reports unfinished stubbing or verification left by the test here,
    // rather than in a later test.
    @After
    public void validate() {
        validateMockitoUsage();
    }

    // Adds and starts the watcher that releases one permit for each confirm file belonging to the
    // current input, so it suits tests that create and wait for files one at a time.
    protected void startRouteWaitSpecificFile() throws Exception {
        camelContext.addRoutes(new RouteBuilder() {
            public void configure() throws Exception {
                String sourceFolder = confirmFolder.getRoot().getAbsolutePath();
                // noop=true leaves files in place so the health assertions can count them; with
                // noop Camel's file consumer also remembers names and consumes each file only
                // once.
                from("file://" + sourceFolder + "?noop=true")
                        .routeId("confirmfolder inspect filename")
                        .log(LoggingLevel.INFO, "Found file: ${file:name}")
                        .process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // CamelFileName holds the name relative to the watched folder, so
                                // it can be compared directly with currentFileName.
                                String foundFile = (String) exchange.getIn().getHeader("CamelFileName");
                                // only test one file
                                if (foundFile.startsWith(currentFileName + ".")) {
                                    // Each matching file gives one permit, which one
                                    // createFileAndWaitSuccess or createFileAndWaitFail then
                                    // consumes.
                                    runCount++;
                                    routeHandshake.release();
                                }
                            }
                        });
            }
        });
        camelContext.start();
    }

    // Adds and starts the watcher that counts every confirm file and releases a single permit when
    // the count reaches the number of inputs created.
    protected void startRouteWaitNoOfFiles() throws Exception {
        camelContext.addRoutes(new RouteBuilder() {
            public void configure() throws Exception {
                String sourceFolder = confirmFolder.getRoot().getAbsolutePath();
                from("file://" + sourceFolder + "?noop=true")
                        .routeId("confirmfolder inspect files")
                        .log(LoggingLevel.INFO, "Found files: ${file:name}")
                        .process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // Worked case: when three files are created one at a time, each
                                // wait sees runCount reach 1, 2 and 3, each equal to
                                // expectedRunCount at that moment. When three are created
                                // together, only the third confirm gives a permit.
                                runCount++;
                                // release once all expected files have been confirmed
                                if (runCount == expectedRunCount) {
                                    routeHandshake.release();
                                }
                            }
                        });
            }
        });
        camelContext.start();
    }

    // Stops the watcher context so the next test's before-method can add a fresh route without the
    // old one still consuming.
    @After
    public void stopRoute() throws Exception {
        camelContext.stop();
    }

    // CamelSpringTestSupport obtains its Spring context from this method; returning the injected
    // context lets it share the one the Spring test rules built.
    protected AbstractApplicationContext createApplicationContext() {
        return applicationContext;
    }

    // input is the source passed to FileUtility and fileName is the suffix of the target name. The
    // method returns only after a permit arrives and no exception has been flagged.
    protected void createFileAndWaitSuccess(String input, String fileName) throws IOException, InterruptedException {
        createFileAsInput(input, fileName);

        /*
         * Wait for the camel thread now so it does all the actual
         * processing. Whenever the test runner acquires the mutex that
         * it will have been processed completely. If the .acquire -method
         * times out the system will come crashing. (This prevents non-terminated
         * tests getting stuck)
         */

        boolean finishedNormally = routeHandshake.tryAcquire(MUTEX_TIMEOUT, TimeUnit.MILLISECONDS);
        // A timeout gives false, and the test fails here rather than hanging.
        Assert.assertTrue("Ruten blev ikke gennemført normalt, men vi timede ud, mens vi ventede", finishedNormally);
        Assert.assertFalse("Vi forventede ikke en exception", encounteredException);

    }

    // Same drop-and-wait as the success variant, but it requires the route to have flagged an
    // exception. The route still has to produce a confirm file, or the wait times out.
    protected void createFileAndWaitFail(String input, String fileName) throws IOException, InterruptedException {
        createFileAsInput(input, fileName);
        /*
         * Wait for the camel thread now so it does all the actual
         * processing. Whenever the test runner acquires the mutex that
         * it will have been processed completely. If the .acquire -method
         * times out the system will come crashing. (This prevents non-terminated
         * tests getting stuck)
         */
        boolean finished = routeHandshake.tryAcquire(MUTEX_TIMEOUT, TimeUnit.MILLISECONDS);
        Assert.assertTrue("Ruten blev ikke gennemført, men vi timede ud, mens vi ventede", finished);
        // The route must have set encounteredException by the time the permit is released.
        Assert.assertTrue(encounteredException);

    }

    // fileName is the resource read by FileUtility and targetFileName the suffix of the consumed
    // name; with filePreFix "p" and target "a.txt" the route sees "p-a.txt".
    protected void createFileAsInput(String fileName, String targetFileName) throws IOException, InterruptedException {

        currentFileName = filePreFix + "-" + targetFileName;
        String input = FileUtility.getFileContentAsString(fileName);
        // The content is first written under a fixed temporary name and only then renamed to the
        // name the route consumes. The leading dot keeps Camel's file consumer off the temporary
        // file. TemporaryFolder.newFile fails when the name already exists, so the temporary file
        // must be gone before the next call; a failed rename throws.
        File tempInput = inputFolder.newFile(".test." + filePreFix);
        tempInput.createNewFile();
        // FileWriter encodes with the platform default charset. The writer is closed before the
        // move so the consumer never sees a partly written file.
        FileWriter myWriter = new FileWriter(tempInput);
        myWriter.write(input);
        myWriter.flush();
        myWriter.close();

        // make sure that the file is closed before renaming
        Files.move(tempInput.toPath(), new File(inputFolder.getRoot(), currentFileName).toPath());

        // Counted only after the file has been moved into place; a move that throws leaves the
        // count unchanged.
        expectedRunCount++;

    }

    // Requires exactly callTimes startProcessingOf calls and returns their UUIDs in call order.
    protected List<String> prepareMockitoCaptureAndGetUuids(int callTimes) throws Exception {
        return prepareMockitoCaptureAndGetUuids(callTimes, false);
    }

    // Captures all three arguments of startProcessingOf. Without removeDuplicates it requires
    // exactly callTimes calls. With it, it requires at least callTimes calls and keeps one UUID
    // per distinct file name, taken from the last call with that name. Example: calls (u1,a),
    // (u2,b), (u3,a) give names [a,b] and return [u3,u2].
    protected List<String> prepareMockitoCaptureAndGetUuids(int callTimes, boolean removeDuplicates) throws Exception {
        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);
        if (removeDuplicates) {
            List<String> dataSetUuids = new ArrayList<String>();
            // atLeast accepts repeated calls for one file name; the loop below reduces them to one
            // per name.
            verify(dataProcessController, atLeast(callTimes)).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());
            List<String> dataSetUuidsAllCalls = uuidCaptor.getAllValues();
            List<String> dataSetFileNamesAllCalls = fileNameCaptor.getAllValues();
            // LinkedHashSet drops repeated names while keeping the order in which each name first
            // appeared.
            List<String> dataSetFileNames = new ArrayList<String>(new LinkedHashSet<String>(dataSetFileNamesAllCalls));
            for (String name : dataSetFileNames) {
                // lastIndexOf selects the most recent call for the name, so a restarted file
                // reports its newest UUID.
                int lastIdx = dataSetFileNamesAllCalls.lastIndexOf(name);
                dataSetUuids.add(dataSetUuidsAllCalls.get(lastIdx));
            }
            return dataSetUuids;
        }
        verify(dataProcessController, times(callTimes)).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());
        List<String> dataSetUuids = uuidCaptor.getAllValues();
        return dataSetUuids;
    }

    // Requires health 200 and both processing flags true, and exactly expectedRunCount entries in
    // each of the backup and confirm folders. It pairs the sorted backup files with the sorted
    // "done" confirm files by index, and requires that no "fail" files exist.
    protected void assertHealthWhenSuccess(String fileExtension) {
        Assert.assertEquals(200, dataProcessController.getHealth().getStatusCode());
        Assert.assertTrue(dataProcessController.isOkToProcess());
        Assert.assertTrue(dataProcessController.isOkToReadNext());

        // Ensure read files are backup up and confirmed
        Assert.assertEquals(expectedRunCount, backupFolder.getRoot().list().length);
        Assert.assertEquals(expectedRunCount, confirmFolder.getRoot().list().length);
        File[] backupFiles = FileUtility.getFilesInFolder(backupFolder.getRoot(), fileExtension);
        // File sorting compares path names, so the index pairing below holds only if backup and
        // confirm names sort in the same order.
        Arrays.sort(backupFiles);
        File[] confirmFiles = FileUtility.getFilesInFolder(confirmFolder.getRoot(), "done");
        Arrays.sort(confirmFiles);
        for (int i = 0; i < expectedRunCount; i++) {
            // Worked example with extension "txt": confirm "p-a.txt.done" has length 12, and 12 -
            // 1 - 8 = 3. The subtracted 1 matches the dot before the extension. The expected name
            // is then the first 3 characters of the backup name plus ".txt.done", which equals
            // "p-a.txt.done" when the backup name starts with "p-a".
            int confirmNameLength = confirmFiles[i].getName().length() - "-".length() - (fileExtension + ".done").length();
            String compareNameBackup = backupFiles[i].getName().substring(0, confirmNameLength) + "." + fileExtension + ".done";
            Assert.assertEquals(confirmFiles[i].getName(), compareNameBackup);
        }
        File[] failFiles = FileUtility.getFilesInFolder(confirmFolder.getRoot(), "fail");
        Assert.assertEquals(0, failFiles.length);
    }

    // Requires health 500 and both flags false. It checks the same folder counts and name pairing
    // as the success case, except that the last pair in sorted order must end in ".fail" instead
    // of ".done".
    protected void assertHealthWhenFailure(String fileExtension) {
        Assert.assertEquals(500, dataProcessController.getHealth().getStatusCode());
        Assert.assertFalse(dataProcessController.isOkToProcess());
        Assert.assertFalse(dataProcessController.isOkToReadNext());

        // Ensure read files are backup and confirmed
        Assert.assertEquals(expectedRunCount, backupFolder.getRoot().list().length);
        Assert.assertEquals(expectedRunCount, confirmFolder.getRoot().list().length);
        File[] backupFiles = FileUtility.getFilesInFolder(backupFolder.getRoot(), fileExtension);
        Arrays.sort(backupFiles);
        File[] confirmFiles = FileUtility.getFilesInFolder(confirmFolder.getRoot(), "*");
        Arrays.sort(confirmFiles);
        for (int i = 0; i < expectedRunCount; i++) {
            int confirmNameLength = confirmFiles[i].getName().length() - "-".length() - (fileExtension + ".done").length();
            String compareNameBackup = backupFiles[i].getName().substring(0, confirmNameLength) + "." + fileExtension + ".done";

            // Only the last name in sorted order may be the failed one, so in multi-file tests the
            // failing input must also sort last by name, not merely be created last.
            if (i == expectedRunCount - 1) {
                compareNameBackup = backupFiles[i].getName().substring(0, confirmNameLength) + "." + fileExtension + ".fail";
            }
            Assert.assertEquals(confirmFiles[i].getName(), compareNameBackup);
        }
    }

    // Each queryForObject here expects exactly one row: Spring's JdbcTemplate throws if the UUID
    // has no matching row, which fails the test before the equality check.
    protected void assertStatusWhenSuccess(String dsUuid, int errorsOnLine, String countStatus) {

        String tablePrefix = tablePrefixSupplier.get();

        // Ensure log file i marked as DONE
        String status = new JdbcTemplate(dataSource).queryForObject(String.format("select Status from %s_dataset_status where UUID = ? order by StatusValue desc limit 1", tablePrefix), String.class, dsUuid);
        Assert.assertEquals(DataSetStatus.COMPLETED.toString(), status);

        // Ensure an error was found on the correct line
        Integer antalFejl = new JdbcTemplate(dataSource).queryForObject(String.format("select count(*) from %s_datasetlog where DataSetUUID = ?", tablePrefix), Integer.class, dsUuid);
        Assert.assertEquals(errorsOnLine, antalFejl.intValue());


        String inputRecordsCountStatus = new JdbcTemplate(dataSource).queryForObject(String.format("select InputRecordsCountStatus from %s_dataset where UUID = ?", tablePrefix), String.class, dsUuid);
        Assert.assertEquals(countStatus, inputRecordsCountStatus);

    }

    // Mirrors the success check, but the latest status must be FAILED_WITH_ERROR and the dataset
    // must have no log rows at all.
    protected void assertStatusWhenFailure(String dsUuid, String countStatus) {

        String tablePrefix = tablePrefixSupplier.get();

        // Ensure log file is marked as failed
        String status = new JdbcTemplate(dataSource).queryForObject(String.format("select Status from %s_dataset_status where UUID = ? order by StatusValue desc limit 1", tablePrefix), String.class, dsUuid);
        Assert.assertEquals(DataSetStatus.FAILED_WITH_ERROR.toString(), status);

        // Ensure no line errors were logged
        Integer antalFejl = new JdbcTemplate(dataSource).queryForObject(String.format("select count(*) from %s_datasetlog where DataSetUUID = ?", tablePrefix), Integer.class, dsUuid);
        Assert.assertEquals(0, antalFejl.intValue());


        String inputRecordsCountStatus = new JdbcTemplate(dataSource).queryForObject(String.format("select InputRecordsCountStatus from %s_dataset where UUID = ?", tablePrefix), String.class, dsUuid);
        Assert.assertEquals(countStatus, inputRecordsCountStatus);

    }

    // Requires dataSetCount UUIDs, none of them null; an empty list passes only when dataSetCount
    // is 0.
    public void assertDataSetResult(List<String> dataSetUuids, int dataSetCount) {
        Assert.assertEquals(dataSetCount, dataSetUuids.size());
        for (String dsUuid : dataSetUuids) {
            Assert.assertNotNull(dsUuid);
        }

    }

    // Requires an empty backup folder first, so it must be the test's first input. Verify without
    // a mode means exactly one startProcessingOf call, so the returned list holds one UUID.
    public List<String> runLegalInputIsReadAndProcessedUntilCompletion(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Every call to doDatasetEncodingValidation throws a NullPointerException, so the route is
    // expected to flag an exception and still write a confirm file.
    public List<String> runLegalInputFailingOnNullPointerExceptionInDataSetValidationResultsInFailed(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);


        Answer<Void> processingException = new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                throw new NullPointerException("testLegalInputFailingOnNullPointerExceptionInDataSetValidationResultsInFailed");
            }
        };
        doAnswer(processingException).when(eventParser).doDatasetEncodingValidation(Mockito.any());

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }


    // Every parseSplit call, whatever its four arguments, throws a ProcessingException, and the
    // run must end as a failure.
    public List<String> runLegalInputFailingOnProcessingExceptionInParseSplitResultsInFailedd(String fileName, String targetFileName) throws Exception {


        Assert.assertEquals(0, backupFolder.getRoot().list().length);


        Answer<Void> processingException = new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                throw new ProcessingException("testLegalInputFailingOnNullPointerExceptionInValidation", 0);
            }
        };

        doAnswer(processingException).when(eventParser).parseSplit(Mockito.any(), Mockito.any(), Mockito.any(), Mockito.any());

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }


    // Only the third doEventValidation call throws; the others run the real validation.
    public List<String> runLegalInputFailingOnNullPointerExceptionInEventValidationResultsInFailed(String fileName, String targetFileName, Class<D> dataClassName) throws Exception {


        Assert.assertEquals(0, backupFolder.getRoot().list().length);


        Answer<Void> processingException = new Answer<Void>() {
            int count = 0;

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                // mock exception at process time in processor
                if (++count == 3) {
                    throw new NullPointerException("testLegalInputFailingOnNullPointerExceptionInValidation");
                }
                // if not call real method
                invocation.callRealMethod();
                return null;
            }
        };

        doAnswer(processingException).when(eventValidator).doEventValidation(Mockito.any(dataClassName));


        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Makes the second duplicate check throw a database-access exception and expects the whole
    // file to fail.
    public List<String> runLegalInputFailingOnDatabaseErrorOnDuplicateCheck(String fileName, String targetFileName, Class<D> dataClassName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        Answer<Boolean> isDuplicateException = new Answer<Boolean>() {
            int count = 0;

            @Override
            public Boolean answer(InvocationOnMock invocation) throws Throwable {
                // mock exception in database
                if (count++ == 1) {
                    throw new InvalidDataAccessApiUsageException("testLegalInputFailingOnDatabaseErrorOnDuplicateCheck");
                }
                // if not call real method
                return (Boolean) invocation.callRealMethod();
            }
        };

        doAnswer(isDuplicateException).when(eventPersister).isDuplicate(Mockito.any(dataClassName), Mockito.any(Instant.class));

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Nothing is stubbed here, so the failure must come from the content of the given file alone.
    public List<String> runCorruptFileResultsInFailure(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Expects the route to finish normally on this input; the caller then checks the logged errors
    // with assertStatusWhenSuccess.
    public List<String> runCorruptLineIsProcessedOkButErrorLogIsInsertedInDatabase(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Same flow as the corrupt-line case: a successful run with exactly one startProcessingOf
    // call. Only the input file differs.
    public List<String> runWrongFormatIsProcessedOkButErrorLogIsInsertedInDatabase(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Same flow again; the input is chosen so that the length check, not the parser, produces the
    // logged errors.
    public List<String> runWrongFormatFoundByLengthValidationIsProcessedOkButErrorLogIsInsertedInDatabase(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // No stubbing: the empty input alone must make the route flag an exception and still confirm
    // the file.
    public List<String> runEmptyFileResultsInFailure(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();


        return dataSetUuids;
    }


    // The first list-based persistDataEvent call throws and later ones run for real; a single
    // failed batch must fail the whole file.
    public List<String> runLegalInputFailingOnDatabaseErrorOnPersistBatchUpdate(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        Answer<Void> persistException = new Answer<Void>() {
            int count = 0;

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                // mock exception in database
                count++;
                if (count == 1) {
                    throw new InvalidDataAccessApiUsageException("testLegalInputFailingOnDatabaseErrorOnPersist");
                }
                // if not call real method
                invocation.callRealMethod();
                return null;
            }
        };

        doAnswer(persistException).when(eventPersister).persistDataEvent(Mockito.anyList(), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Every list-based persist throws a DataIntegrityViolationException. The single-event overload
    // then runs for real except on its third call, which throws a different exception, and the
    // file must end as a failure.
    public List<String> runLegalInputFailingOnDatabaseErrorOnPersistSingleUpdate(String fileName, String targetFileName, Class<D> dataClassName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        Answer<Void> persistException = new Answer<Void>() {

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                throw new DataIntegrityViolationException("testLegalInputFailingOnDatabaseErrorOnPersist");
            }
        };

        // The anyList and any(dataClassName) matchers tell the two persistDataEvent overloads
        // apart, so each overload gets its own answer.
        doAnswer(persistException).when(eventPersister).persistDataEvent(Mockito.anyList(), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        Answer<Void> persistExceptionFirstOnly = new Answer<Void>() {
            int count = 0;

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                // mock exception in database
                if (count++ == 2) {
                    throw new InvalidDataAccessApiUsageException("testLegalInputFailingOnDatabaseErrorOnPersist");
                }
                // if not call real method
                invocation.callRealMethod();
                return null;
            }
        };

        doAnswer(persistExceptionFirstOnly).when(eventPersister).persistDataEvent(Mockito.any(dataClassName), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        createFileAndWaitFail(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Batches always fail and single-event persists fail on calls 2 and 3 only, with
    // DataIntegrityViolationException. This run must still succeed.
    public List<String> runLegalInputUpdates2OnDatabaseErrorOnPersistSingleUpdate(String fileName, String targetFileName, Class<D> dataClassName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        Answer<Void> persistException = new Answer<Void>() {

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                throw new DataIntegrityViolationException("testLegalInputFailingOnDatabaseErrorOnPersist");
            }
        };

        doAnswer(persistException).when(eventPersister).persistDataEvent(Mockito.anyList(), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        Answer<Void> persistExceptionPart = new Answer<Void>() {
            int count = 0;

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                // mock exception in database
                count++;
                if (count == 2 || count == 3) {
                    throw new DataIntegrityViolationException("testLegalInputFailingOnDatabaseErrorOnPersist");
                }
                // if not call real method
                invocation.callRealMethod();
                return null;
            }
        };

        doAnswer(persistExceptionPart).when(eventPersister).persistDataEvent(Mockito.any(dataClassName), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Only the first batch persist throws; later batches run for real, and no single-event stub is
    // installed. The run must succeed.
    public List<String> runLegalInputUpdatesAllOnDatabaseErrorOnPersistSingleUpdate(String fileName, String targetFileName) throws Exception {

        Assert.assertEquals(0, backupFolder.getRoot().list().length);

        Answer<Void> persistException = new Answer<Void>() {
            int count = 0;

            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
                // only mock exception in database for the first batch
                count++;
                if (count == 1) {
                    throw new DataIntegrityViolationException("testLegalInputFailingOnDatabaseErrorOnPersist");
                }
                // call real method for all other events
                invocation.callRealMethod();
                return null;
            }
        };

        doAnswer(persistException).when(eventPersister).persistDataEvent(Mockito.anyList(), Mockito.any(Instant.class), Mockito.any(DataProcessStatistics.DataStatistics.class));

        createFileAndWaitSuccess(fileName, targetFileName);

        /*
         * Make sure our Mocks have received the correct calls that we
         * expect.
         */

        ArgumentCaptor<String> uuidCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<String> fileNameCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Instant> receivedCaptor = ArgumentCaptor.forClass(Instant.class);

        verify(dataProcessController).startProcessingOf(uuidCaptor.capture(), fileNameCaptor.capture(), receivedCaptor.capture());

        List<String> dataSetUuids = uuidCaptor.getAllValues();

        return dataSetUuids;
    }

    // Waits for each file in turn, so both runs end before exactly two startProcessingOf calls are
    // required.
    public List<String> runCreateTwoDataSet(String fileName1, String targetFileName1, String fileName2, String targetFileName2) throws Exception {

        createFileAndWaitSuccess(fileName1, targetFileName1);
        createFileAndWaitSuccess(fileName2, targetFileName2);


        List<String> dataSetUuids = prepareMockitoCaptureAndGetUuids(2);


        return dataSetUuids;
    }

    // The first file must succeed and the second fail, and exactly two startProcessingOf calls
    // must have been made.
    public List<String> runCreateTwoDataSetLastToFail(String fileName1, String targetFileName1, String fileName2, String targetFileName2) throws Exception {

        createFileAndWaitSuccess(fileName1, targetFileName1);
        createFileAndWaitFail(fileName2, targetFileName2);


        List<String> dataSetUuids = prepareMockitoCaptureAndGetUuids(2);


        return dataSetUuids;
    }

    // Keys are target names and values are source resources; LinkedHashMap iteration keeps
    // insertion order, so files are created and awaited in that order.
    public List<String> createMultipleSequential(LinkedHashMap<String, String> fileMap) throws Exception {
        Assert.assertEquals(0, backupFolder.getRoot().list().length);
        for (String targetFileName : fileMap.keySet()) {
            createFileAndWaitSuccess(fileMap.get(targetFileName), targetFileName);
        }
        List<String> dataSetUuids = prepareMockitoCaptureAndGetUuids(fileMap.size());
        return dataSetUuids;
    }

    // Creates every file before waiting once, which matches the count-mode watcher's single permit
    // once all files are confirmed. In specific-file mode the one permit would cover only the last
    // file.
    public List<String> createMultipleSimultaneous(LinkedHashMap<String, String> fileMap) throws Exception {
        Assert.assertEquals(0, backupFolder.getRoot().list().length);
        for (String targetFileName : fileMap.keySet()) {
            createFileAsInput(fileMap.get(targetFileName), targetFileName);
        }

        /*
         * Wait for the camel thread now so it does all the actual
         * processing. Whenever the test runner acquires the mutex that
         * it will have been processed completely. If the .acquire -method
         * times out the system will come crashing. (This prevents non-terminated
         * tests getting stuck)
         */

        boolean finishedNormally = routeHandshake.tryAcquire(MUTEX_TIMEOUT, TimeUnit.MILLISECONDS);
        Assert.assertTrue("Ruten blev ikke gennemført normalt, men vi timede ud, mens vi ventede", finishedNormally);
        Assert.assertFalse("Vi forventede ikke en exception", encounteredException);


        // Uses removeDuplicates, so each file name contributes one UUID even when
        // startProcessingOf ran more than once for it.
        List<String> dataSetUuids = prepareMockitoCaptureAndGetUuids(fileMap.size(), true);


        return dataSetUuids;
    }


}
