package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.route.model.IndlaeserEvent;

/**
 * The event of the example importer: one "id;name" line of a dataset.
 */
public class ExampleEvent implements IndlaeserEvent {

    private final int id;
    private final String name;
    private final int lineNumber;

    public ExampleEvent(int id, String name, int lineNumber) {
        this.id = id;
        this.name = name;
        this.lineNumber = lineNumber;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }
}
