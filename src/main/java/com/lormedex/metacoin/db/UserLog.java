/*
 * Holds one record of a balance change for a player: their name, UUID, a balance, the amount, the
 * transaction type, a timestamp and an optional note. Every value is set once in the constructor
 * and only read back through the getters.
 */
package com.lormedex.metacoin.db;

import com.lormedex.metacoin.enums.TransactionType;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.annotation.Nullable;

public class UserLog {
    private final String username;
    private final UUID uuid;
    private final double balance;
    private final double amount;
    private final TransactionType transactionType;
    private final LocalDateTime date;
    /**
     * The only field allowed to be null; getComment hands it back as is, so callers must check
     * before using it.
     */
    @Nullable
    private final String comment;

    public UserLog(String username,
                   UUID uuid,
                   double balance,
                   double amount,
                   TransactionType transactionType,
                   LocalDateTime date,
                   @Nullable String comment) {
        this.username = username;
        this.uuid = uuid;
        this.balance = balance;
        this.amount = amount;
        this.transactionType = transactionType;
        this.date = date;
        this.comment = comment;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public double getBalance() {
        return balance;
    }

    public double getAmount() {
        return amount;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public LocalDateTime getDate() {
        return date;
    }

    @Nullable
    public String getComment() {
        return comment;
    }
    
}
