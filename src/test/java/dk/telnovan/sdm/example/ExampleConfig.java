/*
 * Supplies the example importer's beans for its route tests. The parser, validator and persister
 * are real objects wrapped in Mockito spies, so tests can make single calls throw while all other
 * calls keep their real behaviour. The register prefix is served by a supplier returning a
 * constant, as DataProcessController asks for it on every write.
 */
package dk.telnovan.sdm.example;

import dk.sdsd.nsp.slalog.api.SLALogger;
import dk.telnovan.sdm.common.test.utilities.FileUtility;

import java.io.IOException;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.mockito.Mockito;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * The example importer's beans, joined with TestRouteConfig by its route tests. Each context gets a
 * fresh H2 database with the dataset tables and the importer's own table.
 */
@Configuration
public class ExampleConfig {

    public static final String REGISTER_PREFIX = "example";

    @Bean
    public DataSource dataSource() throws IOException {
        EmbeddedDatabase database = new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2).build();
        // The shared script's "{prefix}" placeholders become "example", giving tables such as
        // example_dataset. The Id primary key of example_person is what makes a repeated id an
        // integrity error.
        new JdbcTemplate(database).execute(FileUtility.getFileContentAsString("dataset-tables.sql").replace("{prefix}", REGISTER_PREFIX)
                + "CREATE TABLE example_person (Id INT NOT NULL PRIMARY KEY, Name VARCHAR(100) NOT NULL, Received TIMESTAMP NOT NULL);");
        return database;
    }

    @Bean
    public Supplier<String> registerPrefix() {
        return () -> REGISTER_PREFIX;
    }

    @Bean
    public SLALogger slaLogger() {
        return new SLALogger() {
        };
    }

    @Bean
    public ExampleParser eventParser() {
        // A spy keeps the real parsing while letting a test stub one method, for example to throw
        // during encoding validation.
        return Mockito.spy(new ExampleParser());
    }

    @Bean
    public ExampleValidator eventValidator() {
        return Mockito.spy(new ExampleValidator());
    }

    @Bean
    public ExamplePersister eventPersister(DataSource dataSource) {
        // Uses the same data source, so stored events land in the database that storedEvents
        // counts.
        return Mockito.spy(new ExamplePersister(dataSource));
    }
}
