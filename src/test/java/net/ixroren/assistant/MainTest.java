/*
 * One StandInApi serves every test and rereads target/server.json on each request, so rewriting
 * that file changes what the plugin sees mid-run. Each start gets a fresh folder and StandInServer
 * and sends System.out into output, where plugin logs, player messages and API lines land for
 * await and count to search.
 */
package net.ixroren.assistant;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.*;
import org.yaml.snakeyaml.Yaml;
import standin.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each feature through Main on the stand-in server in-process, against the API stand-in.
 */
class MainTest {
    static final Path RECORD = Path.of("target/server.json");
    static StandInApi api;

    @BeforeAll
    static void startApi() throws IOException {
        // Port 0 lets the system pick a free port; the property gets its URL before any test loads
        // the plugin.
        api = new StandInApi(0, "test-token", RECORD.toFile());
        System.setProperty("ixroren.api", "http://127.0.0.1:" + api.getPort() + "/v4/");
    }

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Path folder;
    StandInServer server;

    /**
     * A null config writes no file, so the plugin starts unconfigured; otherwise token and
     * serverId precede the extra lines. Worlds read name:chunks:entities.
     */
    void start(String record, String config, String... worlds) throws Exception {
        Files.writeString(RECORD, record);
        folder = Path.of("target/server-" + System.nanoTime());
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/IxroRenAssistant"));
            Files.writeString(folder.resolve("plugins/IxroRenAssistant/config.yml"), "token: test-token\nserverId: 1234\n" + config);
        }
        // Reset before redirecting so an earlier test's lines are never counted.
        output.reset();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        server = new StandInServer(folder.toFile(), worlds);
        server.load(new File("target/classes"));
    }

    /**
     * Text replacement on stubs/server.json: every false becomes the hibernate flag, every null
     * the quoted destroy time unless destroyIn is null.
     */
    static String record(long expiresIn, Long destroyIn, boolean hibernate) throws IOException {
        return Files.readString(Path.of("stubs/server.json")).replace("2027-01-31 12:00:00", inMinutes(expiresIn))
                .replace("false", "" + hibernate).replace("null", destroyIn == null ? "null" : '"' + inMinutes(destroyIn) + '"');
    }

    static String inMinutes(long minutes) {
        // UTC Instant text cut to 19 characters with T as a space gives the yyyy-MM-dd HH:mm:ss
        // form.
        return Instant.now().plusSeconds(minutes * 60).toString().substring(0, 19).replace('T', ' ');
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    // Async tasks print from other threads: waits up to 5 s for the regex to match that many times.
    void await(String regex, int times) throws InterruptedException {
        for (int i = 0; i < 100 && count(regex) < times; i++) {
            Thread.sleep(50);
        }
        assertEquals(times, count(regex), regex + " in:\n" + output);
    }

    int count(String regex) {
        // Limit -1 keeps trailing empty pieces, so a final match counts: "a x b x" split on x
        // gives three pieces, two matches.
        return output.toString(StandardCharsets.UTF_8).split(regex, -1).length - 1;
    }

    @Test
    void unconfiguredStartWritesEveryDefaultAndDisables() throws Exception {
        start(record(60, null, false), null);
        assertEquals((Object) new Yaml().load(getClass().getResourceAsStream("/config.yml")),
                new Yaml().load(Files.readString(folder.resolve("plugins/IxroRenAssistant/config.yml"))));
        // With latestVersion null the version call gets a 404, logged before the not-configured
        // message.
        await("Failed to check for updates(?s).*not yet configured", 1);
        assertFalse(Main.plugin.isEnabled());
    }

    @Test
    void configuredStartLogsTheServerAndStartsMetricsEvenWithAWrongToken() throws Exception {
        start(record(60, null, false), "");
        await("(?s)server 1234.*ID: 1234.*Survival.*4096.*Renew: 20.*Minecraft.*Starter.*200.*1024.*Spigot \\(1.21.4\\).*production.*false", 1);
        assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));
        // A wrong token means 401 from the API, yet the plugin must stay enabled and start
        // metrics.
        start(record(60, null, false), "token: wrong\n");
        await("Authentication failed", 1);
        assertTrue(Main.plugin.isEnabled() && Files.exists(folder.resolve("plugins/bStats/config.yml")));
    }

    @Test
    void onlyANewerVersionIsDownloadedOnStopUnderTheRunningJarsName() throws Exception {
        // Same as the running version, so nothing may download; pom.xml is the body to compare
        // against.
        api.latestVersion = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")).getVersion();
        api.pluginJar = new File("pom.xml");
        start(record(60, null, false), "");
        server.command("stop");
        await("You are already running the latest version", 2);
        assertFalse(Files.exists(folder.resolve("plugins/update")));
        api.latestVersion = "99.0.0";
        start(record(60, null, false), "");
        await("A new version is available!", 1);
        server.command("stop");
        // Run from target/classes, the running jar's name is classes.
        assertEquals(Files.readString(Path.of("pom.xml")), Files.readString(folder.resolve("plugins/update/classes")));
        api.latestVersion = null;
    }

    @Test
    void warningsGoToOpsHoldersAndConsoleEveryFiveMinutes() throws Exception {
        start(record(30, 30L, false), "renewalCheckIntervalMinutes: 1\nrenewalWarningMinutes: 29\nrenewalWarningText: R{minutes}&\n"
                + "spindownWarningMinutes: 29\nspindownWarningText: S{minutes}&\nverbose: true\ntelemetry: false\n");
        // Interval 1 is reported as considered as 5, so a check runs every 6000 ticks.
        await("considered as 5\n.*every 5 minutes", 1);
        server.command("join admin op");
        server.command("join renewer ixroren.expire.notify");
        server.command("join spinner ixroren.spindown.notify");
        server.command("join guest");
        ticks(20);
        // The op, the ixroren.expire.notify holder and the console each get it, with & turned into
        // §.
        await("\\[to admin] R29§|\\[to renewer] R29§|\nR29§", 3);
        // The spindown warning is strict: 29 minutes left is not under 29.
        await("Spindown in 29 minutes", 1);
        Files.writeString(RECORD, record(30, 29L, false));
        // 6000 ticks at 20 per second make the 5 minutes to the next check.
        ticks(6000);
        await("\\[to admin] S28§|\\[to spinner] S28§|\nS28§", 3);
        // Three from each check, as expiry stays 30 minutes ahead.
        await("R29§", 6);
        Files.writeString(RECORD, record(30, null, false));
        ticks(6000);
        await("destroy_at was null", 1);
        // Still only the three S28 lines: a null destroy_at sends no spindown warning.
        await("S2", 3);
        // Guest gets nothing and each holder only its own kind of warning.
        await("guest|spinner] R|renewer] S", 0);
    }

    @Test
    void telemetryPostsWorldSumsEveryMinuteButNotWhileHibernating() throws Exception {
        start(record(600, null, false), "verbose: true\n", "world:5:3", "nether:2:1");
        server.command("join admin");
        server.command("join guest");
        Main.isHibernating = true;
        // 1201 ticks pass the first 1200-tick telemetry run while hibernating.
        ticks(1201);
        await("Not sending telemetry data", 1);
        Main.isHibernating = false;
        ticks(1200);
        await("Telemetry payload: \\{.*\n.*\n.*Telemetry Response:", 1);
        // Back-to-back ticks exceed 20 per second, so every average hits the 20.0 cap; chunks and
        // entities sum 5+2 and 3+1 over both worlds.
        assertEquals("[{\"tpsOne\":20.0,\"tpsFive\":20.0,\"tpsFifteen\":20.0,\"onlinePlayers\":2,\"loadedChunks\":7.0,\"entities\":4.0}]",
                api.telemetry.toString());
    }

    @Test
    void hibernatesWhileNobodyIsOnlineAndUnloadsEveryWorld() throws Exception {
        start(record(600, null, true), "", "world:5:3", "nether:2:1");
        ticks(1);
        // Hibernate set and nobody online: one tick hibernates and unloads 5+2 chunks.
        await("Server is now hibernating.*\n.*Unloaded 7 chunks", 1);
        server.command("join guest");
        ticks(1);
        await("Server stopped hibernating", 1);
    }
}
