package dk.telnovan.sdm.common.database.model;

/**
 * The status of a dataset. The value is stored as StatusValue and rises as processing goes on.
 */
public enum DataSetStatus {
    STARTED(1), COMPLETED(2), FAILED_WITH_ERROR(3);

    private final int value;

    DataSetStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
