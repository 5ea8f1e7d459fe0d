/*
 * Plugin entry point that loads config.yml, tests the configured token against the remote API and,
 * on success, starts the optional background jobs: renewal and spindown warnings, telemetry and
 * hibernation. The static fields are shared state, because FMCSApi reads pluginConfig, logger,
 * plugin and isHibernating from here, so onEnable sets them before creating the client. Renewal
 * and spindown checks poll server details on async timers and broadcast a message when a deadline
 * is near. The hibernation task runs every tick on the server thread and unloads chunks while
 * nobody is online. Update checks run on enable and disable, but only disable downloads.
 */
package net.ixroren.assistant;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Logger;

import net.ixroren.assistant.libs.FileManager;
import net.ixroren.assistant.libs.TPS;
import net.ixroren.assistant.models.Response;
import net.ixroren.assistant.updater.Updater;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {
    public static Plugin plugin;
    public static Logger logger;
    public static FileManager fileManager;
    private static FMCSApi fmcsApi;
    public static YamlConfiguration pluginConfig;
    private static final int BSTATS_ID = 6958;
    public static Metrics metrics;
    /**
     * Replaced at startup by the server's hibernate setting from the API. isHibernating is changed
     * only by the per-tick task in onEnable and is read by FMCSApi.sendTelemetry to skip sends.
     */
    public static Boolean hibernationEnabled = true;
    public static Boolean isHibernating = false;

    @Override
    public void onEnable() {
        plugin = this;
        logger = getLogger();

        fileManager = new FileManager(this);

        logger.info("Checking for updates...");
        Updater updater = new Updater();
        if (updater.hasNewVersion()) {
            logger.info("A new version is available!");
        } else {
            logger.info("You are already running the latest version");
        }

        logger.info("Plugin loading...");
        fileManager.getConfig("config.yml").copyDefaults(true).save();
        pluginConfig = fileManager.getConfig("config.yml").get();
        // Only the exact placeholder token is rejected; any other value, including a missing one,
        // goes on to the credential test below.
        if (!Objects.equals(pluginConfig.getString("token"), "access-token-displayed-on-your-control-panel")) {
            logger.info("Plugin config looks right");
            fmcsApi = new FMCSApi(pluginConfig.getString("token"), pluginConfig.getInt("serverId"));
            logger.info("Testing credentials...");
            // Each feature below starts only after getServerDetails succeeds. On IOException none
            // of the timers or the hibernation task are scheduled, but metrics are still enabled
            // afterwards.
            try {
                Response response = fmcsApi.getServerDetails();
                logger.info("Authentication accepted!");
                logger.info("=============================");
                logger.info(" ++ Server Information ++");
                logger.info("Server ID: " + response.server.id);
                logger.info("Server Name: " + response.server.name);
                logger.info("Server Memory: " + response.server.plan.max_memory);
                logger.info("Server Latest Renew: " + response.server.expires_at);
                logger.info("Server Type: " + response.server.type.label);
                logger.info("Server Plan: " + response.server.plan.name);
                logger.info("Server CPU Quota: " + response.server.plan.cpu_quota);
                logger.info("Server CPU Share: " + response.server.plan.cpu_share);
                logger.info("Server Jar: " + response.server.variant.name + " (" + response.server.variant.version.name + ")");
                logger.info("Server Environment: " + response.server.variant.tag);
                logger.info("Server Hibernation: " + response.server.hibernate);
                logger.info("=============================");

                if (pluginConfig.getBoolean("renewalWarning")) {
                    initRenewalWarnings();
                } else {
                    logger.info("Renewal warnings are disabled in the config");
                }

                if (pluginConfig.getBoolean("telemetry")) {
                    initTelemetry();
                } else {
                    logger.info("Telemetry is disabled");
                }

                if (pluginConfig.getBoolean("spindownWarning")) {
                    initSpindownWarning();
                } else {
                    logger.info("Spindown warnings are disabled in the config");
                }

                // Hibernation follows the API's setting, not the config, and stays fixed until the
                // plugin is enabled again.
                hibernationEnabled = response.server.hibernate;

                if (hibernationEnabled) {
                    logger.info("This server is will hibernate if there are no online players");
                    // Runs every tick from tick 0. While no player is online, each run sleeps the
                    // server thread for one second before unloading chunks, which is why the log
                    // line warns about low TPS. The flag and message change only on the first
                    // empty run, and the first run with a player online clears the flag.
                    Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
                        // If the server hasn't enabled hibernation, nothing will happen
                        // So we only have to check for online players
                        // If nobody is online, we sleep and unload the chunks
                        if (Bukkit.getServer().getOnlinePlayers().size() == 0) {
                            try {
                                if (!isHibernating) {
                                    logger.info("Server is now hibernating - You can safely ignore the \"Can't keep up messages\" and low TPS, the server will return to normal once a player joins");
                                    isHibernating = true;
                                }
                                Thread.sleep(1000);
                                unloadChunks();
                            } catch (Exception ignored) {

                            }

                        } else {
                            // But if we have at least 1 player connected
                            if (isHibernating) {
                                logger.info("Server stopped hibernating");
                                isHibernating = false;
                            }
                        }
                    }, 0L, 1L);
                }
            } catch (IOException e) {
                logger.severe("Authentication failed");
            }
            logger.info("Enabling metrics");
            metrics = new Metrics(this, BSTATS_ID);

        } else {
            logger.severe("Plugin is not yet configured, please configure your plugin with the keys available on your control panel");
            getServer().getPluginManager().disablePlugin(this);
        }

    }

    /**
     * On shutdown the updater downloads a newer version if one exists, whereas onEnable only
     * reports it.
     */
    @Override
    public void onDisable() {
        Updater updater = new Updater();
        if (updater.hasNewVersion()) {
            logger.info("A new version is available, will download");
            updater.downloadUpdate();
        } else {
            logger.info("You are already running the latest version");
        }
    }

    /**
     * Polls server details on an async timer and warns the console, operators and players holding
     * ixroren.expire.notify once the renewal is at most renewalWarningMinutes away.
     */
    private void initRenewalWarnings() {
        logger.info("Renewal warnings are enabled in the config");
        // Values below 5 are raised to 5, so polling happens at most once every 5 minutes.
        int renewalCheckInterval = pluginConfig.getInt("renewalCheckIntervalMinutes");
        if (renewalCheckInterval < 5) {
            renewalCheckInterval = 5;
            logger.warning("renewalCheckIntervalMinutes needs to be at least 5 minutes, this config value will be considered as 5");
        }
        int renewalWarningMinutes = pluginConfig.getInt("renewalWarningMinutes");
        logger.info("Will check remaining time every " + renewalCheckInterval + " minutes and warn if less than " + renewalWarningMinutes + " minutes");
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                Response rs = fmcsApi.getServerDetails();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("y-M-d H:m:s");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date expireDate = simpleDateFormat.parse(rs.server.expires_at);
                Date currentTime = new Date();
                // Integer division truncates toward zero, so 5,430,000 ms gives 5430 s and then 90
                // minutes. A past expiry gives a negative count, which passes the <= test for any
                // non-negative threshold, so the warning repeats on every run.
                long msToExpire = (expireDate.getTime() - currentTime.getTime());
                int minutesToExpire = (int) (msToExpire / 1000) / 60;
                if (minutesToExpire <= pluginConfig.getInt("renewalWarningMinutes")) {
                    String message =
                            Objects.requireNonNull(pluginConfig.getString("renewalWarningText")).replace("&", "§").replace("{minutes}", String.valueOf(minutesToExpire));
                    for (Player p : getServer().getOnlinePlayers()) {

                        if (p.hasPermission("ixroren.expire.notify") || p.isOp()) {
                            p.sendMessage(message);
                        }
                    }
                    Bukkit.getConsoleSender().sendMessage(message);
                }
            } catch (IOException | ParseException e) {
                logger.severe("Failed to fetch server renew information: " + e.getMessage());
            }
        }, 20, 60 * renewalCheckInterval * 20L);
    }

    /**
     * Uses the same polling scheme as the renewal warning, but checks the node's destroy_at time
     * and the ixroren.spindown.notify permission. The comparison is a strict <, so a spindown
     * exactly spindownWarningMinutes away is not reported.
     */
    private void initSpindownWarning() {
        logger.info("Spindown warnings are enabled in the config");
        int checkInterval = pluginConfig.getInt("spindownCheckIntervalMinutes");
        if (checkInterval < 5) {
            checkInterval = 5;
            logger.warning("spindownCheckIntervalMinutes needs to be at least 5 minutes, this config value will be considered as 5");
        }
        int spindownWarningMinutes = pluginConfig.getInt("spindownWarningMinutes");
        logger.info("Will check for node change (node spindown) every " + checkInterval + " minutes and warn if a node change will happen in less than " + spindownWarningMinutes + " minutes");
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (pluginConfig.getBoolean("verbose")) {
                logger.info("Checking for spindown now");
            }
            try {
                Response response = fmcsApi.getServerDetails();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("y-M-d H:m:s");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String destroyAt = response.server.node.destroy_at;
                // A null destroy_at is skipped before parsing, and only verbose mode logs it.
                if (destroyAt != null) {
                    Date spindownDate = simpleDateFormat.parse(destroyAt);
                    Date currentTime = new Date();
                    long msToSpindown = (spindownDate.getTime() - currentTime.getTime());
                    int minutesToSpindown = (int) (msToSpindown / 1000) / 60;
                    if (pluginConfig.getBoolean("verbose")) {
                        logger.info("Spindown in " + minutesToSpindown + " minutes");
                    }
                    if (minutesToSpindown < pluginConfig.getInt("spindownWarningMinutes")) {
                        String message =
                                Objects.requireNonNull(pluginConfig.getString("spindownWarningText")).replace("&", "§").replace("{minutes}", String.valueOf(minutesToSpindown));
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (p.hasPermission("ixroren.spindown.notify") || p.isOp()) {
                                p.sendMessage(message);
                            }
                        }
                        Bukkit.getConsoleSender().sendMessage(message);
                    }
                } else {
                    if (pluginConfig.getBoolean("verbose")) {
                        logger.info("destroy_at was null");
                    }
                }
            } catch (IOException | ParseException e) {
                logger.severe("Failed to fetch server spindown information: " + e.getMessage());
            }

        }, 20, 60 * checkInterval * 20L);
    }

    /**
     * TPS is scheduled every tick from tick 0, so it has already run for 1200 ticks before the
     * first sendTelemetry call at 60 × 20 ticks (60 s). Sends then repeat every 60 s on the server
     * thread, which is where sendTelemetry reads world state.
     */
    private void initTelemetry() {
        logger.info("Telemetry is enabled, telemetry data will be sent every 60 seconds");
        getServer().getScheduler().runTaskTimer(this, new TPS(), 0L, 1L);
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                fmcsApi.sendTelemetry();
            }
        }, 60 * 20L, 60 * 20L);
    }

    /**
     * Unloads chunks with saving in every world and counts only the chunks whose unload returned
     * true.
     */
    private void unloadChunks() {
        int unloadedChunks = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                if (chunk.unload(true)) {
                    unloadedChunks++;
                }
            }
        }
        // Garbage collection and the memory report run only when at least one chunk was unloaded.
        // Free memory is compared before and after System.gc() and logged in whole megabytes: a
        // gain of 314,572,800 bytes gives 300 MB. A gain under 1 MB, or a drop in free memory, is
        // not logged.
        if (unloadedChunks > 0) {
            logger.info(String.format("Unloaded %d chunks", unloadedChunks));
            long memoryBefore = Runtime.getRuntime().freeMemory();
            System.gc();
            long memoryFreed = (Runtime.getRuntime().freeMemory() - memoryBefore) / 1024 / 1024;
            if (memoryFreed > 0) {
                logger.info(String.format("%d MB memory freed using Java garbage collector", memoryFreed));
            }
        }
    }
}
