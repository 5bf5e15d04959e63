/*
 * Reads the bStats enabled flag and server UUID from the first candidate path that is a regular
 * file. Returns null when no candidate exists or when that file cannot be read or parsed.
 */
package dev.ua.leavepulse.verified.metrics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public final class BStatsConfigReader {
    public static BStatsSnapshot readFromCandidates(List<Path> candidates) {
        for (Path path : candidates) {
            // Once a regular file is found, later candidates are never tried, even if reading that
            // file fails.
            if (Files.isRegularFile(path)) {
                try {
                    // YAML whose top level is not a map is treated as empty. That yields enabled
                    // with an empty UUID.
                    Map<?, ?> values = new Yaml().load(Files.readString(path)) instanceof Map<?, ?> map ? map : Map.of();
                    // bStats treats a missing `enabled` as enabled.
                    return new BStatsSnapshot(!Boolean.FALSE.equals(values.get("enabled")), Objects.toString(values.get("serverUuid"), ""));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
