/*
 * Holds the state shared between the file filter, the processor and health checks, and writes each
 * dataset's rows through DatasetService under the register prefix. The route calls
 * startProcessingOf and then exactly one of completeProcessingOf or failProcessingOf for the same
 * UUID. Between those calls dataSetInProgress is non-null, so isOkToReadNext returns false.
 * okToProcess starts true and is only ever set to false, so one failure blocks reading for as long
 * as this instance lives.
 */
package dk.telnovan.sdm.common.route.components;

import dk.sdsd.nsp.slalog.api.SLALogger;
import dk.telnovan.sdm.common.database.model.DataSetStatus;
import dk.telnovan.sdm.common.monitoring.Health;
import dk.telnovan.sdm.common.monitoring.HealthIndicator;
import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;

import java.time.Instant;
import java.util.function.Supplier;

/**
 * Records the datasets of a register and their status. Once a dataset has failed, no further
 * dataset is to be processed and the health turns to 500.
 */
public class DataProcessController implements HealthIndicator {

    private final SLALogger slaLogger;
    private final DatasetService datasetService;
    // The register's name is the prefix of its dataset tables.
    private final Supplier<String> registerName;

    /**
     * volatile, so updates made by the processing code are visible to the filter and getHealth,
     * which may read them on other threads.
     */
    private volatile boolean okToProcess = true;
    private volatile String dataSetInProgress;

    public DataProcessController(SLALogger slaLogger, DatasetService datasetService, Supplier<String> registerName) {
        this.slaLogger = slaLogger;
        this.datasetService = datasetService;
        this.registerName = registerName;
    }

    /**
     * The UUID is marked in progress before any insert, so the filter holds back further files
     * even while these writes run. The dataset row is inserted before its STARTED status.
     */
    public void startProcessingOf(String dataSetUuid, String fileName, Instant received) {
        dataSetInProgress = dataSetUuid;
        datasetService.insertDataset(registerName.get(), dataSetUuid, fileName, received);
        datasetService.insertStatus(registerName.get(), dataSetUuid, DataSetStatus.STARTED);
    }

    public void completeProcessingOf(String dataSetUuid, DataStatistics statistics) {
        String prefix = registerName.get();
        // One log row per line error, written before the record-count verdict. COMPLETED is the
        // last write for the dataset.
        for (ProcessingException lineError : statistics.getLineErrors()) {
            datasetService.insertLog(prefix, dataSetUuid, lineError.getLineNumber(), lineError.getMessage());
        }
        datasetService.updateInputRecordsCountStatus(prefix, dataSetUuid, statistics.getInputRecordsCountStatus());
        datasetService.insertStatus(prefix, dataSetUuid, DataSetStatus.COMPLETED);
        // Clearing it lets isOkToReadNext return true again for the next file.
        dataSetInProgress = null;
    }

    public void failProcessingOf(String dataSetUuid) {
        // Cleared before the status insert, so reading stays stopped even if that insert throws.
        okToProcess = false;
        datasetService.insertStatus(registerName.get(), dataSetUuid, DataSetStatus.FAILED_WITH_ERROR);
        dataSetInProgress = null;
    }

    public boolean isOkToProcess() {
        return okToProcess;
    }

    public boolean isOkToReadNext() {
        return okToProcess && dataSetInProgress == null;
    }

    @Override
    public Health getHealth() {
        // 200 while processing may continue, 500 after any failure.
        return new Health(okToProcess ? 200 : 500);
    }
}
