package dev.ua.leavepulse.verified.auth;

import static dev.ua.leavepulse.verified.auth.GameAuthFlow.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.GatewayClient;

import java.net.URI;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

import standin.GatewayStandIn;

class GameAuthServiceTest {
    static void is(String name, CompletableFuture<String> reply) {
        assertEquals(key(name), reply.join());
    }

    @Test
    void pinRulesAndTimeouts() throws Exception {
        var client = new GatewayClient(URI.create("ws://localhost:" + GatewayStandIn.start(0).getPort()), "t", null);
        client.connect().join();
        var config = new Gson().fromJson("{'gameAuth': {'timeoutSeconds': 1}}", VerifiedConfig.class);
        var service = new GameAuthService(null, client, config, Executors.newScheduledThreadPool(1));
        var timedOut = new CopyOnWriteArrayList<UUID>();
        service.setTimeoutHandler(timedOut::add);
        UUID id = new UUID(0, 1), idle = new UUID(0, 2), quits = new UUID(0, 3);
        service.open(idle, "B", null);
        service.open(quits, "C", null);
        service.close(quits);
        is("register_prompt", service.open(id, "A", null));
        is("bad_pin", service.register(id, "123", "123"));
        is("pin_mismatch", service.register(id, "1234", "1235"));
        is("not_logged_in", service.changePin(id, "1234", "5678"));
        is("registered", service.register(id, "1234", "1234"));
        is("login_prompt", service.open(id, "A", null));
        is("wrong_pin", service.login(id, "9999"));
        is("logged_in", service.login(id, "1234"));
        is("pin_changed", service.changePin(id, "1234", "5678"));
        Thread.sleep(1500);
        assertEquals(List.of(idle), timedOut);
    }

    @Test
    void allowedCommands() {
        assertTrue(isAllowedCommand("/LOGIN 1") && isAllowedCommand("/reg"));
        assertFalse(isAllowedCommand("/registerx 1") || isAllowedCommand("/lp"));
    }
}
