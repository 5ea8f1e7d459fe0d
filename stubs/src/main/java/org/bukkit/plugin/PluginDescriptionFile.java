// Stand-in for the Bukkit API's PluginDescriptionFile: a plugin.yml read by SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, String> values;

    public PluginDescriptionFile(InputStream stream) {
        // Missing keys give null; Bukkit rejects such a file.
        values = new Yaml().load(stream);
    }

    public String getName() {
        return values.get("name");
    }

    public String getVersion() {
        return values.get("version");
    }

    public String getMain() {
        return values.get("main");
    }
}
