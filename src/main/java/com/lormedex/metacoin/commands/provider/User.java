/*
 * Wraps a player name as a command argument; equality is by name.
 */
package com.lormedex.metacoin.commands.provider;

public record User(String name) {
}
