/*
 * Drops four example files into the input folder at once and expects four datasets and good
 * health. It uses the wait mode that counts files.
 */
package dk.telnovan.sdm.example;

import java.util.LinkedHashMap;

import org.junit.Test;

/**
 * createMultipleSimultaneous waits for all its files at once, which needs StartRouteMode.waitNoOfFiles.
 */
public class ExampleSimultaneousRouteTest extends ExampleRouteTestSetup {

    public ExampleSimultaneousRouteTest() throws Exception {
        super(StartRouteMode.waitNoOfFiles);
    }

    @Test
    public void multipleSimultaneousDataSetsComplete() throws Exception {
        LinkedHashMap<String, String> fileMap = new LinkedHashMap<>();
        fileMap.put("a.csv", "legal.csv");
        fileMap.put("b.csv", "corrupt-line.csv");
        fileMap.put("c.csv", "wrong-format.csv");
        fileMap.put("d.csv", "too-long-name.csv");
        // The controller's filter still admits one file at a time, so the four datasets are
        // processed one after another.
        assertDataSetResult(createMultipleSimultaneous(fileMap), 4);
        assertHealthWhenSuccess("csv");
    }
}
