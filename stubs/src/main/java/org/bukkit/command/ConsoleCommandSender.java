// Stand-in for Bukkit's ConsoleCommandSender (Bukkit/Paper API).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
