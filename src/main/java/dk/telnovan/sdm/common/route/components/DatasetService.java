/*
 * Runs one parameterised JDBC statement per call through JdbcTemplate. Each dataset gets one row
 * per file, one status row per state change and one log row per line error, and the record-count
 * verdict is updated afterwards. The prefix is spliced into the SQL text with String.format, while
 * every value is bound as a parameter.
 */
package dk.telnovan.sdm.common.route.components;

import dk.telnovan.sdm.common.database.model.DataSetStatus;

import java.sql.Timestamp;
import java.time.Instant;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes to the dataset tables of a register. The tables are named after the prefix that the caller
 * passes in: "p" gives "p_dataset", "p_dataset_status" and "p_datasetlog".
 */
public class DatasetService {

    private final JdbcTemplate jdbcTemplate;

    public DatasetService(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * The received Instant is converted to a java.sql.Timestamp for the Received column.
     */
    public void insertDataset(String prefix, String dataSetUuid, String fileName, Instant received) {
        jdbcTemplate.update(String.format("insert into %s_dataset (UUID, FileName, Received) values (?, ?, ?)", prefix),
                dataSetUuid, fileName, Timestamp.from(received));
    }

    public void insertStatus(String prefix, String dataSetUuid, DataSetStatus status) {
        // The enum name and its numeric value are both stored. Created is the time of this call,
        // not the dataset's received time.
        jdbcTemplate.update(String.format("insert into %s_dataset_status (UUID, Status, StatusValue, Created) values (?, ?, ?, ?)", prefix),
                dataSetUuid, status.toString(), status.getValue(), Timestamp.from(Instant.now()));
    }

    public void insertLog(String prefix, String dataSetUuid, int lineNumber, String message) {
        jdbcTemplate.update(String.format("insert into %s_datasetlog (DataSetUUID, LineNumber, Message) values (?, ?, ?)", prefix),
                dataSetUuid, lineNumber, message);
    }

    public void updateInputRecordsCountStatus(String prefix, String dataSetUuid, String inputRecordsCountStatus) {
        // Updates the row by UUID. A null verdict is bound as is, which happens when the parser
        // never set one.
        jdbcTemplate.update(String.format("update %s_dataset set InputRecordsCountStatus = ? where UUID = ?", prefix),
                inputRecordsCountStatus, dataSetUuid);
    }
}
