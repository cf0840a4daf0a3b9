/*
 * Keeps one server for the whole test run in static state: start prepares the database, starts the
 * server with its console printing into OUTPUT, and waits until the plug-in is ready and Steve has
 * joined; later calls only return the plug-in. Tests then type console lines with run, mark a
 * point in OUTPUT and look for text after it with await or since, read and change tables with
 * query, and poll any condition with waitFor.
 */
package com.lormedex.metacoin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * One stand-in server for the test run, with Gettoni enabled against the MariaDB and Redis that
 * .ci/services starts, and every line it prints. Notch (1000) and Steve (0) are stored before the
 * start, and Steve is online.
 */
public final class TestServer {
    /**
     * Every console line in print order, appended from the server's threads while tests read it,
     * hence copy-on-write; it is never cleared, so a position taken by mark stays valid for since.
     */
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
    private static StandInServer server;

    private TestServer() {
    }

    /**
     * synchronized together with the null check, so callers from both test classes get one server.
     */
    public static synchronized Gettoni start() throws Exception {
        if (server == null) {
            try (Connection connection = db(); Statement statement = connection.createStatement()) {
                // user_logs is dropped so the plug-in must create it again; user_info is made here
                // with three columns so the two rows can be stored before the plug-in exists, and
                // it is emptied of rows left by earlier runs.
                statement.executeUpdate("DROP TABLE IF EXISTS user_logs");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS user_info (uuid VARCHAR(50) PRIMARY KEY, player VARCHAR(50), balance DOUBLE)");
                statement.executeUpdate("DELETE FROM user_info");
            }
            for (String player : List.of("Notch", "Steve")) {
                query("INSERT INTO user_info VALUES (?, ?, ?)", uuid(player), player, player.equals("Notch") ? 1000 : 0);
            }
            File folder = Files.createTempDirectory("stand-in").toFile();
            // With autoFlush on, println flushes, so each line reaches OUTPUT as it is printed; a
            // flush holding several lines is split on "\n", and an empty buffer is skipped, since
            // splitting "" gives one empty string.
            server = new StandInServer(folder, new PrintStream(new ByteArrayOutputStream() {
                @Override
                public synchronized void flush() {
                    if (size() > 0) {
                        OUTPUT.addAll(List.of(toString(StandardCharsets.UTF_8).split("\n")));
                    }
                    reset();
                }
            }, true, StandardCharsets.UTF_8));
            server.start();
            Gettoni plugin = Gettoni.getPlugin(Gettoni.class);
            // Waits until the plug-in has read the stored names, then joins Steve and waits until
            // he is cached, so tests can treat him as online from the start.
            waitFor(() -> plugin.getGettoniAPI().getAllNames().contains("Steve"));
            run("join Steve", null);
            waitFor(() -> plugin.getUserCache().getUserInfoByName("Steve") != null);
        }
        return Gettoni.getPlugin(Gettoni.class);
    }

    public static UUID uuid(String name) {
        // A name-based UUID of "OfflinePlayer:" plus the name, so the same name always gives the
        // same uuid, both in the rows stored here and in the tests' checks.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static Connection db() throws SQLException {
        // Opens a new connection on each call; callers close it with try-with-resources.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/gettoni?useSSL=false", "gettoni", "gettoni");
    }

    /**
     * The first column of each row the statement gives.
     */
    public static List<String> query(String sql, Object... parameters) throws SQLException {
        // execute gives true only when the statement returns a result set, so an INSERT or DELETE
        // returns an empty list; a UUID parameter is bound as its string form.
        List<String> rows = new ArrayList<>();
        try (Connection connection = db(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i] instanceof UUID ? parameters[i].toString() : parameters[i]);
            }
            if (statement.execute()) {
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        rows.add(result.getString(1));
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Types a console line and returns the first line printed after it that contains expected
     * (null: returns nothing and waits for nothing).
     */
    public static String run(String line, String expected) throws Exception {
        // The size is taken before the line is handled, so output printed while handle runs is
        // still searched.
        int from = OUTPUT.size();
        server.handle(line);
        return expected == null ? null : await(from, expected);
    }

    public static String await(int from, String expected) throws Exception {
        // A one-element array because the lambda can only capture an effectively final local.
        String[] found = new String[1];
        waitFor(() -> {
            for (String line : since(from)) {
                if (line.contains(expected)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static List<String> since(int from) {
        // The copy is taken first, so the sublist is a fixed view even while new lines keep
        // arriving.
        List<String> output = List.copyOf(OUTPUT);
        return output.subList(from, output.size());
    }

    public static int mark() {
        return OUTPUT.size();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        // Checked every 50 ms for up to 15 seconds; an exception from the condition, such as a
        // failed query, ends the wait at once, and a timeout fails with the last ten lines of
        // output.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out; last output: " + since(Math.max(0, mark() - 10)));
            }
            Thread.sleep(50);
        }
    }
}
