/*
 * Contract for a component that reports its current health as a Health value.
 */
package dk.telnovan.sdm.common.monitoring;

public interface HealthIndicator {

    Health getHealth();
}
