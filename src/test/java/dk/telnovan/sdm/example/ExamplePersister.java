/*
 * Stores example events in example_person, whose Id primary key refuses a repeated id. isDuplicate
 * counts rows with the event's id, the list form sends all events as one JDBC batch, and the
 * single form runs one insert.
 */
package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;
import dk.telnovan.sdm.common.service.EventPersister;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stores the events in the importer's own table, example_person.
 */
public class ExamplePersister implements EventPersister<ExampleEvent> {

    private static final String INSERT = "insert into example_person (Id, Name, Received) values (?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;

    public ExamplePersister(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public boolean isDuplicate(ExampleEvent event, Instant received) {
        // An id repeated within one dataset passes this check while still unstored, and is then
        // refused by the primary key when persisted.
        return jdbcTemplate.queryForObject("select count(*) from example_person where Id = ?", Integer.class, event.getId()) > 0;
    }

    @Override
    public void persistDataEvent(List<ExampleEvent> events, Instant received, DataStatistics statistics) {
        // Passing events.size() as the batch size sends the whole list in one JDBC batch.
        jdbcTemplate.batchUpdate(INSERT, events, events.size(), (statement, event) -> {
            statement.setInt(1, event.getId());
            statement.setString(2, event.getName());
            // Every row of the dataset gets the same received time.
            statement.setTimestamp(3, Timestamp.from(received));
        });
    }

    @Override
    public void persistDataEvent(ExampleEvent event, Instant received, DataStatistics statistics) {
        jdbcTemplate.update(INSERT, event.getId(), event.getName(), Timestamp.from(received));
    }
}
