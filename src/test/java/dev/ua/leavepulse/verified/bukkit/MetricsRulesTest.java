/*
 * Tests the Bukkit metrics provider against a reflective proxy Server, the reading of bStats
 * config candidates, the filtering of metric values, and which message the maintenance controller
 * uses when it kicks players and reports its current text.
 */
package dev.ua.leavepulse.verified.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsExtras;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsRulesTest {
    /**
     * The proxy handler only receives calls to methods declared on the interfaces it is given, so
     * getTPS is declared here.
     */
    interface TpsServer extends Server {
        double[] getTPS();
    }

    @Test
    void tpsOfAnyLengthAndFaviconOnOrOff() throws Exception {
        Files.write(Path.of("server-icon.png"), new byte[] {1});
        // TPS arrays of length 0 to 3 must yield exactly one tps_ key per element.
        for (int length = 0; length <= 3; length++) {
            double[] tps = new double[length];
            JavaPlugin plugin = new JavaPlugin() { };
            // The handler returns the TPS array for getTPS. For any other method it returns 0 if
            // the method returns int, an empty Component or "" if it returns those types, and
            // otherwise an empty List.
            plugin.init((Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TpsServer.class}, (proxy, method, args) ->
                    method.getName().equals("getTPS") ? tps : method.getReturnType() == int.class ? 0
                    : method.getReturnType() == Component.class ? Component.empty() : method.getReturnType() == String.class ? "" : List.of()), null, null);
            // Even lengths turn the favicon on: lengths 0 and 2 expect the data URI, and lengths 1
            // and 3 expect "".
            boolean favicon = length % 2 == 0;
            MetricsSnapshot snapshot = new BukkitMetricsProvider(plugin, () -> favicon, null, null, null, null).snapshot();
            assertEquals(length, snapshot.extras().keySet().stream().filter(key -> key.startsWith("tps_")).count());
            assertEquals(favicon ? "data:image/png;base64,AQ==" : "", snapshot.favicon());
        }
    }

    @Test
    void bStatsCandidatesAndPutIfValid(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("a"), "enabled: false\nserverUuid: a\n");
        Path second = Files.writeString(dir.resolve("b"), "");
        // The missing file "c" is passed over and the values from "a" are returned. The empty "b"
        // listed after it does not replace them.
        assertEquals(new BStatsSnapshot(false, "a"), BStatsConfigReader.readFromCandidates(List.of(dir.resolve("c"), first, second)));
        Map<String, Object> extras = MetricsExtras.base(MetricsSnapshotKind.FULL);
        // NaN, positive infinity and -1 are all rejected. Only 2 is stored, and it is stored as
        // 2.0.
        for (double value : new double[] {Double.NaN, Double.POSITIVE_INFINITY, -1, 2}) {
            MetricsExtras.putIfValid(extras, "tps", value);
        }
        // Apart from "tps", base(FULL) adds only snapshot_kind "full".
        assertEquals(Map.of("snapshot_kind", "full", "tps", 2.0), extras);
    }

    @Test
    void maintenanceDefaultAndCustomMessages() {
        StringBuilder kicks = new StringBuilder();
        AbstractMaintenanceController<String, String> controller = new AbstractMaintenanceController<>(null, "default") {
            protected String renderMessage(String message) { return "<" + message + ">"; }
            protected Iterable<String> onlinePlayers() { return List.of("Al"); }
            protected void disconnect(String player, String message) { kicks.append(player + message); }
        };
        // Traced steps: enabling with the blank " " kicks Al with "default" exactly as given.
        // Enabling with "Back" kicks Al with the rendered "<Back>". Disabling kicks no one. The
        // current text is then the rendered new default "<new>". Together these give
        // "AldefaultAl<Back><new>".
        controller.setEnabled(true, " ");
        controller.updateDefaultMessage("new");
        controller.setEnabled(true, "Back");
        controller.setEnabled(false, null);
        assertEquals("AldefaultAl<Back><new>", kicks + controller.currentMessageText());
    }
}
