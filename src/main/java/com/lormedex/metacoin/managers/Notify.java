/*
 * Delivers notices about a transaction. send looks for the online player on this server whose name
 * matches and messages them with text chosen by the transaction type. toOtherServers packs the
 * type, the player's name and UUID, the amount and their balance into a JSON object and publishes
 * it through plugin.getRedis().
 */
package com.lormedex.metacoin.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.db.UserInfo;
import com.lormedex.metacoin.enums.TransactionType;

import org.bukkit.Bukkit;

public class Notify {

    private final Gettoni plugin;
    private final Gson gson;

    public Notify(Gettoni plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
    }

    public void send(String target, TransactionType type, double amount) {
        Bukkit.getOnlinePlayers().forEach(p -> {
            // Every online player is scanned and the name match ignores case; if nobody matches,
            // nothing is sent.
            if (!p.getName().equalsIgnoreCase(target)) return;
            // UNKNOWN has no case here, so it sends nothing; the amount is shown through
            // String.valueOf, so 5 appears as "5.0".
            switch (type) {
                case SET ->
                        p.sendMessage(plugin.getMessageManager().get("set-received", target, String.valueOf(amount)));
                case RANDOM_GIVE, GIVE ->
                        p.sendMessage(plugin.getMessageManager().get("received", target, String.valueOf(amount)));
                case TAKE ->
                        p.sendMessage(plugin.getMessageManager().get("spent", target, String.valueOf(amount)));
                case RESET ->
                        p.sendMessage(plugin.getMessageManager().get("reset-received", target, String.valueOf(amount)));
                case NOT_ENOUGH_MONEY ->
                        p.sendMessage(plugin.getMessageManager().get("not-enough", target, String.valueOf(amount)));
            }
        });
    }

    public void toOtherServers(UserInfo target, TransactionType type, double amount) {
        JsonObject json = new JsonObject();
        // The type is written as its enum name, for example "RANDOM_GIVE".
        // TransactionType.fromString maps every name back except NOT_ENOUGH_MONEY, which comes
        // back as UNKNOWN.
        json.add("type", gson.toJsonTree(type.name()));
        json.add("player", gson.toJsonTree(target.getPlayer()));
        json.add("amount", gson.toJsonTree(amount));
        json.add("uuid", gson.toJsonTree(target.getUuid()));
        json.add("balance", gson.toJsonTree(target.getBalance()));
        plugin.getRedis().publish(json);
    }
}
