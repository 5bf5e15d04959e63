/*
 * Holds the bStats enabled flag and server UUID read from the bStats config. The UUID is empty
 * when unset.
 */
package dev.ua.leavepulse.verified.metrics;

public record BStatsSnapshot(boolean enabled, String serverUuid) {
}
