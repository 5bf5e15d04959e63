// Stand-in for magicutils.
package dev.ua.theroer.magicutils.http;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.platform.Platform;
import java.io.IOException;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.util.concurrent.*;

public class MagicHttpClient implements AutoCloseable {
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public static Builder builder(Platform platform, ConfigManager configManager) { return new Builder(); }

    public CompletableFuture<Path> download(String url, Path target) {
        return client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + response.statusCode() + " for " + url);
            }
            try {
                Files.createDirectories(target.toAbsolutePath().getParent());
                return Files.write(target, response.body());
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }

    public void close() { }

    public record Builder() {
        public MagicHttpClient build() { return new MagicHttpClient(); }
    }
}
