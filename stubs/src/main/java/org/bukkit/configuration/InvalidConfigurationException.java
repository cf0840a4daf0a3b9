// Stand-in for Bukkit's InvalidConfigurationException (Bukkit/Paper API).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
