/*
 * Carries a command's outcome back to the gateway as an ok flag, a data map and an error text.
 */
package dev.ua.leavepulse.verified.gateway;

import java.util.Map;

public record GatewayCommandResult(boolean ok, Map<String, Object> data, String error) {
    public static GatewayCommandResult ok(Map<String, Object> data) {
        // A null data map becomes empty, and error stays null on success.
        return new GatewayCommandResult(true, data != null ? data : Map.of(), null);
    }

    public static GatewayCommandResult error(String error) {
        return new GatewayCommandResult(false, Map.of(), error);
    }

    public static GatewayCommandResult unsupported(String reason) {
        // Prefixes the reason, e.g. "team.foo" becomes "unsupported: team.foo".
        return new GatewayCommandResult(false, Map.of(), "unsupported: " + reason);
    }
}
