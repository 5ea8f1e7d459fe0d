/*
 * Both calls block on the API and log failures through Main's logger instead of throwing;
 * hasNewVersion decides whether downloadUpdate is worth calling, and the download lands under the
 * running jar's own file name.
 */
package net.ixroren.assistant.updater;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.ixroren.assistant.FMCSApi;
import net.ixroren.assistant.Main;
import net.ixroren.assistant.libs.HttpLib;

import org.bukkit.Bukkit;

import static net.ixroren.assistant.Main.logger;

/**
 * The API's latest plugin version, downloaded into the update folder under the running jar's name,
 * where the server swaps it in at its next start.
 */
public class Updater {
    public boolean hasNewVersion() {
        try {
            // Any mismatch counts as new, an older API version too; a 404 or a network failure
            // lands in the catch and reports no update.
            return !HttpLib.get(FMCSApi.API_BASE + "plugin/version", null).trim().equals(Main.plugin.getDescription().getVersion());
        } catch (Exception e) {
            logger.warning("Failed to check for updates: " + e);
            return false;
        }
    }

    public void downloadUpdate() {
        try (InputStream in = URI.create(FMCSApi.API_BASE + "plugin/download").toURL().openStream()) {
            // Where Main's classes were loaded from: a jar normally, or a classes directory when
            // run from a build, whose name the target then takes.
            File jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File target = new File(Bukkit.getUpdateFolderFile(), jar.getName());
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("Update downloaded to " + target);
        } catch (Exception e) {
            logger.severe("Failed to download the update: " + e);
        }
    }
}
