/*
 * Runs the base class's single-file scenarios against the example importer, each dropping one or
 * two CSV resources under a chosen name. Completed cases pass the expected number of line errors
 * and the record-count verdict. Failed cases rely on the outer catch in
 * DefaultRouteFactory.processDataset. Several cases also count rows in example_person.
 */
package dk.telnovan.sdm.example;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ExampleRouteTest extends ExampleRouteTestSetup {

    public ExampleRouteTest() throws Exception {
        // The per-file wait mode; ExampleSimultaneousRouteTest uses waitNoOfFiles instead.
        super(StartRouteMode.waitSpecificFile);
    }

    /**
     * errorsOnLine is the expected number of line errors. countStatus is the expected verdict, and
     * null means the file has no "#n" line, since ExampleParser then never sets one.
     */
    private void assertCompleted(List<String> dataSetUuids, int errorsOnLine, String countStatus) {
        assertDataSetResult(dataSetUuids, 1);
        assertHealthWhenSuccess("csv");
        assertStatusWhenSuccess(dataSetUuids.get(0), errorsOnLine, countStatus);
    }

    private void assertFailed(List<String> dataSetUuids) {
        assertDataSetResult(dataSetUuids, 1);
        assertHealthWhenFailure("csv");
        assertStatusWhenFailure(dataSetUuids.get(0), null);
    }

    @Test
    public void legalInputIsReadAndProcessedUntilCompletion() throws Exception {
        assertCompleted(runLegalInputIsReadAndProcessedUntilCompletion("legal.csv", "legal.csv"), 0, "OK");
        Assert.assertEquals(12, storedEvents());
    }

    @Test
    public void corruptLineIsLogged() throws Exception {
        // One line error and no verdict: the corrupt line is skipped, and the file ends without a
        // count line.
        assertCompleted(runCorruptLineIsProcessedOkButErrorLogIsInsertedInDatabase("corrupt-line.csv", "corrupt-line.csv"), 1, null);
    }

    @Test
    public void wrongFormatIsLogged() throws Exception {
        // Skipped lines still count toward the parser's line index, so MISMATCH means the declared
        // count differs from the total number of lines before it.
        assertCompleted(runWrongFormatIsProcessedOkButErrorLogIsInsertedInDatabase("wrong-format.csv", "wrong-format.csv"), 1, "MISMATCH");
    }

    @Test
    public void wrongFormatFoundByLengthValidationIsLogged() throws Exception {
        // ExampleParser accepts a name of any length, so this line error is raised after parsing,
        // and the other 2 events are stored.
        assertCompleted(runWrongFormatFoundByLengthValidationIsProcessedOkButErrorLogIsInsertedInDatabase("too-long-name.csv", "too-long-name.csv"), 1, null);
        Assert.assertEquals(2, storedEvents());
    }

    // After a failure the next file is held back, so the wait for it must give up after
    // MUTEX_TIMEOUT milliseconds.
    @Test(timeout = 60000)
    public void emptyFileFails() throws Exception {
        // For an empty file ExampleParser yields one empty line, and so a line error and no
        // events, so processDataset throws "No events" and the dataset fails.
        assertFailed(runEmptyFileResultsInFailure("empty.csv", "empty.csv"));
        // okToProcess stays false after the failure, so the filter never lets legal.csv through.
        AssertionError timedOut = Assert.assertThrows(AssertionError.class, () -> createFileAndWaitSuccess("legal.csv", "legal.csv"));
        Assert.assertTrue(timedOut.getMessage().contains("timede ud"));
        // The failed file was consumed and deleted, so the one entry left is the held-back
        // legal.csv.
        Assert.assertEquals(1, inputFolder.getRoot().list().length);
    }

    @Test
    public void corruptFileFails() throws Exception {
        assertFailed(runCorruptFileResultsInFailure("corrupt.csv", "corrupt.csv"));
    }

    @Test
    public void exceptionInDataSetValidationFails() throws Exception {
        // A NullPointerException is not a ProcessingException, so even inside event validation it
        // fails the whole dataset instead of logging a line.
        assertFailed(runLegalInputFailingOnNullPointerExceptionInDataSetValidationResultsInFailed("legal.csv", "legal.csv"));
    }

    @Test
    public void processingExceptionInParseSplitFails() throws Exception {
        assertFailed(runLegalInputFailingOnProcessingExceptionInParseSplitResultsInFailedd("legal.csv", "legal.csv"));
    }

    @Test
    public void exceptionInEventValidationFails() throws Exception {
        assertFailed(runLegalInputFailingOnNullPointerExceptionInEventValidationResultsInFailed("legal.csv", "legal.csv", ExampleEvent.class));
    }

    @Test
    public void databaseErrorOnDuplicateCheckFails() throws Exception {
        // isDuplicate runs outside any per-event catch, so an error there fails the dataset.
        assertFailed(runLegalInputFailingOnDatabaseErrorOnDuplicateCheck("legal.csv", "legal.csv", ExampleEvent.class));
    }

    @Test
    public void databaseErrorOnPersistBatchFails() throws Exception {
        assertFailed(runLegalInputFailingOnDatabaseErrorOnPersistBatchUpdate("legal.csv", "legal.csv"));
        // An exception other than DataIntegrityViolationException skips the per-event fallback in
        // persist, and nothing is stored.
        Assert.assertEquals(0, storedEvents());
    }

    @Test
    public void databaseErrorOnPersistSingleFails() throws Exception {
        // After a refused batch, an exception from a single insert that is not an integrity
        // violation escapes the fallback and fails the dataset.
        assertFailed(runLegalInputFailingOnDatabaseErrorOnPersistSingleUpdate("legal.csv", "legal.csv", ExampleEvent.class));
    }

    @Test
    public void integrityErrorOnTwoSingleEventsIsLogged() throws Exception {
        assertCompleted(runLegalInputUpdates2OnDatabaseErrorOnPersistSingleUpdate("legal.csv", "legal.csv", ExampleEvent.class), 2, "OK");
        // The batch is refused, the retried singles store 10 and two are refused as line errors:
        // 12 - 2 = 10.
        Assert.assertEquals(10, storedEvents());
    }

    @Test
    public void integrityErrorOnBatchStoresEveryEventSingly() throws Exception {
        assertCompleted(runLegalInputUpdatesAllOnDatabaseErrorOnPersistSingleUpdate("legal.csv", "legal.csv"), 0, "OK");
        // The batch is refused but each single insert succeeds, so all 12 are stored with no line
        // errors.
        Assert.assertEquals(12, storedEvents());
    }

    @Test
    public void twoDataSetsComplete() throws Exception {
        // The second file is read only after completeProcessingOf clears the first dataset's
        // in-progress mark.
        List<String> dataSetUuids = runCreateTwoDataSet("legal.csv", "a.csv", "corrupt-line.csv", "b.csv");
        assertDataSetResult(dataSetUuids, 2);
        assertHealthWhenSuccess("csv");
        assertStatusWhenSuccess(dataSetUuids.get(0), 0, "OK");
        assertStatusWhenSuccess(dataSetUuids.get(1), 1, null);
    }

    @Test
    public void lastOfTwoDataSetsFails() throws Exception {
        List<String> dataSetUuids = runCreateTwoDataSetLastToFail("legal.csv", "a.csv", "empty.csv", "b.csv");
        assertDataSetResult(dataSetUuids, 2);
        // okToProcess is shared, so the second dataset's failure turns health to failure while the
        // first stays completed.
        assertHealthWhenFailure("csv");
        assertStatusWhenSuccess(dataSetUuids.get(0), 0, "OK");
        assertStatusWhenFailure(dataSetUuids.get(1), null);
    }

    @Test
    public void multipleSequentialDataSetsComplete() throws Exception {
        LinkedHashMap<String, String> fileMap = new LinkedHashMap<>();
        fileMap.put("a.csv", "legal.csv");
        fileMap.put("b.csv", "wrong-format.csv");
        fileMap.put("c.csv", "too-long-name.csv");
        // Three files in turn, each getting its own UUID and dataset row.
        assertDataSetResult(createMultipleSequential(fileMap), 3);
        assertHealthWhenSuccess("csv");
    }
}
