package dk.telnovan.sdm.common.route.model;

/**
 * An event of an importer, read from one line of a dataset.
 */
public interface IndlaeserEvent {

    // The line of the dataset the event was read from, used when the event is rejected.
    int getLineNumber();
}
