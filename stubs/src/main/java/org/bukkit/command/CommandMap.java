// Stand-in for Bukkit's CommandMap (Bukkit/Paper API).
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String cmdLine);

    List<String> tabComplete(CommandSender sender, String cmdLine);
}
