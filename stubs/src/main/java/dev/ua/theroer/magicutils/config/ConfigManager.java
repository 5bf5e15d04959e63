// Stand-in for magicutils: YAML files loaded into beans by field name.
package dev.ua.theroer.magicutils.config;

import java.io.InputStream;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {
    private final JavaPlugin plugin;
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<Object, Set<String>>> subscribers = new CopyOnWriteArrayList<>();

    public ConfigManager(JavaPlugin plugin) { this.plugin = plugin; }

    // Throws IllegalStateException when the file is unreadable or does not fit.
    public <T> T register(Class<T> type, String fileName) {
        Entry entry = load(type, fileName, null);
        entries.add(entry);
        return type.cast(entry.bean());
    }

    // Refills the same beans.
    public synchronized void reload() {
        entries.replaceAll(old -> {
            Entry fresh = load(old.bean().getClass(), old.fileName(), old.bean());
            Set<String> changed = new TreeSet<>(old.data().keySet());
            changed.addAll(fresh.data().keySet());
            changed.removeIf(key -> Objects.equals(old.data().get(key), fresh.data().get(key)));
            if (!changed.isEmpty()) {
                subscribers.forEach(listener -> listener.accept(old.bean(), changed));
            }
            return fresh;
        });
    }

    public <T> AutoCloseable subscribeChanges(Class<T> type, BiConsumer<T, Set<String>> listener) {
        BiConsumer<Object, Set<String>> subscriber = (bean, changed) -> {
            if (type.isInstance(bean)) {
                listener.accept(type.cast(bean), changed);
            }
        };
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }

    private Entry load(Class<?> type, String fileName, Object target) {
        Path file = plugin.getDataFolder().toPath().resolve(fileName);
        try {
            try (InputStream in = Files.exists(file) ? null : plugin.getResource(fileName)) {
                if (in != null) {
                    Files.createDirectories(file.getParent());
                    Files.copy(in, file);
                }
            }
            Map<String, Object> data = Objects.requireNonNullElse(new Yaml().load(Files.readString(file)), Map.of());
            Object bean = bind(type, data, null); // fails before target is touched
            return new Entry(fileName, target == null ? bean : bind(type, data, target), data);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load " + file + ": " + error, error);
        }
    }

    // A section fills a nested static class; a key absent or empty gives the default.
    private static Object bind(Class<?> type, Map<?, ?> data, Object bean) throws ReflectiveOperationException {
        Object defaults = type.getDeclaredConstructor().newInstance();
        bean = bean == null ? defaults : bean;
        for (Field field : type.getDeclaredFields()) {
            Object value = data.get(field.getName());
            if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                field.set(bean, value instanceof Map<?, ?> section ? bind(field.getType(), section, null)
                        : value == null ? field.get(defaults) : field.getType() == String.class ? value.toString() : value);
            }
        }
        return bean;
    }

    private record Entry(String fileName, Object bean, Map<String, Object> data) { }
}
