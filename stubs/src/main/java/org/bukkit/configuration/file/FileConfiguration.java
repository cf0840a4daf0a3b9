// Stand-in for Bukkit's FileConfiguration (Bukkit/Paper API): values read by dotted paths such as database.host.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {
    private Map<?, ?> values = Map.of();

    protected void setValues(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    private Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            // A YAML key read as a number or boolean is not found by its text here; Bukkit turns
            // keys into strings.
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }
}
