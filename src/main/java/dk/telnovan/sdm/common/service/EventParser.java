package dk.telnovan.sdm.common.service;

import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;
import dk.telnovan.sdm.common.route.components.ProcessingException;

import java.util.List;

public interface EventParser<D> {

    void doDatasetEncodingValidation(byte[] dataset) throws ProcessingException;

    // A line that cannot be read is added to the statistics as a line error and skipped.
    List<D> parseSplit(byte[] dataset, String fileName, String dataSetUuid, DataStatistics statistics) throws ProcessingException;
}
