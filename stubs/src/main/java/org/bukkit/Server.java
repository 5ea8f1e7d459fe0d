// Stand-in for the Bukkit API's Server.
package org.bukkit;

import java.io.File;
import java.util.*;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only five of Bukkit's Server methods.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    File getUpdateFolderFile();
}
