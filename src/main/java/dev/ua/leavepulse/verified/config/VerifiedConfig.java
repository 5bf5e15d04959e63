/*
 * Holds the plugin settings read from config.yml. Each section is a nested class that exposes
 * getters only.
 */
package dev.ua.leavepulse.verified.config;

import lombok.Getter;

@Getter
public class VerifiedConfig {
    /**
     * The gateway, ingest and whitelist sections are created with defaults, so a section missing
     * from the file still yields an object. Gateway url and token start as empty strings.
     */
    private Gateway gateway = new Gateway();
    private Ingest ingest = new Ingest();
    private Whitelist whitelist = new Whitelist();
    // Stays null when config.yml has no gameAuth section.
    private GameAuth gameAuth;

    @Getter
    public static class Gateway {
        private String url = "";
        private String token = "";
    }

    @Getter
    public static class Ingest {
        private boolean includeFavicon;
        private int intervalSeconds = 60;
    }

    @Getter
    public static class Whitelist {
        private boolean enabled;
    }

    @Getter
    public static class GameAuth {
        private boolean enabled;
        private boolean allowMovementBeforeAuth;
        private int timeoutSeconds = 60;
    }
}
