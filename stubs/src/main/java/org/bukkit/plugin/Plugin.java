// Stand-in for the Bukkit API's Plugin.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Declares only six of Bukkit's Plugin methods.
 */
public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    InputStream getResource(String filename);
    Server getServer();
    boolean isEnabled();
    Logger getLogger();
}
