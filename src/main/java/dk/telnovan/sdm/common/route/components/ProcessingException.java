package dk.telnovan.sdm.common.route.components;

/**
 * Thrown for one line or event it marks a line error; thrown for the whole dataset the dataset fails.
 */
public class ProcessingException extends Exception {

    private final int lineNumber;

    public ProcessingException(String message, int lineNumber) {
        super(message);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
