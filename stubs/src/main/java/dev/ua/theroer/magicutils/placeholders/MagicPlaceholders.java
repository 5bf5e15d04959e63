// Stand-in for magicutils: %namespace_key% placeholders.
package dev.ua.theroer.magicutils.placeholders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class MagicPlaceholders {
    private static final Map<String, Supplier<String>> VALUES = new ConcurrentHashMap<>();

    public static void register(String namespace, String key, Supplier<String> value) { VALUES.put("%" + namespace + "_" + key + "%", value); }
    public static void unregisterNamespace(String namespace) { VALUES.keySet().removeIf(token -> token.startsWith("%" + namespace + "_")); }

    public static String resolve(String text) {
        for (Map.Entry<String, Supplier<String>> entry : VALUES.entrySet()) {
            text = text.replace(entry.getKey(), String.valueOf(entry.getValue().get()));
        }
        return text;
    }
}
