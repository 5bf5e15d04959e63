/*
 * Keeps one auth session per player and forwards register, login and PIN changes to the gateway,
 * each action completing with the message key to show. open creates the session, arms a timeout
 * and fills the session from the auth.session reply. The other actions check the session locally
 * first and only then send a request. Sessions live in a concurrent map keyed by player id; a
 * player with no entry reads as NONE, which is unauthenticated with unknown registration.
 * setTimeoutHandler must be called before the first timeout fires.
 */
package dev.ua.leavepulse.verified.auth;

import static dev.ua.leavepulse.verified.auth.GameAuthFlow.key;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import lombok.RequiredArgsConstructor;

/** Game auth sessions; actions complete with the message key to answer with. */
@RequiredArgsConstructor
public final class GameAuthService {
    /**
     * Shared fallback that the shown code never stores in the map or changes; authenticate creates
     * a fresh Session instead.
     */
    private static final Session NONE = new Session();
    private final LoggerCore logger;
    private final GatewayClient gateway;
    private final VerifiedConfig config;
    private final ScheduledExecutorService scheduler;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private Consumer<UUID> timeoutHandler;

    void setTimeoutHandler(Consumer<UUID> handler) {
        timeoutHandler = handler;
    }

    CompletableFuture<String> open(UUID playerId, String name, String ip) {
        Session session = new Session();
        // Replaces any earlier session for the player, which also disarms that session's timeout,
        // since the check compares identity.
        sessions.put(playerId, session);
        // A login, a quit or a rejoin (a new session) voids the timeout.
        scheduler.schedule(() -> {
            if (sessions.get(playerId) == session && !session.authenticated) {
                timeoutHandler.accept(playerId);
            }
        }, config.getGameAuth().getTimeoutSeconds(), TimeUnit.SECONDS);
        return request("auth.session", playerId, data -> {
            // A missing flag counts as false; for example {authenticated false, registered true}
            // yields login_prompt.
            session.authenticated = flag(data, "authenticated");
            // registered is forced true whenever authenticated is.
            session.registered = session.authenticated || flag(data, "registered");
            return key(session.authenticated ? "logged_in" : session.registered ? "login_prompt" : "register_prompt");
        }, "player_name", name, "ip", ip);
    }

    void close(UUID playerId) {
        sessions.remove(playerId);
    }

    boolean isRestricted(UUID playerId) {
        // A player with no session is restricted.
        return !session(playerId).authenticated;
    }

    String reminderKey(UUID playerId) {
        // Only an explicit FALSE gives the register reminder; a pending (null) or missing session
        // gets the login reminder.
        return key(FALSE.equals(session(playerId).registered) ? "register_reminder" : "login_reminder");
    }

    public CompletableFuture<String> register(UUID playerId, String pin, String confirm) {
        // Checks run in order: already registered, a PIN of 4 to 8 digits, then the confirmation
        // match. For example "123" gives bad_pin without contacting the gateway, and a pending
        // (null) registration does not block.
        return TRUE.equals(session(playerId).registered) ? done("already_registered") : !pin.matches("\\d{4,8}") ? done("bad_pin")
                : !pin.equals(confirm) ? done("pin_mismatch")
                : request("auth.register", playerId, data -> authenticate(playerId, "registered"), "pin", pin);
    }

    public CompletableFuture<String> login(UUID playerId, String pin) {
        // Only an explicit FALSE stops a login locally; an unknown registration state goes on to
        // the gateway.
        return !isRestricted(playerId) ? done("logged_in") : FALSE.equals(session(playerId).registered) ? done("not_registered")
                : request("auth.login", playerId, data -> flag(data, "success") ? authenticate(playerId, "logged_in") : key("wrong_pin"), "pin", pin);
    }

    public CompletableFuture<String> changePin(UUID playerId, String oldPin, String newPin) {
        // The old PIN is not checked here; the gateway judges it.
        return isRestricted(playerId) ? done("not_logged_in") : !newPin.matches("\\d{4,8}") ? done("bad_pin")
                : request("auth.change_pin", playerId, data -> key("pin_changed"), "old_pin", oldPin, "new_pin", newPin);
    }

    public void shutdown() {
        sessions.clear();
    }

    private Session session(UUID playerId) {
        return sessions.getOrDefault(playerId, NONE);
    }

    private String authenticate(UUID playerId, String name) {
        // A player online before the plug-in was enabled has no session yet.
        Session session = sessions.computeIfAbsent(playerId, id -> new Session());
        // Sets both flags, so the player is unrestricted and no longer gets the register reminder.
        session.registered = session.authenticated = true;
        return key(name);
    }

    private CompletableFuture<String> request(String method, UUID playerId, Function<Map<String, Object>, String> onReply, String... pairs) {
        // The copy makes the payload mutable; pairs alternate name and value and must have an even
        // length.
        Map<String, Object> payload = new HashMap<>(Map.of("player_id", playerId.toString()));
        for (int i = 0; i < pairs.length; i += 2) {
            payload.put(pairs[i], pairs[i + 1]);
        }
        // The exceptionally stage also catches exceptions thrown inside onReply, turning them into
        // the error key.
        return gateway.sendRequest(method, payload, 5000L).thenApply(onReply).exceptionally(error -> {
            logger.warn(method + " failed: " + error.getMessage());
            // An error reply to auth.change_pin means a wrong old PIN.
            return key(method.equals("auth.change_pin") ? "pin_not_changed" : "gateway_error");
        });
    }

    private static boolean flag(Map<String, Object> data, String name) {
        // Only Boolean TRUE counts, so a string "true" or a missing key reads as false.
        return TRUE.equals(data.get(name));
    }

    private static CompletableFuture<String> done(String name) {
        return CompletableFuture.completedFuture(key(name));
    }

    private static final class Session {
        // null while the auth.session request is pending.
        volatile Boolean registered;
        volatile boolean authenticated;
    }
}
