/*
 * Hands out one command service per plug-in. Drink.get creates it on first use and returns the
 * same instance afterwards, so all callers for a plug-in share its providers, modifiers and
 * commands.
 */
package com.lormedex.drink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point: one {@link CommandService} per plug-in.
 */
public final class Drink {
    private static final Map<JavaPlugin, CommandService> SERVICES = new ConcurrentHashMap<>();

    private Drink() {
    }

    public static CommandService get(@Nonnull final JavaPlugin plugin) {
        // ConcurrentHashMap.computeIfAbsent runs the constructor at most once per plug-in, even
        // when two threads ask at the same time.
        return SERVICES.computeIfAbsent(plugin, DrinkCommandService::new);
    }
}
