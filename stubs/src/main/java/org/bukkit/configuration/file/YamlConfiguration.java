// Stand-in for Bukkit's YamlConfiguration (Bukkit/Paper API), reading YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /**
     * Replaces what this object held with the file's contents.
     */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            setValues(new Yaml().<Map<?, ?>>load(reader));
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException("Invalid YAML in " + file, e);
        }
    }

    /**
     * A file that is missing or not valid YAML gives an empty configuration, and the error is
     * logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
