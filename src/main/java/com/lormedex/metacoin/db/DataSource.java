/*
 * Keeps a HikariCP pool of MySQL connections built from the config's database section and runs the
 * plugin's SQL through it. Lookups return CompletableFutures, most of them queued on one executor
 * thread in request order. Inserts and updates return nothing and are routed through write.
 * initialize creates both tables, so other queries depend on it having run, and close drains the
 * queue before closing the pool. Failures mostly end as null or empty results, or as printed stack
 * traces, rather than as exceptions for the caller.
 */
package com.lormedex.metacoin.db;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.enums.TransactionType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSource {

    private final ExecutorService executor;
    /**
     * Set by the executor's thread factory. It stays null until the first task starts the thread,
     * and volatile lets write, called from other threads, see the value.
     */
    private volatile Thread worker;
    /**
     * Every method borrows a connection from here and closes it with try-with-resources, which
     * returns it to the pool.
     */
    private final HikariDataSource ds;
    private final Gettoni plugin;

    public DataSource(@NotNull final Gettoni plugin) {
        this.plugin = plugin;
        // This one thread serves most queries, in the order they are asked for. getTopPlayers and
        // initialize run on the common pool instead.
        executor = Executors.newSingleThreadExecutor(task -> worker = Executors.defaultThreadFactory().newThread(task));

        String host = plugin.getConfig().getString("database.host");
        String port = plugin.getConfig().getString("database.port");
        String database = plugin.getConfig().getString("database.name");
        String username = plugin.getConfig().getString("database.user");
        String password = plugin.getConfig().getString("database.password");
        String additional = plugin.getConfig().getString("database.additional-parameters");

        System.out.println("host: " + host);
        System.out.println("port: " + port);
        System.out.println("database: " + database);
        System.out.println("username: " + username);
        System.out.println("password: ********");
        System.out.println("additional: " + additional);



        HikariConfig config = new HikariConfig();
        // Joins host, port and database name in the MySQL JDBC form, with the additional
        // parameters appended after ? as given.
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?" + additional);
        config.setUsername(username);
        config.setPassword(password);

        // These driver properties turn on client-side caching of prepared statements: up to 250
        // statements of up to 2048 characters each, per connection.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        ds = new HikariDataSource(config);

    }

    /**
     * Waits for the queued queries and writes to finish, then closes the pool.
     */
    public void close() {
        executor.shutdown();
        try {
            // shutdown stops new tasks from being accepted. Long.MAX_VALUE nanoseconds is roughly
            // 292 years, so this waits until every queued task has run.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            ds.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initialize() {

        // This returns once the tables exist, and an exception here reaches the caller.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = ds.getConnection()) {

                Statement statement = connection.createStatement();
                // uuid is the primary key, so createUserInfo for a uuid already stored fails and
                // only prints the error.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS user_info (uuid VARCHAR(50) PRIMARY KEY, player VARCHAR(50), balance DOUBLE)");
                plugin.getLogger().info("table('user_info') created");

                Statement statement2 = connection.createStatement();
                // date fills itself with the insert time, which is why createUserLog leaves it
                // out. comment holds at most 50 characters.
                statement2.executeUpdate("CREATE TABLE IF NOT EXISTS user_logs (id INT PRIMARY KEY AUTO_INCREMENT, uuid VARCHAR(50), player VARCHAR(50), balance DOUBLE, amount DOUBLE, operation VARCHAR(50), date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, comment VARCHAR(50))");
                plugin.getLogger().info("table('user_logs') created");

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

        }).join();

    }

    /**
     * Completes with the stored name and balance for the uuid, or with null when there is no row
     * or a SQLException is caught.
     */
    public CompletableFuture<UserInfo> getUserInfo(@NotNull final UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT player, balance FROM user_info WHERE uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            String player = resultSet.getString("player");
                            double balance = resultSet.getDouble("balance");
                            return new UserInfo(player, uuid, balance);
                        }
                    } catch (SQLException e) {
                        return null;
                    }
                }
            } catch (SQLException e) {
                return null;
            }
            return null;
        }, executor);
    }

    /**
     * Matches the player column as the database compares it and takes the first row returned. The
     * UserInfo carries the name as passed in, not the column's text. It completes with null when
     * there is no row or a SQLException occurs.
     */
    public CompletableFuture<UserInfo> getUserInfoByName(@NotNull final String name) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT uuid, balance FROM user_info WHERE player = ?")) {
                    statement.setString(1, name);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                            double balance = resultSet.getDouble("balance");
                            return new UserInfo(name, uuid, balance);
                        }
                    }
                }
            } catch (SQLException e) {
                return null;
            }
            return null;
        }, executor);
    }

    /**
     * COUNT(*) always yields one row, so the result of next is not checked. A SQLException makes
     * the future complete exceptionally rather than with false.
     */
    public CompletableFuture<Boolean> userExists(@NotNull final String uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM user_info WHERE uuid = ?")) {
                    statement.setString(1, uuid);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        resultSet.next();
                        return resultSet.getInt(1) > 0;
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * This insert returns nothing, and errors are only printed, so the caller cannot tell when or
     * whether it succeeded.
     */
    public void createUserInfo(@NotNull final UUID uuid, @NotNull final String player, final double balance) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO user_info (uuid, player, balance) VALUES (?, ?, ?)")) {
                    statement.setString(1, uuid.toString());
                    statement.setString(2, player);
                    statement.setDouble(3, balance);
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, this::write);
    }

    /**
     * Rewrites both the name and the balance for the row with this uuid; a uuid with no row
     * updates nothing, without an error. The getters are read when the task runs, not when this is
     * called, so any change made to userInfo in between is what gets written.
     */
    public void updateUserInfo(@NotNull final UserInfo userInfo) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("UPDATE user_info SET player = ?, balance = ? WHERE uuid = ?")) {
                    statement.setString(1, userInfo.getPlayer());
                    statement.setDouble(2, userInfo.getBalance());
                    statement.setString(3, userInfo.getUuid().toString());
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, this::write);
    }

    /**
     * As in updateUserInfo, userLog's getters are read when the insert runs, not when this is
     * called.
     */
    public void createUserLog(@NotNull final UserLog userLog) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO user_logs (uuid, player, balance, amount, operation, comment) VALUES (?, ?, ?, ?, ?, ?)")) {
                    statement.setString(1, userLog.getUuid().toString());
                    statement.setString(2, userLog.getUsername());
                    statement.setDouble(3, userLog.getBalance());
                    statement.setDouble(4, userLog.getAmount());
                    statement.setString(5, userLog.getTransactionType().name());
                    // comment is VARCHAR(50), so a longer text keeps its first 50 characters.
                    String comment = userLog.getComment();
                    statement.setString(6, comment == null || comment.length() <= 50 ? comment : comment.substring(0, 50));
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, this::write);
    }

    /**
     * Runs a write on the executor. A write asked for by a lookup's callback, which runs on the
     * executor's thread, runs there at once, so a lookup queued behind it reads what it wrote.
     */
    private void write(Runnable task) {
        if (Thread.currentThread() == worker) {
            task.run();
        } else {
            executor.execute(task);
        }
    }

    /**
     * Rebuilds a log from its row, with the date column as a LocalDateTime. The stored comment is
     * not read back, so the log's comment is null. No row, or a SQLException, gives null.
     */
    public CompletableFuture<UserLog> getUserLogById(final int id) throws SQLException {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM user_logs WHERE id = ?")) {
                    statement.setInt(1, id);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            return new UserLog(
                                    resultSet.getString("player"),
                                    UUID.fromString(resultSet.getString("uuid")),
                                    resultSet.getDouble("balance"),
                                    resultSet.getDouble("amount"),
                                    TransactionType.fromString(resultSet.getString("operation")),
                                    resultSet.getTimestamp("date").toLocalDateTime(),
                                    null
                            );
                        }
                    }
                }
                return null;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }, executor);
    }

    /**
     * Returns every log row for the uuid as a list, empty when there are none. The future is
     * returned in every case; it is the future's value that is null after a SQLException.
     */
    @Nullable
    public CompletableFuture<List<UserLog>> getUserLogsByUuid(@NotNull final String uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM user_logs WHERE uuid = ?")) {
                    statement.setString(1, uuid);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        List<UserLog> userLogs = new ArrayList<>();
                        while (resultSet.next()) {
                            userLogs.add(new UserLog(
                                    resultSet.getString("player"),
                                    UUID.fromString(resultSet.getString("uuid")),
                                    resultSet.getDouble("balance"),
                                    resultSet.getDouble("amount"),
                                    TransactionType.fromString(resultSet.getString("operation")),
                                    resultSet.getTimestamp("date").toLocalDateTime(),
                                    null
                            ));
                        }
                        return userLogs;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }, executor);
    }

    /**
     * Builds its future by hand on the executor. It completes with every user, or completes
     * exceptionally on SQLException, so callers see the error instead of a null.
     */
    public CompletableFuture<List<UserInfo>> getAllUsersAsync() {
        CompletableFuture<List<UserInfo>> future = new CompletableFuture<>();

        executor.execute(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM user_info");
                     ResultSet resultSet = statement.executeQuery()) {
                    List<UserInfo> userInfos = new ArrayList<>();
                    while (resultSet.next()) {
                        userInfos.add(new UserInfo(
                                resultSet.getString("player"),
                                UUID.fromString(resultSet.getString("uuid")),
                                resultSet.getDouble("balance")
                        ));
                    }
                    future.complete(userInfos);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * Because this skips the executor, it does not wait behind queued writes and may miss ones
     * still pending. Keys are ranks from 1: count 3 over balances 50, 200 and 90 gives 1 for 200,
     * 2 for 90 and 3 for 50. Fewer rows give fewer keys, and an error gives an empty map.
     */
    public CompletableFuture<Map<Integer, UserInfo>> getTopPlayers(final int count) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM user_info ORDER BY balance DESC LIMIT ?")) {
                    statement.setInt(1, count);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        Map<Integer, UserInfo> topPlayers = new HashMap<>();
                        int i = 1;
                        while (resultSet.next()) {
                            topPlayers.put(i, new UserInfo(
                                    resultSet.getString("player"),
                                    UUID.fromString(resultSet.getString("uuid")),
                                    resultSet.getDouble("balance")
                            ));
                            i++;
                        }
                        return topPlayers;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return Map.of();
            }
        });
    }

    /**
     * Queued on the executor behind any pending writes, so it sees them. The names come in the
     * order the query returns them. An error is logged and gives an empty list. UserProvider's
     * timer builds its name list from this.
     */
    public CompletableFuture<List<String>> getAllUserNames() {
        return CompletableFuture.supplyAsync(() -> {
            // Get from database all player names and return them as a list of strings
            try (Connection connection = ds.getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT player FROM user_info");
                     ResultSet resultSet = statement.executeQuery()) {
                    List<String> userNames = new ArrayList<>();
                    while (resultSet.next()) {
                        userNames.add(resultSet.getString("player"));
                    }
                    return userNames;
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to get all user names", e);
                return new CopyOnWriteArrayList<>();
            }
        }, executor);
    }

}
