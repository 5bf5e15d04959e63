// Stand-in for the remote gateway: prints the agent's frames and answers its requests.
package standin;

import com.google.gson.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import lombok.SneakyThrows;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class GatewayStandIn extends WebSocketServer {
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final Map<JsonElement, JsonElement> pins = new ConcurrentHashMap<>();
    private volatile JsonElement whitelist = new JsonArray();

    private GatewayStandIn(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        GatewayStandIn gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        new Scanner(System.in).useDelimiter("\\R").tokens().filter(line -> line.startsWith("{")).forEach(gateway::send);
        gateway.stop();
    }

    public static GatewayStandIn start(int port) {
        GatewayStandIn gateway = new GatewayStandIn(port);
        gateway.start();
        gateway.ready.join();
        return gateway;
    }

    public void send(String json) {
        JsonObject frame = JsonParser.parseString(json).getAsJsonObject();
        if (new JsonPrimitive("whitelist.update").equals(frame.get("method"))) {
            whitelist = frame.getAsJsonObject("payload").get("players");
        }
        broadcast(json);
    }

    @Override
    @SneakyThrows
    public void stop() {
        stop(1000);
    }

    @Override
    public void onStart() {
        ready.complete(null);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        ready.completeExceptionally(error);
    }

    // Payload values are compared as JSON, so a PIN keeps the type the agent sent.
    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[gateway] <- " + message);
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        if (!frame.has("id")) {
            return;
        }
        JsonObject payload = frame.getAsJsonObject("payload"), data = new JsonObject(), reply = new JsonObject();
        JsonElement player = payload.get("player_id");
        String error = null;
        switch (frame.get("method").getAsString()) {
            case "auth.session" -> {
                data.addProperty("registered", pins.containsKey(player));
                data.addProperty("authenticated", false);
            }
            case "auth.register" -> error = pins.putIfAbsent(player, payload.get("pin")) == null ? null : "already registered";
            case "auth.login" -> data.addProperty("success", payload.get("pin").equals(pins.get(player)));
            case "auth.change_pin" -> error = pins.replace(player, payload.get("old_pin"), payload.get("new_pin")) ? null : "wrong PIN";
            case "whitelist.fetch" -> data.add("players", whitelist);
        }
        reply.add("reply_to", frame.get("id"));
        reply.addProperty("ok", error == null);
        reply.add("data", data);
        reply.addProperty("error", error);
        conn.send(reply.toString());
    }
}
