// Stand-in for Bukkit's CommandSender (Bukkit/Paper API).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
