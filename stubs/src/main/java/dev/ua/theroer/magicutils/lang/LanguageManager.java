// Stand-in for magicutils.
package dev.ua.theroer.magicutils.lang;

import java.util.concurrent.ConcurrentHashMap;

public class LanguageManager {
    private final ConcurrentHashMap<String, String> texts = new ConcurrentHashMap<>();

    public void add(String key, String text) { texts.put(key, text); }
    public String get(String key) { return texts.get(key); }
}
