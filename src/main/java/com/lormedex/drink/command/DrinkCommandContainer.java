/*
 * Bukkit command object for one root command. It holds the sub-commands and forwards execution and
 * tab completion to the service that built it.
 */
package com.lormedex.drink.command;

import com.lormedex.drink.DrinkCommandService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * A root command and its {@link DrinkCommand}s by lower-case name, registered on the server as a
 * Bukkit command.
 */
public class DrinkCommandContainer extends Command {
    private final DrinkCommandService service;
    /**
     * A TreeMap keeps names sorted, so help and name completion list them alphabetically, with the
     * "" command first.
     */
    private final Map<String, DrinkCommand> commands = new TreeMap<>();

    public DrinkCommandContainer(@Nonnull DrinkCommandService service, @Nonnull String name, @Nonnull List<String> aliases) {
        super(name);
        this.service = service;
        setAliases(aliases);
    }

    public Map<String, DrinkCommand> getCommands() {
        return commands;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        service.execute(this, sender, args);
        // Always true; every reply, help included, is sent by the service.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return service.tabComplete(this, sender, args);
    }
}
