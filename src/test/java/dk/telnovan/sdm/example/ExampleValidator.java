/*
 * Rejects an example event whose name is too long by throwing a ProcessingException that carries
 * the event's line number.
 */
package dk.telnovan.sdm.example;

import dk.telnovan.sdm.common.route.components.ProcessingException;
import dk.telnovan.sdm.common.service.EventValidator;

public class ExampleValidator implements EventValidator<ExampleEvent> {

    public static final int MAX_NAME_LENGTH = 20;

    @Override
    public void doEventValidation(ExampleEvent event) throws ProcessingException {
        // The check is strict, so a 20-character name passes and a 21-character name fails.
        if (event.getName().length() > MAX_NAME_LENGTH) {
            throw new ProcessingException("The name is longer than " + MAX_NAME_LENGTH, event.getLineNumber());
        }
    }
}
