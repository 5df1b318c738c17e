// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * The plugin.yml of a plugin. Permission nodes hold dots, so they are read from the plain map.
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
    }

    /**
     * Missing keys give the text null; Bukkit rejects such a file.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        return ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).keySet();
    }

    /**
     * The default of a permission node: true, false or op; null for a node not listed.
     */
    public String getPermissionDefault(String node) {
        Object permissions = yaml.getOrDefault("permissions", Map.of());
        Object entry = ((Map<?, ?>) permissions).get(node);
        return entry instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : null;
    }
}
