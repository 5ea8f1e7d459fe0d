// Stand-in for the Bukkit API's JavaPlugin: the stand-in server hands it its server, description and folder.
package org.bukkit.plugin.java;

import java.io.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        // Prints just the message, dropping level and exception, unlike Bukkit's plugin logger.
        logger = new Logger(description.getName(), null) {
            public void log(LogRecord record) {
                System.out.println("[" + getName() + "] " + record.getMessage());
            }
        };
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /**
     * Abstract here; Bukkit's JavaPlugin has empty bodies for both.
     */
    public abstract void onEnable();

    public abstract void onDisable();

    public boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public Logger getLogger() {
        return logger;
    }
}
