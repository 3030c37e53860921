/*
 * Immutable holder of one numeric health status code, such as 200 or 500.
 */
package dk.telnovan.sdm.common.monitoring;

public class Health {

    private final int statusCode;

    public Health(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
