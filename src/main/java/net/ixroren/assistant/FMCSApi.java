/*
 * Wraps the remote server API for one configured server: getServerDetails fetches and maps the
 * server record, and sendTelemetry samples tick rate, player, chunk and entity counts and posts
 * them. Both methods build URLs from API_BASE plus the server ID and pass the access token to
 * HttpLib. sendTelemetry reads Main's shared isHibernating flag and skips sending while it is set.
 * The HTTP post itself runs on a Bukkit async task.
 */
package net.ixroren.assistant;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import net.ixroren.assistant.libs.HttpLib;
import net.ixroren.assistant.libs.TPS;
import net.ixroren.assistant.models.Response;
import net.ixroren.assistant.models.Telemetry;

import org.bukkit.Bukkit;
import org.bukkit.World;

import static net.ixroren.assistant.Main.isHibernating;
import static net.ixroren.assistant.Main.logger;
import static net.ixroren.assistant.Main.plugin;
import static net.ixroren.assistant.Main.pluginConfig;

/**
 * Client for the IxroRen v4 API: reads server details and posts telemetry for one server ID
 * using one access token.
 */
public class FMCSApi {
    // -Dixroren.api=<url> points the plugin at another API, such as a local stand-in.
    public final static String API_BASE = System.getProperty("ixroren.api", "https://api.ixroren.net/v4/");
    private final String accessToken;
    private final Integer serverId;
    /**
     * Shared by both methods and configured once in the constructor to ignore JSON fields that the
     * model classes do not declare.
     */
    private final ObjectMapper objectMapper;

    public FMCSApi(String accessToken, Integer serverId) {
        this.objectMapper = new ObjectMapper();
        this.accessToken = accessToken;
        this.serverId = serverId;
        logger.info("This server is configured as server " + serverId);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Fetches server/<id> and maps the whole body onto Response. Network failures and malformed
     * JSON both surface as IOException, since Jackson's parse errors extend it. Main treats that
     * exception at startup as failed authentication.
     */
    public Response getServerDetails() throws IOException {
        String response = HttpLib.get(API_BASE + "server/" + serverId, accessToken);
        if (pluginConfig.getBoolean("verbose")) {
            logger.info(response);
        }
        return objectMapper.readValue(response, Response.class);
    }


    /**
     * Expected to be called on the server thread: the world and player reads happen here, and only
     * serialization and the post move to an async task. Counts are summed over every world as
     * doubles, so worlds with 120 and 30 loaded chunks give loadedChunks 150.0.
     */
    public void sendTelemetry() {
        if (isHibernating) {
            if (pluginConfig.getBoolean("verbose")) {
                logger.info("Not sending telemetry data as the server is hibernating");
            }
            return;
        }
        Telemetry telemetry = new Telemetry();
        telemetry.tpsOne = TPS.getAverageTPS(1);
        telemetry.tpsFive = TPS.getAverageTPS(5);
        telemetry.tpsFifteen = TPS.getAverageTPS(15);
        telemetry.onlinePlayers = plugin.getServer().getOnlinePlayers().size();
        telemetry.loadedChunks = 0.0;
        telemetry.entities = 0.0;
        for (World world : plugin.getServer().getWorlds()) {
            telemetry.loadedChunks += world.getLoadedChunks().length;
            telemetry.entities += world.getEntities().size();
        }
        // The Telemetry object is fully filled before scheduling and is not touched again on this
        // thread, so the async task works on a finished snapshot. A failed post only prints a
        // stack trace and is not retried.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String payload = objectMapper.writeValueAsString(telemetry);
                if (pluginConfig.getBoolean("verbose")) {
                    logger.info("Telemetry payload: " + payload);
                }
                String response = HttpLib.post(API_BASE + "server/" + serverId + "/telemetry", payload, accessToken);
                if (pluginConfig.getBoolean("verbose")) {
                    logger.info("Telemetry Response:" + response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

    }
}
