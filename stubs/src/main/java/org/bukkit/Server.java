// Stand-in for the Bukkit/Paper Server interface: the members that the plug-in, drink and the stand-in server call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    /**
     * Paper's accessor for the command map.
     */
    CommandMap getCommandMap();
}
