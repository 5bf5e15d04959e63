/*
 * Keeps one WebSocket connection to the gateway and carries request and reply traffic in both
 * directions. Each outgoing request gets an increasing id and a pending future. handleFrame
 * completes that future when a frame with the matching reply_to arrives; otherwise it fails on
 * timeout, close or connection loss. Incoming frames that name a method go to the command handler,
 * and the result is sent back as a reply when the frame carried an id. All sends pass through one
 * chained future, so text and close frames leave in call order.
 */
package dev.ua.leavepulse.verified.gateway;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/** Gateway WebSocket client: JSON frames {id, method, payload}, replies {reply_to, ok, data, error}. */
@RequiredArgsConstructor
public final class GatewayClient implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final URI uri;
    private final String token;
    private final BiFunction<String, Map<String, Object>, CompletableFuture<GatewayCommandResult>> commandHandler;
    private final AtomicLong ids = new AtomicLong();
    /**
     * Maps each request id to the future awaiting its reply. Entries are removed when a reply
     * arrives, when the reply future ends, or all at once in failPending.
     */
    private final Map<Long, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
    private volatile WebSocket socket;
    // The JDK WebSocket allows one send at a time, so every send waits for the previous one.
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    /**
     * Waits at most 5 seconds for the handshake, and the socket is published only after it
     * succeeds. Until then, sends fail with "gateway not connected". The token travels as a bearer
     * Authorization header.
     */
    public CompletableFuture<Void> connect() {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .header("Authorization", "Bearer " + token)
                .connectTimeout(Duration.ofSeconds(5))
                .buildAsync(uri, new FrameListener())
                .thenAccept(ws -> socket = ws);
    }

    public boolean isConnected() {
        WebSocket ws = socket;
        return ws != null && !ws.isOutputClosed() && !ws.isInputClosed();
    }

    public CompletableFuture<Map<String, Object>> sendRequest(String method, Map<String, Object> payload, long timeoutMs) {
        // Ids start at 1 and never repeat within one client, so a late reply cannot complete a
        // newer request.
        long id = ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<>();
        // The future is registered before sending, so a reply that comes back immediately still
        // finds it.
        pending.put(id, reply);
        // A failed send fails the reply right away instead of waiting for the timeout.
        send(frame("id", id, "method", method, "payload", payload)).exceptionally(error -> {
            reply.completeExceptionally(error);
            return null;
        });
        // The map entry is dropped however the reply ends. For example, with a 5000 ms timeout and
        // no answer, the future fails with TimeoutException and the id is removed.
        return reply.orTimeout(timeoutMs, TimeUnit.MILLISECONDS).whenComplete((ignored, error) -> pending.remove(id));
    }

    public CompletableFuture<Void> sendOneWayRequest(String method, Map<String, Object> payload, long timeoutMs) {
        // No id is included, so nothing waits for a reply. The future only reports whether the
        // frame was written within the time limit.
        return send(frame("method", method, "payload", payload)).orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        WebSocket ws = socket;
        // Cleared first, so sends attempted during closing fail instead of queueing behind the
        // close frame.
        socket = null;
        if (ws != null) {
            try {
                // Frames already queued (such as power_off) go out before the close frame.
                chain(() -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "agent closing")).get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // Any failure, or waiting longer than 2 seconds, drops the connection without a
                // close handshake.
                ws.abort();
            }
        }
        failPending("gateway closed");
    }

    private CompletableFuture<Void> send(Map<String, Object> frame) {
        WebSocket ws = socket;
        // Fails fast when the client never connected, was closed, or had its socket cleared by the
        // listener.
        if (ws == null || ws.isOutputClosed()) {
            return CompletableFuture.failedFuture(new IllegalStateException("gateway not connected"));
        }
        String text = GSON.toJson(frame);
        return chain(() -> ws.sendText(text, true));
    }

    private synchronized CompletableFuture<Void> chain(Supplier<CompletableFuture<WebSocket>> next) {
        // exceptionally turns a failed earlier send into success, so one broken send does not
        // block every later one. thenCompose starts the next send only after the previous one
        // finishes. The method is synchronized because sendChain is read and replaced here from
        // several threads.
        CompletableFuture<Void> sent = sendChain.exceptionally(ignored -> null).thenCompose(ignored -> next.get()).thenApply(ignored -> null);
        sendChain = sent;
        return sent;
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values, e.g. frame("id", 3,
     * "method", "x") gives {id=3, method=x}. Keys must be strings and the argument count must be
     * even.
     */
    private static Map<String, Object> frame(Object... keysAndValues) {
        Map<String, Object> frame = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            frame.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return frame;
    }

    private void failPending(String reason) {
        pending.values().forEach(future -> future.completeExceptionally(new IllegalStateException(reason)));
        pending.clear();
    }

    @SuppressWarnings("unchecked")
    private void handleFrame(String text) {
        // Gson reads JSON numbers inside an Object map as Double, which is why reply_to and id are
        // matched as Number and converted with longValue.
        Map<String, Object> frame = GSON.fromJson(text, MAP_TYPE);
        if (frame.get("reply_to") instanceof Number replyTo) {
            CompletableFuture<Map<String, Object>> future = pending.remove(replyTo.longValue());
            // A reply counts as success only when ok is exactly true, and data that is not an
            // object becomes an empty map. Any other reply fails with the error text, or with
            // "null" when the error is absent.
            if (future != null && Boolean.TRUE.equals(frame.get("ok"))) {
                future.complete(frame.get("data") instanceof Map<?, ?> data ? (Map<String, Object>) data : Map.of());
            } else if (future != null) {
                future.completeExceptionally(new IllegalStateException(String.valueOf(frame.get("error"))));
            }
        } else if (frame.get("method") instanceof String method) {
            Map<String, Object> payload = frame.get("payload") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
            CompletableFuture<GatewayCommandResult> result;
            try {
                result = commandHandler.apply(method, payload);
            } catch (RuntimeException error) {
                // A handler that throws synchronously is treated the same as one whose future
                // failed.
                result = CompletableFuture.failedFuture(error);
            }
            result.exceptionally(error -> GatewayCommandResult.error(String.valueOf(
                            (error instanceof CompletionException && error.getCause() != null ? error.getCause() : error).getMessage())))
                    .thenAccept(answer -> {
                        // Only incoming requests that carried an id get a reply, and the reply
                        // reuses that id as reply_to.
                        if (frame.get("id") instanceof Number id) {
                            send(frame("reply_to", id.longValue(), "ok", answer.ok(), "data", answer.data(), "error", answer.error()));
                        }
                    });
        }
    }

    private final class FrameListener implements WebSocket.Listener {
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                // A text message can arrive split across several onText calls. It is parsed only
                // after the last piece arrives, and then the buffer is reset.
                handleFrame(buffer.toString());
                buffer.setLength(0);
            }
            // Requests the next message; without this call the listener would stop receiving.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // A close from the gateway is handled like an error: the socket is cleared and pending
            // requests fail.
            onError(webSocket, new IllegalStateException("closed with " + statusCode));
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Clears the field only if it still holds this socket, so a newer connection is left
            // alone.
            if (socket == webSocket) {
                socket = null;
            }
            failPending("gateway connection lost: " + error.getMessage());
        }
    }
}
