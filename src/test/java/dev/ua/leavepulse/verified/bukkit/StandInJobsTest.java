/*
 * End-to-end tests that boot a StandInServer with the plugin in a temporary folder, connected to a
 * GatewayStandIn, and drive both through console lines and gateway frames. Every check reads one
 * shared capture of System.out, so a test proves an outcome by waiting for the matching output
 * line. mark sets where a test starts reading. start writes config.yml, marks, and boots the
 * server. run executes console lines. command sends a gateway request and waits for its reply.
 */
package dev.ua.leavepulse.verified.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GatewayStandIn;
import standin.StandInServer;

class StandInJobsTest {
    /**
     * A StringBuffer, because gateway and server threads append to it while the test thread reads.
     */
    private static final StringBuffer OUTPUT = new StringBuffer();
    /**
     * Shared by all tests. It is started once in startGateway, and the test that stops it starts
     * it again.
     */
    private static GatewayStandIn gateway;
    @TempDir
    Path dir;
    private StandInServer server;
    /**
     * run and line look only at output after this index, so lines from earlier tests or steps
     * cannot satisfy a later check.
     */
    private int outputMark;

    @BeforeAll
    static void startGateway() {
        PrintStream console = System.out;
        // Every byte goes both into OUTPUT and to the real console.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                OUTPUT.append((char) b);
                console.write(b);
            }
        }, true));
        // Started with 0. The port it ends up on is read back through getPort() when config.yml is
        // written.
        gateway = GatewayStandIn.start(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private void start(String config) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/LeavePulseVerified"));
        // intervalSeconds 1 makes metrics frames appear within line's wait. A test's extra YAML is
        // appended after the shared gateway and ingest sections.
        Files.writeString(folder.resolve("config.yml"), "gateway:\n  url: ws://localhost:" + gateway.getPort()
                + "/\n  token: test\ningest:\n  intervalSeconds: 1\n" + config);
        // Marked before booting, so startup output counts toward this test's checks.
        mark();
        server = StandInServer.start(dir);
    }

    private void mark() {
        outputMark = OUTPUT.length();
    }

    private String run(String... lines) {
        Arrays.stream(lines).forEach(server::execute);
        // Returns everything printed since the mark, so earlier steps' output is included along
        // with these commands'.
        return OUTPUT.substring(outputMark);
    }

    // Waits for an output line, the gateway's printed frames included, that holds every part.
    private String line(String... parts) throws InterruptedException {
        // 160 tries, 50 ms apart, give a limit of about 8 seconds. Each try scans again from the
        // mark, so a line already found can match again unless mark moves.
        for (int tries = 0; tries < 160; tries++) {
            for (String line : OUTPUT.substring(outputMark).lines().toList()) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        // fail throws; the return is there only to satisfy the return type.
        return fail("never saw " + String.join(" + ", parts));
    }

    private static void has(String text, String part) {
        assertTrue(text.contains(part), part);
    }

    private String command(int id, String method, String payload) throws InterruptedException {
        // Single quotes let the JSON be written inline and are all turned into double quotes, so a
        // payload cannot contain a literal apostrophe.
        gateway.send(("{'id':" + id + ",'method':'" + method + "','payload':" + payload + "}").replace('\'', '"'));
        // The trailing comma stops id 1 from matching a reply that begins "reply_to":13.
        return line("\"reply_to\":" + id + ",");
    }

    @Test
    void enablesConnectsAndPowersOff() throws Exception {
        start("");
        // The hello frame carries the plugin version and the platform name.
        line("agent.hello", "\"plugin_version\":\"1.0.0\"", "bukkit");
        line("bridge.power", "power_on");
        line("LeavePulseAgent enabled.");
        run("stop");
        line("bridge.power", "power_off");
        line("LeavePulseAgent disabled.");
        // With the gateway down, the plugin is expected to log the failed connection and still
        // enable.
        gateway.stop();
        try {
            start("");
            line("Could not connect to the gateway");
            line("LeavePulseAgent enabled.");
        } finally {
            // Runs in finally, so the shared gateway is up again for other tests even if this one
            // fails.
            gateway = GatewayStandIn.start(gateway.getPort());
        }
    }

    @Test
    void gatewayCommandsChangeTheServerLook() throws Exception {
        start("");
        has(command(1, "motd", "{'motd':'<green>Hello'}"), "\"ok\":true");
        // The ping shows the motd without its <green> tag.
        has(run("ping"), "motd: Hello");
        has(command(2, "motd", "{'motd':''}"), "motd is empty");
        // A local HTTP server encodes a blank 64x64 ARGB image in the format named by the request
        // path, so "/png" serves a PNG.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), exchange.getRequestURI().getPath().substring(1), body);
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        http.start();
        String url = "http://localhost:" + http.getAddress().getPort() + "/";
        has(command(3, "avatar", "{'url':'" + url + "png'}"), "icon_path");
        mark();
        assertFalse(run("ping").contains("icon: none"));
        // The bmp request must end in an "icon load failed" reply.
        has(command(4, "avatar", "{'url':'" + url + "bmp'}"), "icon load failed");
        http.stop(0);
        // A method the plugin does not handle gets an "unsupported" reply.
        has(command(5, "launch", "{}"), "unsupported");
    }

    @Test
    void sendsMetricsAndPlayerEvents() throws Exception {
        start("");
        run("join Alice");
        line("player.join", "Alice");
        // A metrics frame sent after the join must report one online player, the 20-slot maximum,
        // the maintenance flag and a tps_1m value.
        line("metrics.ingest", "\"online_players\":1", "\"max_players\":20", "maintenance_enabled", "tps_1m");
        run("quit Alice");
        line("player.leave", "Alice", "session_seconds");
    }

    @Test
    void maintenanceKicksRefusesAndLetsBypassIn() throws Exception {
        start("");
        // Turning maintenance on with a message kicks players already online, using that message.
        run("join Alice", "cmd maintenance on Back soon");
        line("Alice kicked: Back soon");
        has(run("join Bob"), "Back soon");
        // Both an op and a player holding leavepulse.maintenance.bypass get in while maintenance
        // is on.
        has(run("op Bob", "join Bob", "perm Carl leavepulse.maintenance.bypass", "join Carl"), "Carl joined");
        has(run("ping"), "motd: Back soon");
        // Marked so the earlier "Back soon" lines do not fail the assertFalse below.
        mark();
        assertFalse(run("cmd maintenance off", "ping").contains("Back soon"));
        command(6, "maintenance", "{'enabled':true}");
        // Enabled from the gateway with no message, the default text is used.
        has(run("ping"), "motd: Server is under maintenance.");
    }

    @Test
    void bridgesDiscordAndGameChat() throws Exception {
        start("");
        run("join Alice", "join Bob");
        command(7, "bridge.config", "{'enabled':true,'adapter':'vanilla'}");
        command(8, "bridge.discord_message", "{'author':'Dan','content':'hello'}");
        // With the vanilla adapter, Discord text reaches online players with a "[Discord]" prefix.
        line("[to Bob] [Discord] Dan: hello");
        run("chat Alice hi");
        line("bridge.chat", "\"message\":\"hi\"", "vanilla");
        command(15, "bridge.config", "{'enabled':true,'spoof_linked_players':true}");
        // With spoofing on, a message from a linked nick that is online is spoofed, while one from
        // a nick not online ("Ghost") goes out as plain vanilla.
        has(command(16, "bridge.discord_message", "{'author':'Dan','content':'me','linked_minecraft_nicks':['Alice']}"), "spoofed");
        has(command(17, "bridge.discord_message", "{'author':'Dan','content':'me','linked_minecraft_nicks':['Ghost']}"), "sent_vanilla_offline");
        // No frame with message "me" has appeared since the server started, so the spoofed or
        // relayed Discord text was never sent back to the gateway.
        assertFalse(OUTPUT.substring(outputMark).contains("\"message\":\"me\""));
        command(9, "bridge.config", "{'enabled':true,'adapter':'chatcontrol','native_discord_to_mc':true,"
                + "'native_mc_to_discord':true,'discord_to_mc_target_channel':'global'}");
        // With the chatcontrol adapter and native delivery on, Discord text is delivered through
        // that adapter, and in-game chat is relayed tagged "chatcontrol".
        has(command(10, "bridge.discord_message", "{'author':'Dan','content':'yo'}"), "sent_chatcontrol");
        run("chat Alice hey");
        line("bridge.chat", "\"message\":\"hey\"", "chatcontrol");
        command(18, "bridge.config", "{'enabled':true,'adapter':'carbonchat','native_discord_to_mc':true,'discord_to_mc_target_channel':'Global'}");
        has(command(19, "bridge.discord_message", "{'author':'Dan','content':'yo'}"), "sent_carbonchat");
    }

    @Test
    void whitelistRefusesAndKicksUnlistedPlayers() throws Exception {
        start("whitelist:\n  enabled: true\n");
        // An enabled whitelist asks the gateway for its list at startup.
        line("whitelist.fetch");
        // "bOB" admits Bob because names match ignoring case.
        command(11, "whitelist.update", "{'players':[{'name':'bOB'}]}");
        run("join Bob");
        // Replacing the list with only Alice's offline-mode UUID kicks Bob, who is already online.
        command(12, "whitelist.update", "{'players':[{'id':'" + StandInServer.offlineId("Alice") + "'}]}");
        line("Bob kicked:");
        has(run("join Alice"), "Alice joined");
        has(run("join Eve"), "Eve refused (KICK_WHITELIST)");
        // Ops get in without being on the whitelist.
        has(run("op Eve", "join Eve"), "Eve joined");
        has(run("cmd lpwhitelist status"), "entries: 1");
    }

    @Test
    void gameAuthRestrictsUntilLoggedInAndTimesOut() throws Exception {
        // A 3-second timeout lets the Idle kick appear well within line's wait.
        start("gameAuth:\n  enabled: true\n  timeoutSeconds: 3\n");
        run("join Dave", "join Idle", "join Quits", "quit Quits");
        line("[to Dave] Register");
        has(run("break Dave", "chat Dave hi", "chat Dave /lpwhitelist status"), "Dave could not break the block");
        String blocked = OUTPUT.substring(outputMark);
        // Before login, Dave's chat is not shown and /lpwhitelist is not run; no permission
        // message appears either.
        assertFalse(blocked.contains("<Dave> hi") || blocked.contains("permission"));
        // Each step is "input=expected reply fragment". They run in order because each depends on
        // the one before: a PIN that is too short, mismatched PINs, registering, registering
        // twice, changing the PIN, a wrong old PIN, and logging in with the new PIN.
        for (String step : List.of("/register 12 12=4-8 digits", "/register 1234 1235=differ", "/register 1234 1234=Registered",
                "/register 1234 1234=Already", "/changepin 1234 5678=changed", "/changepin 1234 1111=wrong", "/login 5678=Logged in")) {
            // Marked before each step, so a reply from an earlier step cannot satisfy this one.
            mark();
            run("chat Dave " + step.split("=")[0]);
            line("[to Dave]", step.split("=")[1]);
        }
        // Rejoining requires logging in again, and the old PIN 1234 is now wrong.
        has(run("break Dave", "quit Dave", "join Dave", "chat Dave /login 1234"), "Dave broke a block");
        line("[to Dave] Wrong PIN");
        run("chat Dave /login 5678");
        line("Idle kicked: Login timed out");
        // Waits a little longer so a wrongful late kick of Dave or Quits would show in the output.
        Thread.sleep(500);
        assertFalse(OUTPUT.substring(outputMark).contains("Dave kicked") || OUTPUT.substring(outputMark).contains("Quits kicked"));
    }

    @Test
    void rootCommandPlaceholdersAndTeamSync() throws Exception {
        start("");
        // At startup the plugin sends a groups frame that includes "vip".
        line("team.groups", "vip");
        has(run("cmd leavepulse status"), "Gateway: connected.");
        // The placeholders expand to the plugin version and the gateway state.
        has(run("papi %leavepulse_version% %leavepulse_gateway%"), "1.0.0 connected");
        String alice = StandInServer.offlineId("Alice").toString();
        has(command(13, "team.sync", "{'player_id':'" + alice + "','group':'vip','member':true}"), "\"ok\":true");
        line(alice, "vip");
        // A group the plugin does not know, "nope", gets "ok":false.
        has(command(14, "team.sync", "{'player_id':'" + alice + "','group':'nope','member':true}"), "\"ok\":false");
    }
}
