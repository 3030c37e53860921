/*
 * Builds Apache Camel routes on the given RouteBuilder: a fetch route from a source URL into the
 * input folder, a process route that turns each input file into stored events, and a route that
 * forwards confirmation files to a destination. In the process route each file is backed up and
 * then handed to processDataset, which runs the injected parser, validator and persister in that
 * order and replaces the message with a confirmation. The DataProcessController is told when each
 * dataset starts and ends. Its isOkToReadNext answer, used as the file filter, holds back the next
 * file while one is in progress and for good after a failure.
 */
package dk.telnovan.sdm.common.route;

import dk.telnovan.sdm.common.route.components.DataProcessController;
import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;
import dk.telnovan.sdm.common.route.components.ProcessingException;
import dk.telnovan.sdm.common.route.model.IndlaeserEvent;
import dk.telnovan.sdm.common.service.EventParser;
import dk.telnovan.sdm.common.service.EventPersister;
import dk.telnovan.sdm.common.service.EventValidator;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.avro.specific.SpecificRecord;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.FileEndpoint;
import org.apache.camel.model.RouteDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Adds the routes of an importer to its route builder: fetching datasets, processing them into
 * events and distributing the confirmations.
 */
public class DefaultRouteFactory<D extends IndlaeserEvent, S extends SpecificRecord> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRouteFactory.class);

    // The folders are written by other processes, so a file is taken only once it has stopped
    // changing; an empty file too.
    private static final String READ_LOCK_OPTIONS = "?delete=true&readLock=changed&readLockCheckInterval=200&readLockMinLength=0&delay=100";

    private final RouteBuilder routeBuilder;
    /**
     * The three importer components are only called from processDataset and persist, never at
     * route build time.
     */
    private final EventParser<D> eventParser;
    private final EventValidator<D> eventValidator;
    private final EventPersister<D> eventPersister;

    public DefaultRouteFactory(RouteBuilder routeBuilder, EventParser<D> eventParser, EventValidator<D> eventValidator, EventPersister<D> eventPersister) {
        this.routeBuilder = routeBuilder;
        this.eventParser = eventParser;
        this.eventValidator = eventValidator;
        this.eventPersister = eventPersister;
    }

    /**
     * The route id embeds the input folder, and Camel route ids must be unique in a context, so
     * each input folder gets one fetch route. With an alternative folder, each message is written
     * there first and then into the input folder.
     */
    public void setupFetchRoute(String url, Path inputFolder, Path alternativeFolder) {
        RouteDefinition route = routeBuilder.from(url).routeId("fetch " + inputFolder);
        if (alternativeFolder != null) {
            route.to("file:" + alternativeFolder);
        }
        route.to("file:" + inputFolder);
    }

    public void setupDistributeConfirmationRoute(Path confirmFolder, String destinationUrl) {
        // The confirm folder is filled by the process route, and delete=true removes each
        // confirmation once it has been sent on.
        routeBuilder.from("file:" + confirmFolder + READ_LOCK_OPTIONS)
                .routeId("distribute confirmation " + confirmFolder)
                .to(destinationUrl);
    }

    /**
     * Processes one input file at a time, while the controller allows it. A copy goes to the backup
     * folder, and "<file name>.done" or "<file name>.fail" holding the dataset UUID to the confirm
     * folder.
     */
    public void setupProcessRoute(Path inputFolder, Path confirmFolder, Path backupFolder, DataProcessController controller, int batchSize) {
        // maxMessagesPerPoll=1 lets at most one file through per poll, and the filter below asks
        // the controller about each candidate file before it is taken.
        FileEndpoint input = routeBuilder.getContext().getEndpoint("file:" + inputFolder + READ_LOCK_OPTIONS + "&maxMessagesPerPoll=1", FileEndpoint.class);
        input.setFilter(file -> controller.isOkToReadNext());
        // The order matters: the backup copy is written from the original bytes and name before
        // processDataset replaces both. The confirm endpoint then sees only the new name and the
        // UUID body.
        routeBuilder.from(input)
                .routeId("process " + inputFolder)
                .to("file:" + backupFolder)
                .process(exchange -> processDataset(exchange, controller, batchSize))
                .to("file:" + confirmFolder);
    }

    /**
     * Only two kinds of failure stay local. A ProcessingException from doEventValidation rejects
     * one event, and a DataIntegrityViolationException is handled inside persist. Every other
     * exception, including ones from the duplicate check, persisting or completeProcessingOf,
     * reaches the outer catch and fails the whole dataset.
     */
    private void processDataset(Exchange exchange, DataProcessController controller, int batchSize) {
        // The name is read before the body and header are replaced; it is used for the dataset row
        // and for the confirmation name.
        String fileName = exchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
        byte[] dataset = exchange.getIn().getBody(byte[].class);
        // A fresh random UUID per file, so the same file delivered twice becomes two datasets.
        String dataSetUuid = UUID.randomUUID().toString();
        // Captured once, so the dataset row, the duplicate checks and every persist call of this
        // dataset share the same instant.
        Instant received = Instant.now();
        // Runs before the try, so an exception here goes to Camel's error handling rather than
        // producing a .fail confirmation.
        controller.startProcessingOf(dataSetUuid, fileName, received);
        String result = ".done";
        try {
            DataStatistics statistics = new DataStatistics();
            eventParser.doDatasetEncodingValidation(dataset);
            List<D> events = eventParser.parseSplit(dataset, fileName, dataSetUuid, statistics);
            // A dataset with no events fails with line number 0. This covers an empty file and a
            // file in which every line was a line error.
            if (events.isEmpty()) {
                throw new ProcessingException("No events in " + fileName, 0);
            }
            List<D> batch = new ArrayList<>();
            for (D event : events) {
                try {
                    eventValidator.doEventValidation(event);
                } catch (ProcessingException e) {
                    statistics.addLineError(e);
                    continue;
                }
                // Duplicates are skipped silently: no line error, and they are not persisted.
                if (eventPersister.isDuplicate(event, received)) {
                    continue;
                }
                batch.add(event);
                // The equality test requires batchSize of at least 1. With 0 or less the size
                // never matches, and all events wait for the final persist. Example: batchSize 5
                // and 12 accepted events give batches of 5, 5 and then 2 after the loop.
                if (batch.size() == batchSize) {
                    persist(batch, received, statistics);
                    // A new list rather than clear(), so the list already handed to persist is not
                    // changed afterwards.
                    batch = new ArrayList<>();
                }
            }
            if (!batch.isEmpty()) {
                persist(batch, received, statistics);
            }
            // Inside the try, so a failure while writing the statistics or the COMPLETED status
            // turns the dataset into a failed one.
            controller.completeProcessingOf(dataSetUuid, statistics);
        } catch (Exception e) {
            LOG.error("Dataset {} from {} failed", dataSetUuid, fileName, e);
            controller.failProcessingOf(dataSetUuid);
            result = ".fail";
        }
        // Set after the try/catch on both paths, so a dataset that got past startProcessingOf
        // leaves a confirmation unless failProcessingOf itself throws.
        exchange.getIn().setHeader(Exchange.FILE_NAME, fileName + result);
        exchange.getIn().setBody(dataSetUuid);
    }

    // A batch the database refuses is persisted one event at a time; an event it still refuses is a
    // line error.
    private void persist(List<D> batch, Instant received, DataStatistics statistics) {
        // Only DataIntegrityViolationException triggers the one-by-one retry; any other exception
        // from the batch call escapes and fails the dataset.
        try {
            eventPersister.persistDataEvent(batch, received, statistics);
        } catch (DataIntegrityViolationException e) {
            for (D event : batch) {
                try {
                    eventPersister.persistDataEvent(event, received, statistics);
                } catch (DataIntegrityViolationException single) {
                    // The line error carries the event's own line number, for example the line the
                    // parser recorded for it, and not 0.
                    statistics.addLineError(new ProcessingException(single.getMessage(), event.getLineNumber()));
                }
            }
        }
    }
}
