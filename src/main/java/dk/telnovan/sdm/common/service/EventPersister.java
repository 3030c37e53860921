/*
 * Stores an importer's events and spots stored ones; the route tries the list form first and falls
 * back to the single form.
 */
package dk.telnovan.sdm.common.service;

import dk.telnovan.sdm.common.route.components.DataProcessStatistics.DataStatistics;

import java.time.Instant;
import java.util.List;

public interface EventPersister<D> {

    boolean isDuplicate(D event, Instant received);

    void persistDataEvent(List<D> events, Instant received, DataStatistics statistics);

    void persistDataEvent(D event, Instant received, DataStatistics statistics);
}
