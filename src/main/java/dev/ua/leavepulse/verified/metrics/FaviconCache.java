/*
 * Loads the server icon file as a PNG data URI for metrics. Any read failure yields an empty
 * string.
 */
package dev.ua.leavepulse.verified.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public record FaviconCache(Path path) {
    public String load() {
        try {
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(path));
        } catch (IOException e) {
            return "";
        }
    }
}
