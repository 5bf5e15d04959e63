// Stand-in for magicutils.
package dev.ua.theroer.magicutils.diagnostics;

import java.util.*;
import java.util.function.Supplier;

public class DiagnosticsService {
    private final Map<String, Supplier<Object>> sections = new TreeMap<>();

    public void register(String name, Supplier<Object> section) { sections.put(name, section); }

    public List<String> report() { return sections.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue().get()).toList(); }
}
