/*
 * Loads the plug-in's message texts from messages.yml into one YamlConfiguration that callers
 * keep.
 */
package com.lormedex.metacoin.managers;

import com.lormedex.metacoin.Gettoni;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * messages.yml in the data folder, written from the bundled copy when absent. The same
 * configuration object is loaded again on every call, so holders of it see the new text.
 */
public class MessageConfig {

    private final Gettoni plugin;
    private final YamlConfiguration messageConfig = new YamlConfiguration();

    public MessageConfig(Gettoni plugin) {
        this.plugin = plugin;
    }

    public void createMessageConfig() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // saveResource with false copies the bundled file only when none exists, so an edited file
        // is never overwritten.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        try {
            messageConfig.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Unable to load messages.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getMessageConfig() {
        return messageConfig;
    }
}
