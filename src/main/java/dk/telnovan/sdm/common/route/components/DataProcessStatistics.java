package dk.telnovan.sdm.common.route.components;

import java.util.ArrayList;
import java.util.List;

public class DataProcessStatistics {

    /**
     * The statistics of one dataset: its line errors and, where the format declares a record
     * count, the parser's verdict on it.
     */
    public static class DataStatistics {

        private final List<ProcessingException> lineErrors = new ArrayList<>();
        private String inputRecordsCountStatus;

        public void addLineError(ProcessingException lineError) {
            lineErrors.add(lineError);
        }

        public List<ProcessingException> getLineErrors() {
            return lineErrors;
        }

        public String getInputRecordsCountStatus() {
            return inputRecordsCountStatus;
        }

        public void setInputRecordsCountStatus(String inputRecordsCountStatus) {
            this.inputRecordsCountStatus = inputRecordsCountStatus;
        }
    }
}
