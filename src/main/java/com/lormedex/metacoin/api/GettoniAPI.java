package com.lormedex.metacoin.api;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.commands.provider.User;
import com.lormedex.metacoin.db.UserInfo;
import com.lormedex.metacoin.db.UserLog;
import com.lormedex.metacoin.enums.TransactionType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Balance operations on gettoni. Player overloads work synchronously from the cache only. String
 * and UUID overloads return futures and, where coded, try the cache before the data source. Every
 * change writes a log entry tagged with a caller class.
 */
public class GettoniAPI {
    private final Gettoni plugin;
    /**
     * Overwritten by every constructor call, so the most recently built instance is the one
     * returned.
     */
    private static GettoniAPI instance;

    public GettoniAPI(Gettoni plugin) {
        instance = this;
        this.plugin = plugin;
    }

    /**
     * Creates an instance from the loaded plugin only when none has been constructed yet.
     */
    public static GettoniAPI getInstance() {
        if (instance == null) {
            instance = new GettoniAPI(Gettoni.getPlugin(Gettoni.class));
        }
        return instance;
    }

    /**
     * Retrieves and updates user information based on the username.
     *
     * @param player The username of the player.
     * @param amount The amount to be added to the user's balance.
     * @return A CompletableFuture containing a Boolean indicating the success of the operation.
     */
    public CompletableFuture<Boolean> addGettoni(String player, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        // A cache hit is wrapped in an already completed future, so both paths share the same
        // checkAdd logic.
        if (plugin.getUserCache().getUserInfoByName(player) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfoByName(player));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfoByName(player);
        return checkAdd(amount, userInfoCompletableFuture);
    }

    /**
     * Retrieves and updates user information based on the UUID.
     *
     * @param uuid The UUID of the user.
     * @param amount The amount to be added to the user's balance.
     * @return A CompletableFuture containing a Boolean indicating the success of the operation.
     */
    public CompletableFuture<Boolean> addGettoni(UUID uuid, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfo(uuid) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfo(uuid));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfo(uuid);
        return checkAdd(amount, userInfoCompletableFuture);

    }

    /**
     * Get the API caller's class name for logging purposes.
     *
     * @return The class name of the 9th stack trace element.
     */
    private String getCallerClassName() {
        // Index 8 depends on the exact call depth. Frame 0 is getStackTrace and frame 1 is this
        // method, so adding or removing a wrapper shifts which class is reported. A stack
        // shallower than nine frames throws ArrayIndexOutOfBoundsException.
        return Thread.currentThread().getStackTrace()[8].getClassName();
    }

    /**
     * @param amount The amount of gettoni to add.
     * @param userInfoCompletableFuture A future providing UserInfo object.
     * @return A future that indicates whether the operation was successful.
     */
    private CompletableFuture<Boolean> checkAdd(double amount, CompletableFuture<UserInfo> userInfoCompletableFuture) {
        // A separate future is returned: true after the update and log, false when no user was
        // found.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Read here, before the callback, so the stack inspected is the API caller's even if the
        // lookup completes on another thread.
        String callerClassName = getCallerClassName();
        // Runs immediately for a cache hit, otherwise on the thread completing the lookup. If the
        // lookup completes exceptionally, the returned future completes with that exception.
        userInfoCompletableFuture.thenAccept(userInfo -> {
            if (userInfo != null) {
                // No lower bound here: a negative amount reduces the balance and may take it below
                // zero.
                userInfo.setBalance(userInfo.getBalance() + amount);
                plugin.getDataSource().updateUserInfo(userInfo);
                addLog(TransactionType.GIVE, userInfo, amount, callerClassName);
                future.complete(true);
            } else
                future.complete(false);
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    private void addLog(TransactionType type, UserInfo userInfo, double amount, String comment) {
        // Callers update before logging, so the stored balance is the new one. Adding 5 to 10 logs
        // balance 15 and amount 5.
        UserLog userLog = new UserLog(userInfo.getPlayer(), userInfo.getUuid(), userInfo.getBalance(), amount, type, null, "API: " + comment);

        plugin.getDataSource().createUserLog(userLog);
    }

    /**
     * Add a specified amount of gettoni to a player's account.
     *
     * @param player The player whose account is being modified.
     * @param amount The amount of gettoni to add.
     * @return true if the operation was successful, false otherwise.
     */
    public boolean addGettoni(Player player, double amount) {
        // Cache only: a player absent from the cache gets false and nothing is written.
        UserInfo userInfo = plugin.getUserCache().getUserInfo(player.getUniqueId());
        String callerClassName = getCallerClassName();
        if (userInfo != null) {
            userInfo.setBalance(userInfo.getBalance() + amount);
            plugin.getDataSource().updateUserInfo(userInfo);
            addLog(TransactionType.GIVE, userInfo, amount, callerClassName);
            return true;
        }
        return false;
    }

    /**
     * Remove a specified amount of gettoni from a player by username.
     *
     * @param player The username of the player.
     * @param amount The amount of gettoni to remove.
     * @return A future indicating whether the operation was successful.
     */
    public CompletableFuture<Boolean> removeGettoni(String player, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfoByName(player) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfoByName(player));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfoByName(player);
        return checkRemove(amount, userInfoCompletableFuture);
    }

    /**
     * Remove a specified amount of gettoni from a player by UUID.
     *
     * @param uuid The UUID of the player.
     * @param amount The amount of gettoni to remove.
     * @return A future indicating whether the operation was successful.
     */
    public CompletableFuture<Boolean> removeGettoni(UUID uuid, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfo(uuid) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfo(uuid));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfo(uuid);
        return checkRemove(amount, userInfoCompletableFuture);
    }

    /**
     * Remove a specified amount of gettoni from a player by player object.
     *
     * @param player The player to remove gettoni from.
     * @param amount The amount of gettoni to remove.
     * @return A boolean indicating whether the operation was successful.
     */
    public boolean removeGettoni(Player player, double amount) {
        UserInfo userInfo = plugin.getUserCache().getUserInfo(player.getUniqueId());
        String callerClassName = getCallerClassName();
        if (userInfo != null) {
            // Clamped at zero: removing 30 from 20 stores 0, while the log still records 30 as the
            // amount.
            userInfo.setBalance(Math.max(0, userInfo.getBalance() - amount));
            plugin.getDataSource().updateUserInfo(userInfo);
            addLog(TransactionType.TAKE, userInfo, amount, callerClassName);
            return true;
        }
        return false;
    }

    /**
     * @param amount The amount to check and potentially remove.
     * @param userInfoCompletableFuture A CompletableFuture that provides UserInfo.
     * @return A CompletableFuture that completes with a Boolean indicating whether the removal was successful.
     */
    private CompletableFuture<Boolean> checkRemove(double amount, CompletableFuture<UserInfo> userInfoCompletableFuture) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Read before the callback, as in checkAdd, so the stack inspected is the API caller's.
        String callerClassName = getCallerClassName();
        userInfoCompletableFuture.thenAccept(userInfo -> {
            if (userInfo != null) {
                userInfo.setBalance(Math.max(0, userInfo.getBalance() - amount));
                plugin.getDataSource().updateUserInfo(userInfo);
                addLog(TransactionType.TAKE, userInfo, amount, callerClassName);
                future.complete(true);
            } else
                future.complete(false);
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    /**
     * Sets the amount of gettoni for a specific player.
     *
     * @param player The player whose gettoni balance is to be set.
     * @param amount The amount of gettoni to set for the player.
     * @return True if the gettoni balance was successfully set, false otherwise.
     */
    public boolean setGettoni(Player player, double amount) {
        UserInfo userInfo = plugin.getUserCache().getUserInfo(player.getUniqueId());
        String callerClassName = getCallerClassName();
        if (userInfo != null) {
            // Stored as given with no clamp, so a negative amount is kept.
            userInfo.setBalance(amount);
            plugin.getDataSource().updateUserInfo(userInfo);
            // For SET, the logged amount equals the new balance.
            addLog(TransactionType.SET, userInfo, amount, callerClassName);
            return true;
        }
        return false;
    }

    /**
     * Sets the amount of gettoni for a given player by their name.
     *
     * @param player The name of the player.
     * @param amount The amount to set as gettoni.
     * @return A CompletableFuture which resolves to true if the gettoni were set successfully, false otherwise.
     */
    public CompletableFuture<Boolean> setGettoni(String player, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfoByName(player) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfoByName(player));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfoByName(player);
        return checkSet(amount, userInfoCompletableFuture);
    }

    /**
     * Set gettoni for a user by UUID.
     *
     * @param uuid The UUID of the user.
     * @param amount The amount to set.
     * @return A CompletableFuture that completes with a Boolean indicating success or failure.
     */
    public CompletableFuture<Boolean> setGettoni(UUID uuid, double amount) {
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfo(uuid) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfo(uuid));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfo(uuid);
        return checkSet(amount, userInfoCompletableFuture);
    }

    /**
     * @param amount The amount to set the balance to.
     * @param userInfoCompletableFuture A CompletableFuture that provides UserInfo object.
     * @return A CompletableFuture that completes with a boolean indicating the success or failure of the operation.
     */
    private CompletableFuture<Boolean> checkSet(double amount, CompletableFuture<UserInfo> userInfoCompletableFuture) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        String callerClassName = getCallerClassName();
        userInfoCompletableFuture.thenAccept(userInfo -> {
            if (userInfo != null) {
                userInfo.setBalance(amount);
                plugin.getDataSource().updateUserInfo(userInfo);
                addLog(TransactionType.SET, userInfo, amount, callerClassName);
                future.complete(true);
            } else
                future.complete(false);
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    /**
     * Get the gettoni amount of a player
     *
     * @param player The player
     * @return The gettoni amount
     */
    public double getGettoni(Player player) {
        UserInfo userInfo = plugin.getUserCache().getUserInfo(player.getUniqueId());
        if (userInfo != null)
            return userInfo.getBalance();
        // A player missing from the cache reads as 0, the same as a real zero balance.
        return 0;
    }

    /**
     * Get the gettoni amount of a player by username
     *
     * @param player The player's username
     * @return A CompletableFuture containing the player's gettoni balance, or 0 if not found
     */
    public CompletableFuture<Double> getGettoni(String player) {
        CompletableFuture<Double> future = new CompletableFuture<>();

        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfoByName(player) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfoByName(player));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfoByName(player);
        return checkGet(future, userInfoCompletableFuture);
    }

    /**
     * Get the gettoni amount of a player by UUID
     *
     * @param uuid The UUID of the player
     * @return CompletableFuture containing the gettoni amount
     */
    public CompletableFuture<Double> getGettoni(UUID uuid) {
        CompletableFuture<Double> future = new CompletableFuture<>();

        // Always queries the data source; unlike the name overload, the cache is not consulted.
        return checkGet(future, plugin.getDataSource().getUserInfo(uuid));
    }

    /**
     * Checks the user information and completes the provided future with the user's balance.
     *
     * @param future The CompletableFuture to be completed with the user's balance.
     * @param userInfoCompletableFuture A CompletableFuture that provides the user information.
     * @return The CompletableFuture that will be completed with the user's balance.
     */
    private CompletableFuture<Double> checkGet(CompletableFuture<Double> future, CompletableFuture<UserInfo> userInfoCompletableFuture) {
        // Same completion rule as checkAdd: an exceptional lookup completes the returned future
        // with that exception.
        userInfoCompletableFuture.thenAccept(userInfo -> {
            if (userInfo != null) {
                future.complete(userInfo.getBalance());
            } else {
                // An unknown user yields 0.0, indistinguishable from an empty balance.
                future.complete(0.0);
            }
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    /**
     * Get the UUID of a player by their name.
     *
     * @param name The name of the player.
     * @return A CompletableFuture that will complete with the player's UUID, or null if the player is not found.
     */
    public CompletableFuture<UUID> getName(String name) {
        // Completes with the UUID for the given name, or null when neither the cache nor the data
        // source knows it.
        CompletableFuture<UUID> future = new CompletableFuture<>();
        CompletableFuture<UserInfo> userInfoCompletableFuture;
        if (plugin.getUserCache().getUserInfoByName(name) != null)
            userInfoCompletableFuture = CompletableFuture.completedFuture(plugin.getUserCache().getUserInfoByName(name));
        else
            userInfoCompletableFuture = plugin.getDataSource().getUserInfoByName(name);
        userInfoCompletableFuture.thenAccept(userInfo -> {
            if (userInfo != null) {
                future.complete(userInfo.getUuid());
            } else {
                future.complete(null);
            }
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    /**
     * Get the name of a player by their UUID.
     *
     * @param uuid The UUID of the player.
     * @return A CompletableFuture that will complete with the player's name, or null if the player is not found.
     */
    public CompletableFuture<String> getName(UUID uuid) {
        CompletableFuture<String> future = new CompletableFuture<>();
        // Always queries the data source; the cache is not consulted here.
        plugin.getDataSource().getUserInfo(uuid).thenAccept(userInfo -> {
            if (userInfo != null) {
                future.complete(userInfo.getPlayer());
            } else {
                future.complete(null);
            }
        }).exceptionally(e -> { future.completeExceptionally(e); return null; });
        return future;
    }

    /**
     * Retrieves the names of all users.
     *
     * @return A list of all user names.
     */
    public List<String> getAllNames() {
        // Names come from the user provider's current list, not from the cache or the data source.
        return plugin.getUserProvider().getUsers().stream().map(User::name).collect(Collectors.toList());
    }
}
