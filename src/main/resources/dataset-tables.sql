-- The dataset tables of a register. Whoever creates them replaces {prefix} with the register's prefix.
CREATE TABLE {prefix}_dataset (
    UUID VARCHAR(36) NOT NULL PRIMARY KEY,
    FileName VARCHAR(255) NOT NULL,
    Received TIMESTAMP NOT NULL,
    InputRecordsCountStatus VARCHAR(20)
);
CREATE TABLE {prefix}_dataset_status (
    UUID VARCHAR(36) NOT NULL,
    Status VARCHAR(20) NOT NULL,
    StatusValue INT NOT NULL,
    Created TIMESTAMP NOT NULL
);
CREATE TABLE {prefix}_datasetlog (
    DataSetUUID VARCHAR(36) NOT NULL,
    LineNumber INT NOT NULL,
    Message VARCHAR(4000)
);
