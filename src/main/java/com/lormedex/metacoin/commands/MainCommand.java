/*
 * Handles the coin commands: help, reload, showing a balance, and admin changes that give, take,
 * set, reset or randomly give coins. Each balance command resolves its target through getUserInfo,
 * which tries the user cache and falls back to a by-name query on DataSource, then does its work
 * in that future's callback. A change always follows one order: build a UserLog holding the
 * balance before the change, queue the log insert, change the balance, queue the row update, put
 * the UserInfo back in the cache, reply to the sender, then notify the player. A null lookup ends
 * the callback with the invalid-player reply and no writes.
 */
package com.lormedex.metacoin.commands;

import com.lormedex.drink.annotation.Command;
import com.lormedex.drink.annotation.OptArg;
import com.lormedex.drink.annotation.Require;
import com.lormedex.drink.annotation.Sender;
import com.lormedex.drink.annotation.Text;
import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.commands.provider.User;
import com.lormedex.metacoin.db.UserInfo;
import com.lormedex.metacoin.db.UserLog;
import com.lormedex.metacoin.enums.TransactionType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainCommand {

    /**
     * Source of the message manager, user cache, data source and notifier used by every command.
     */
    private final Gettoni plugin;

    public MainCommand(@NotNull Gettoni plugin) {
        this.plugin = plugin;
    }

    @Command(name = "help", desc = "Returns a guide for the command")
    public void help(@Sender CommandSender sender) {
        // Operators get the help-admin text; any other sender gets the plain help text.
        if (sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().get("help-admin", "", ""));
        } else {
            sender.sendMessage(plugin.getMessageManager().get("help", "", ""));
        }
    }

    @Command(name = "reload", desc = "Reloads the plugin")
    @Require("metacoin.admin")
    public void reload(@Sender CommandSender sender) {
        // Only the config and messages are reloaded. DataSource read its connection settings once,
        // in its constructor, so a changed database section does not affect the open pool.
        this.plugin.reloadConfig();
        this.plugin.getMessageManager().reload();
        sender.sendMessage(this.plugin.getMessageManager().get("reload", "", ""));
    }

    /**
     * The unnamed subcommand shows a balance. A console must name a target. A player sees their
     * own balance without one, or the target's balance with one. Any other kind of sender gets no
     * reply. A typed target goes through UserProvider.provide, which refuses senders lacking
     * gettoni.admin and gives null for a name not in its list.
     */
    @Command(name = "", desc = "An example command.", usage = "<player>")
    public void balance(@Sender CommandSender sender, @OptArg User target) {
        if (sender instanceof ConsoleCommandSender) {
            if(target == null){
                sender.sendMessage(this.plugin.getMessageManager().get("invalid-arguments", "", ""));
                return;
            }
            getUserInfo(target.name()).thenAccept(userInfo -> {
                if (userInfo == null) {
                    couldNotFindUser(sender, target.name());
                    return;
                }

                sender.sendMessage(this.plugin.getMessageManager().get("balance-target", userInfo.getPlayer(), String.valueOf(userInfo.getBalance())));
            });
        } else if (sender instanceof Player player) {

            if (target == null) {
                getUserInfo(player.getName()).thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, player.getName());
                        return;
                    }

                    // The player's own lookup uses their in-game name directly rather than
                    // UserProvider's list, so it works even before that list is first filled.
                    sender.sendMessage(this.plugin.getMessageManager().get("balance", player.getName(), String.valueOf(userInfo.getBalance())));
                });
            } else {
                getUserInfo(target.name()).thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }

                    sender.sendMessage(this.plugin.getMessageManager().get("balance-target", userInfo.getPlayer(), String.valueOf(userInfo.getBalance())));
                });
            }
        }
    }

    /**
     * Adds an amount that may be fractional. A balance of 100 given 25.5 logs balance 100 and
     * amount 25.5, then ends at 125.5.
     */
    @Command(name = "give", desc = "An example command.", usage = "<player> <amount>")
    @Require("metacoin.admin")
    public void give(@Sender CommandSender sender, User target, double amount) {

        getUserInfo(target.name())
                .thenAccept(userInfo -> {

                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }

                    // The log is built before setBalance, so its balance field holds the value
                    // from before the change.
                    UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), amount, TransactionType.GIVE, null, "given by " + sender.getName());
                    this.plugin.getDataSource().createUserLog(userLog);
                    userInfo.setBalance(userInfo.getBalance() + amount);
                    this.plugin.getDataSource().updateUserInfo(userInfo);

                    // getUserInfo reads the cache before the database, so the cache is also given
                    // the updated object.
                    this.plugin.getUserCache().replaceUserInfo(userInfo);
                    sender.sendMessage(this.plugin.getMessageManager().get("give", userInfo.getPlayer(), String.valueOf(amount)));
                    sendNotificationToUser(userInfo, TransactionType.GIVE, amount);

                });

    }

    /**
     * Removes a whole amount only when the balance covers it. With a balance of 30 and an amount
     * of 50, the sender gets not-enough-target and the player gets a NOT_ENOUGH_MONEY notice, with
     * no log, no command and no change. With a balance of 80, the optional console command is
     * scheduled and the balance ends at 30. Any text after the amount is that command.
     */
    @Command(name = "take", desc = "Takes await the money from the player", usage = "<player> <amount>")
    @Require("metacoin.admin")
    public void take(@Sender CommandSender sender, User target, int amount, @OptArg @Text @Nullable String command) {

        getUserInfo(target.name())
                .thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }

                    // With no command, string concatenation writes the comment as command: null.
                    // createUserLog cuts longer comments to 50 characters.
                    UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), amount, TransactionType.TAKE, null, "command: " + command);

                    if (userInfo.getBalance() < amount) {
                        sender.sendMessage(this.plugin.getMessageManager().get("not-enough-target", target.name(), String.valueOf(amount)));
                        sendNotificationToUser(userInfo, TransactionType.NOT_ENOUGH_MONEY, amount);
                        return;
                    }

                    // The command goes through the scheduler because this callback may run on
                    // DataSource's thread, and Bukkit expects commands on the main thread.
                    // %player% becomes the target's name, so say %player% paid runs as say Steve
                    // paid.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (command != null) {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", target.name()));
                            }
                        }
                    }.runTask(plugin);


                    // The log insert and then the balance update run on the DataSource's one
                    // thread; neither call waits unless this callback already runs there.
                    this.plugin.getDataSource().createUserLog(userLog);
                    userInfo.setBalance(userInfo.getBalance() - amount);
                    this.plugin.getDataSource().updateUserInfo(userInfo);

                    this.plugin.getUserCache().replaceUserInfo(userInfo);
                    sender.sendMessage(this.plugin.getMessageManager().get("take", target.name(), String.valueOf(amount)));
                    sendNotificationToUser(userInfo, TransactionType.TAKE, amount);
                });
    }

    /**
     * Replaces the balance outright. The log's amount is the new value, not a difference, so a
     * balance of 40 set to 100 logs balance 40 and amount 100.
     */
    @Command(name = "set", desc = "An example command.", usage = "<player> <amount>")
    @Require("metacoin.admin")
    public void set(@Sender CommandSender sender, User target, int amount) {
        getUserInfo(target.name())
                .thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }
                    UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), amount, TransactionType.SET, null, "set by " + sender.getName());
                    this.plugin.getDataSource().createUserLog(userLog);
                    userInfo.setBalance(amount);
                    this.plugin.getDataSource().updateUserInfo(userInfo);
                    this.plugin.getUserCache().replaceUserInfo(userInfo);
                    sender.sendMessage(this.plugin.getMessageManager().get("set", target.name(), String.valueOf(amount)));
                    sendNotificationToUser(userInfo, TransactionType.SET, amount);
                });
    }

    /**
     * Works like set with a fixed 0. The log keeps the old balance with an amount of 0, and the
     * reply passes an empty second value.
     */
    @Command(name = "reset", desc = "An example command.", usage = "<player>")
    @Require("metacoin.admin")
    public void reset(@Sender CommandSender sender, User target) {
        getUserInfo(target.name())
                .thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }
                    UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), 0, TransactionType.RESET, null, "reset by " + sender.getName());
                    this.plugin.getDataSource().createUserLog(userLog);
                    userInfo.setBalance(0);
                    this.plugin.getDataSource().updateUserInfo(userInfo);
                    this.plugin.getUserCache().replaceUserInfo(userInfo);
                    sender.sendMessage(this.plugin.getMessageManager().get("reset", target.name(), ""));
                    sendNotificationToUser(userInfo, TransactionType.RESET, 0);
                });
    }

    @Command(name = "randomgive", desc = "An example command.", usage = "<player> <min> <max>")
    @Require("metacoin.admin")
    public void randomised(@Sender CommandSender sender, User target, int min, int max) {
        // The +1 makes max inclusive: min 5 and max 10 yield 5 to 10. If min is greater than max,
        // this throws here, on the command's thread, and the server tells the sender that the
        // command failed; there is no log and no balance change.
        int amount = ThreadLocalRandom.current().nextInt(min, max + 1);

        // The amount is drawn once, before the lookup, so the log, the new balance, the reply and
        // the notification all carry the same number. The reply reuses the give message.
        getUserInfo(target.name())
                .thenAccept(userInfo -> {
                    if (userInfo == null) {
                        couldNotFindUser(sender, target.name());
                        return;
                    }

                    UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), amount, TransactionType.RANDOM_GIVE, null, "given by " + sender.getName());
                    this.plugin.getDataSource().createUserLog(userLog);
                    userInfo.setBalance(userInfo.getBalance() + amount);
                    this.plugin.getDataSource().updateUserInfo(userInfo);

                    this.plugin.getUserCache().replaceUserInfo(userInfo);
                    sender.sendMessage(this.plugin.getMessageManager().get("give", target.name(), String.valueOf(amount)));
                    sendNotificationToUser(userInfo, TransactionType.RANDOM_GIVE, amount);
                });
    }

    /**
     * DataSource also yields null when its query fails, so a database error gets the same
     * invalid-player reply as an unknown name.
     */
    private void couldNotFindUser(CommandSender sender, String target) {
        sender.sendMessage(this.plugin.getMessageManager().get("invalid-player", target, ""));
    }

    /**
     * Notifies the player on this server by name, then hands the whole UserInfo to toOtherServers.
     */
    private void sendNotificationToUser(UserInfo target, TransactionType type, double amount) {
        this.plugin.getNotify().send(target.getPlayer(), type, amount);
        this.plugin.getNotify().toOtherServers(target, type, amount);
    }

    /**
     * A cache hit returns an already completed future, so the caller's thenAccept runs at once on
     * the command's thread. On a miss, the future comes from DataSource.getUserInfoByName. If that
     * query is still running when thenAccept is attached, the callback runs on DataSource's
     * thread, where its writes then run inline. The result is null when neither the cache nor the
     * database has the name. A database hit is not added to the cache here.
     */
    private CompletableFuture<UserInfo> getUserInfo(String name) {
        CompletableFuture<UserInfo> userInfo;
        if (this.plugin.getUserCache().getUserInfoByName(name) == null) {
            userInfo = this.plugin.getDataSource().getUserInfoByName(name);
        } else {
            userInfo = CompletableFuture.completedFuture(this.plugin.getUserCache().getUserInfoByName(name));
        }
        return userInfo;
    }

}
