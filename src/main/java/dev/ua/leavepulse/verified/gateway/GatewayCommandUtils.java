/*
 * Checks a URL's scheme before passing it to the HTTP client, so only http and https URLs reach
 * the download.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class GatewayCommandUtils {
    private GatewayCommandUtils() {
    }

    /** Downloads an http or https URL to the target file; other schemes fail. */
    public static CompletableFuture<Path> downloadToFile(MagicHttpClient client, String url, Path target) {
        String scheme;
        try {
            // URI.create throws IllegalArgumentException on malformed syntax. That is reported as
            // "invalid url" without the original message.
            scheme = URI.create(url).getScheme();
        } catch (IllegalArgumentException error) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("invalid url"));
        }
        // The match ignores case, so "HTTPS" passes. A URL without a scheme has a null scheme and
        // is rejected.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("only http and https urls are supported"));
        }
        return client.download(url, target);
    }
}
