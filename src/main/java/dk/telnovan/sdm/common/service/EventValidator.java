/*
 * Checks one parsed event; a ProcessingException rejects only that event.
 */
package dk.telnovan.sdm.common.service;

import dk.telnovan.sdm.common.route.components.ProcessingException;

public interface EventValidator<D> {

    void doEventValidation(D event) throws ProcessingException;
}
