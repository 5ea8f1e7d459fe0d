// Stand-in for the Bukkit API's PluginManager.
package org.bukkit.plugin;

public interface PluginManager {
    void disablePlugin(Plugin plugin);
}
