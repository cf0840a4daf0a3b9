/*
 * Plain holder for one player's stored record.
 */
package com.lormedex.metacoin.db;

import java.util.UUID;

/**
 * A player's stored record: name, UUID and coin balance. Only the balance changes.
 */
public class UserInfo {
    private final String player;
    private final UUID uuid;
    /**
     * The only mutable field. RedisImpl does not call setBalance for received updates: it builds a
     * new instance.
     */
    private double balance;

    public UserInfo(String player, UUID uuid, double balance) {
        this.player = player;
        this.uuid = uuid;
        this.balance = balance;
    }

    public String getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
