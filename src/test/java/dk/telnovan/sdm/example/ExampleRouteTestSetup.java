/*
 * Wires the example importer into the shared route test base. The base's handshake semaphore and
 * file prefix are set, and a spy answer is installed on the controller's failure call. The Camel
 * context is given only the process route. storedEvents reads example_person straight from the
 * test database.
 */
package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.route.DefaultRouteFactory;
import dk.telnovan.sdm.common.test.route.EventRouteBuilderTestSetup;

import java.util.concurrent.Semaphore;

import org.apache.avro.specific.SpecificRecord;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.junit.Before;
import org.mockito.Mockito;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;

/**
 * What the example importer's route tests share: its configuration, the process route under test
 * and a failed dataset raising encounteredException.
 */
@ContextConfiguration(classes = { ExampleConfig.class })
public abstract class ExampleRouteTestSetup extends EventRouteBuilderTestSetup<ExampleEvent> {

    public ExampleRouteTestSetup(StartRouteMode startRouteMode) throws Exception {
        super(startRouteMode);
        // Zero permits, so any acquire blocks until something releases one.
        routeHandshake = new Semaphore(0);
        // The same value as ExampleConfig.REGISTER_PREFIX.
        filePreFix = "example";
    }

    @Before
    public void raiseExceptionOnFailure() {
        // The flag is set and then the real method is called, so the FAILED_WITH_ERROR row and the
        // okToProcess change still happen.
        Mockito.doAnswer(invocation -> {
            encounteredException = true;
            return invocation.callRealMethod();
        }).when(dataProcessController).failProcessingOf(Mockito.any());
    }

    @Override
    protected RoutesBuilder createRouteBuilder() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                // Only the process route is built; the fetch and confirmation routes play no part
                // in these tests.
                new DefaultRouteFactory<ExampleEvent, SpecificRecord>(this, eventParser, eventValidator, eventPersister).setupProcessRoute(
                        inputFolder.getRoot().toPath(), confirmFolder.getRoot().toPath(), backupFolder.getRoot().toPath(), dataProcessController, batchSize);
            }
        };
    }

    protected int storedEvents() {
        // Counts every stored event in the test's database, across all of its datasets.
        return new JdbcTemplate(dataSource).queryForObject("select count(*) from example_person", Integer.class);
    }
}
