/*
 * Turns a typed player name into a User by matching it, ignoring case, against a list of stored
 * names that a timer refreshes from DataSource. It also offers those names as tab completions.
 * Both paths require gettoni.admin. Until the first refresh finishes, the list is empty, so every
 * name resolves to null and nothing is suggested.
 */
package com.lormedex.metacoin.commands.provider;

import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.parametric.DrinkProvider;
import com.lormedex.metacoin.Gettoni;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserProvider extends DrinkProvider<User> {

    private final Gettoni plugin;
    /**
     * CopyOnWriteArrayList lets command threads read the list while the timer's callback changes
     * it.
     */
    private final List<User> users;

    public UserProvider(Gettoni plugin) {
        this.plugin = plugin;
        this.users = new CopyOnWriteArrayList<>();
        startTask();
    }

    @Override
    public boolean doesConsumeArgument() {
        return true;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    @Nullable
    public User provide(@NotNull CommandArg arg, @NotNull List<? extends Annotation> annotations) throws CommandExitMessage {
        // The permission is checked before matching, so a sender without it is stopped even for a
        // name that does not exist.
        if (!arg.getSender().hasPermission("gettoni.admin")) throw new CommandExitMessage("\u00a7cNon hai il permesso di eseguire questo comando.");
        // A name not in the list gives null rather than an error. Steve, steve and STEVE all match
        // a stored Steve.
        return users.stream().filter(u -> u.name().equalsIgnoreCase(arg.get())).findFirst().orElse(null);
    }

    @Override
    public String argumentDescription() {
        return "user";
    }

    @Override
    public List<String> getSuggestions(CommandSender sender, @NotNull String prefix) {
        if (!sender.hasPermission("gettoni.admin")) return List.of();
        List<String> suggestions = new CopyOnWriteArrayList<>();
        users.forEach(u -> suggestions.add(u.name()));
        String arg = prefix.toLowerCase();
        return suggestions.stream().filter(s -> s.toLowerCase().startsWith(arg)).toList();
    }

    /**
     * The first run is after 20 ticks, then every 200 ticks (10 s at 20 ticks per second). Names no
     * longer stored are dropped and new ones added, so a name still stored is never missing.
     */
    private void startTask() {
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            plugin.getDataSource().getAllUserNames().thenAccept(names -> {
                List<User> loaded = names.stream().map(User::new).toList();
                // Records compare by name, so with [a, b] stored and [b, c] loaded, retainAll
                // leaves [b] and the add makes it [b, c].
                users.retainAll(loaded);
                users.addAll(loaded.stream().filter(user -> !users.contains(user)).toList());
            });
        }, 20L, 200L);
    }

    public List<User> getUsers() {
        return users;
    }
}
