package dev.ua.leavepulse.verified.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsRulesTest {
    @Test
    void bStatsCandidatesPutIfValidAndFavicon(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("a"), "enabled: false\nserverUuid: a\n");
        Path second = Files.writeString(dir.resolve("b"), "");
        assertEquals(new BStatsSnapshot(false, "a"), BStatsConfigReader.readFromCandidates(List.of(dir.resolve("c"), first, second)));
        Map<String, Object> extras = MetricsExtras.base(MetricsSnapshotKind.FULL);
        for (double value : new double[] {Double.NaN, Double.POSITIVE_INFINITY, -1, 2}) {
            MetricsExtras.putIfValid(extras, "tps", value);
        }
        assertEquals(Map.of("snapshot_kind", "full", "tps", 2.0), extras);
        FaviconCache cache = new FaviconCache(second);
        assertEquals("data:image/png;base64,", cache.load());
        Files.delete(second);
        assertEquals("", cache.load());
    }

    @Test
    void maintenanceDefaultAndCustomMessages() {
        StringBuilder kicks = new StringBuilder();
        AbstractMaintenanceController<String, String> controller = new AbstractMaintenanceController<>(null, "default") {
            protected String renderMessage(String message) { return "<" + message + ">"; }
            protected Iterable<String> onlinePlayers() { return List.of("Al"); }
            protected void disconnect(String player, String message) { kicks.append(player + message); }
        };
        controller.setEnabled(true, " ");
        controller.updateDefaultMessage("new");
        controller.setEnabled(true, "Back");
        controller.setEnabled(false, null);
        assertEquals("AldefaultAl<Back><new>", kicks + controller.currentMessageText());
    }
}
