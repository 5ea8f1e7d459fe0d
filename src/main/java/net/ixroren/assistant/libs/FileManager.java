package net.ixroren.assistant.libs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * YAML files in the plugin's data folder, with the jar's resource of the same name as defaults, which
 * save writes where the file lacks them once copyDefaults(true) is set.
 */
public class FileManager {
    private final Plugin plugin;

    public FileManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call builds a new Config that reads the file again, so two Configs for one name do not
     * share values.
     */
    public Config getConfig(String name) {
        return new Config(name);
    }

    public class Config {
        private final File file;
        private final YamlConfiguration config;

        private Config(String name) {
            file = new File(plugin.getDataFolder(), name);
            // A file not yet written loads as empty, so every value comes from the jar's defaults.
            config = YamlConfiguration.loadConfiguration(file);
            // The jar must hold a resource of this name: getResource gives null for any other, and
            // the reader cannot be built on null.
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(name), StandardCharsets.UTF_8)));
        }

        /**
         * Only with true does save write the default keys the file lacks. Returns this so calls
         * can be chained.
         */
        public Config copyDefaults(boolean copyDefaults) {
            config.options().copyDefaults(copyDefaults);
            return this;
        }

        /**
         * A failed write is only logged, so callers cannot tell that it failed.
         */
        public void save() {
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save " + file + ": " + e);
            }
        }

        public YamlConfiguration get() {
            return config;
        }
    }
}
