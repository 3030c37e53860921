/*
 * Parses a byte array into ExampleEvents in two steps. The first is a strict UTF-8 check; the
 * second splits into lines and then fields, adding a line error for each unusable line. Line
 * numbers are 1-based (index i + 1).
 */
package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;
import dk.telnovan.sdm.common.route.components.ProcessingException;
import dk.telnovan.sdm.common.service.EventParser;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads "id;name" lines. An optional last line "#n" declares the number of records before it.
 */
public class ExampleParser implements EventParser<ExampleEvent> {

    @Override
    public void doDatasetEncodingValidation(byte[] dataset) throws ProcessingException {
        try {
            // The decoder reports malformed bytes as an exception, whereas new String in
            // parseSplit silently replaces them; that is why this check runs first.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(dataset));
        } catch (CharacterCodingException e) {
            throw new ProcessingException("The dataset is not UTF-8: " + e, 0);
        }
    }

    @Override
    public List<ExampleEvent> parseSplit(byte[] dataset, String fileName, String dataSetUuid, DataStatistics statistics) {
        List<ExampleEvent> events = new ArrayList<>();
        // \R matches any line break, and split drops trailing empty strings. An empty file still
        // gives one empty line, which becomes a line error, so no events result and the route
        // fails the dataset.
        String[] lines = new String(dataset, StandardCharsets.UTF_8).split("\\R");
        for (int i = 0; i < lines.length; i++) {
            // Limit -1 keeps trailing empty fields, so "1;" has 2 fields and an empty name rather
            // than 1 field.
            String[] fields = lines[i].split(";", -1);
            if (i == lines.length - 1 && lines[i].startsWith("#")) {
                // i is the number of lines before the count line, including bad ones. For example
                // "1;a", "x", "2;b", "#3" gives OK, while "#2" gives MISMATCH. A "#" line that is
                // not last is parsed as an ordinary line.
                statistics.setInputRecordsCountStatus(lines[i].equals("#" + i) ? "OK" : "MISMATCH");
            } else if (fields.length != 2) {
                statistics.addLineError(new ProcessingException("Expected id;name but found " + fields.length + " fields", i + 1));
            } else if (!fields[0].matches("\\d{1,9}")) {
                statistics.addLineError(new ProcessingException("The id is not a number: " + fields[0], i + 1));
            } else {
                events.add(new ExampleEvent(Integer.parseInt(fields[0]), fields[1], i + 1));
            }
        }
        return events;
    }
}
