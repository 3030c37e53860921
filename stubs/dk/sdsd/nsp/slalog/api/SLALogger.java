package dk.sdsd.nsp.slalog.api;

/**
 * Stand-in for the SLA log API of the platform, which no registry serves. Nothing here calls a
 * member of it, so it has none.
 */
public interface SLALogger {
}
