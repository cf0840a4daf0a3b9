/*
 * Drives the plug-in through TestServer's static helpers. run types a console line and waits for
 * output containing the given text, and mark and await look for output printed after a saved
 * point. query reads the MariaDB tables directly, and waitFor polls, since balances and log rows
 * are written asynchronously. One server and one database serve every test, so state carries over
 * between tests. Each test therefore sets the balances it depends on first, and log checks use
 * contains or filters because rows from other tests stay in user_logs.
 */
package com.lormedex.metacoin;

import static com.lormedex.metacoin.TestServer.await;
import static com.lormedex.metacoin.TestServer.mark;
import static com.lormedex.metacoin.TestServer.query;
import static com.lormedex.metacoin.TestServer.run;
import static com.lormedex.metacoin.TestServer.uuid;
import static com.lormedex.metacoin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormedex.metacoin.api.GettoniAPI;
import com.lormedex.metacoin.db.DataSource;
import com.lormedex.metacoin.db.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in as the stand-in server enables it: each command typed on the console, the join/quit
 * listener, the placeholders and the API. Steve is online and not op.
 */
class GettoniTest {
    private static Gettoni plugin;

    @BeforeAll
    static void start() throws Exception {
        // TestServer.start builds the server only on its first call; a later call, as from
        // RedisImplTest, returns the plugin already running.
        plugin = TestServer.start();
    }

    /**
     * Passes only when the query gives exactly one row whose text equals String.valueOf(balance);
     * an int argument widens to double first, so awaitBalance("Alex", 0) looks for "0.0", and a
     * missing or duplicated row never matches.
     */
    private static void awaitBalance(String player, double balance) throws Exception {
        waitFor(() -> query("SELECT balance FROM user_info WHERE player = ?", player).equals(List.of(String.valueOf(balance))));
    }

    /**
     * The column name is joined into the SQL text, so it must be a plain column name, while the
     * operation is bound as a parameter; the rows include those left by other tests.
     */
    private static List<String> logs(String column, String operation) throws Exception {
        return query("SELECT " + column + " FROM user_logs WHERE player = 'Steve' AND operation = ? ORDER BY id", operation);
    }

    @Test
    void startWritesSettingsAndCreatesTables() throws Exception {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(new File(plugin.getDataFolder(), "messages.yml").isFile());
        // TestServer drops user_logs and creates user_info itself before the start, so user_logs
        // being listed is what shows that the plug-in created its own table.
        assertEquals(List.of("user_info", "user_logs"),
                query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'gettoni' ORDER BY table_name"));
    }

    @Test
    void joinStoresNewPlayerAtZeroAndQuitUncachesHim() throws Exception {
        // Alex is not stored before the start; null as expected output means run does not wait, so
        // the waitFor calls that follow do the waiting.
        run("join Alex", null);
        waitFor(() -> plugin.getUserCache().getUserInfo(uuid("Alex")) != null);
        awaitBalance("Alex", 0);
        run("quit Alex", null);
        // Only the cache entry is checked here; Alex's row in user_info is not.
        waitFor(() -> plugin.getUserCache().getUserInfo(uuid("Alex")) == null);
    }

    @Test
    void giveAddsAndTellsThePlayerTheExactAmount() throws Exception {
        // The set fixes the starting balance at 10 whatever an earlier test left; "impostato"
        // matches only part of the reply.
        run("gettoni set Steve 10", "impostato");
        // Marked before the give because the player's own message may print after run has already
        // found the console reply.
        int from = mark();
        run("gettoni give Steve 2.5", "\u00a7aHai dato 2.5 gettoni a Steve.");
        await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7aHai ricevuto 2.5 gettoni.");
        // The set's 10 plus 2.5 gives 12.5 once the write lands.
        awaitBalance("Steve", 12.5);
        // contains, not equals, since Steve's GIVE rows from other tests stay in the table.
        waitFor(() -> logs("comment", "GIVE").contains("given by CONSOLE"));
    }

    @Test
    void balanceOfATargetOfOneselfAndNoneFromTheConsole() throws Exception {
        run("gettoni set Steve 4", "impostato");
        // A target name gives that player's balance, here 4 shown as 4.0; run as Steve with no
        // argument gives his own, while the console with no argument gets the invalid-arguments
        // reply.
        run("gettoni Steve", "\u00a7eSteve ha \u00a764.0 \u00a76G");
        run("as Steve gettoni", "[Steve] \u00a76[Gettoni] \u00a7r\u00a7eHai \u00a764.0 \u00a76G");
        run("gettoni", "Argomenti non validi");
    }

    @Test
    void takeRunsTheTrailingCommandAndRefusesMoreThanTheBalance() throws Exception {
        run("gettoni set Steve 10", "impostato");
        int from = mark();
        // The words after the amount form a command that runs after the take; the server answers
        // it with "Unknown command", which shows it was dispatched, and await is used because that
        // line may print after the reply.
        run("gettoni take Steve 3 say hi %player%", "Hai tolto 3 gettoni a Steve");
        await(from, "Unknown command");
        await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7eHai speso 3.0 gettoni.");
        // 10 - 3 leaves 7, so taking 7 empties the balance and the next take of 1 is refused; the
        // console reply repeats the amount as typed (1), the player's message as a double (1.0).
        run("gettoni take Steve 7", "Hai tolto 7 gettoni");
        run("gettoni take Steve 1", "Steve non ha abbastanza gettoni: ne servono 1.");
        await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7cNon hai abbastanza gettoni: ne servono 1.0.");
        awaitBalance("Steve", 0);
        // A take with no trailing command is logged as "command: null"; because the filtered list
        // must equal exactly these two, no other TAKE row of Steve's, the refused one included,
        // may carry a command comment.
        List<String> expected = List.of("command: say hi %player%", "command: null");
        waitFor(() -> logs("comment", "TAKE").stream().filter(c -> c.startsWith("command: ")).toList().equals(expected));

        // Notch is not cached: the second take reads what the first left, and the first one's log
        // row keeps its comment cut to the column's 50 characters.
        run("gettoni set Notch 10", "Hai impostato i gettoni di Notch a 10.");
        // Awaited in the database because Notch, who is not cached, is read back from there by the
        // takes that follow.
        awaitBalance("Notch", 10);
        from = mark();
        // With null, the second take is typed before the first one's reply is looked for, so the
        // pair checks that the second sees what the first left: 10 - 6 = 4, less than 6.
        run("gettoni take Notch 6 say grazie %player% per aver comprato il grado VIP!", null);
        run("gettoni take Notch 6", "Notch non ha abbastanza gettoni: ne servono 6.");
        // Found from the mark even if it printed before the second take was typed.
        await(from, "Hai tolto 6 gettoni a Notch.");
        awaitBalance("Notch", 4);
        // The stored comment must equal the 50-character prefix exactly, trailing space included:
        // "command: " is 9 characters and "say grazie %player% per aver comprato il " is 41.
        waitFor(() -> query("SELECT comment FROM user_logs WHERE player = 'Notch' AND operation = 'TAKE'")
                .contains("command: say grazie %player% per aver comprato il "));
    }

    @Test
    void setResetAndRandomgive() throws Exception {
        int from = mark();
        // The console reply shows the amount as typed, 7, and the player's message shows it as a
        // double, 7.0.
        run("gettoni set Steve 7", "Hai impostato i gettoni di Steve a 7.");
        await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7eI tuoi gettoni sono stati impostati a 7.0.");
        run("gettoni reset Steve", "Hai azzerato i gettoni di Steve.");
        await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7eI tuoi gettoni sono stati azzerati.");
        awaitBalance("Steve", 0);
        // The reset row keeps the balance it replaced.
        waitFor(() -> logs("balance", "RESET").contains("7.0"));
        // With both numbers 5 the amount given is 5, so the result is fixed: 0 after the reset
        // plus 5.
        run("gettoni randomgive Steve 5 5", "Hai dato 5 gettoni a Steve.");
        awaitBalance("Steve", 5);
        waitFor(() -> logs("amount", "RANDOM_GIVE").contains("5.0"));
    }

    @Test
    void helpDependsOnOp() throws Exception {
        // From the console the help lists the give, take and set syntax; a non-op player such as
        // Alex gets only the short usage line, with the prefix.
        run("gettoni help", "/gettoni give|take|set");
        run("as Alex gettoni help", "[Alex] \u00a76[Gettoni] \u00a7r\u00a7eUsa \u00a76/gettoni");
    }

    @Test
    void reloadShowsEditedMessages() throws Exception {
        Path messages = new File(plugin.getDataFolder(), "messages.yml").toPath();
        String original = Files.readString(messages);
        Files.writeString(messages, original.replace("Configurazione ricaricata.", "Ricaricato!"));
        try {
            run("gettoni reload", "Ricaricato!");
        } finally {
            // Restored and reloaded in finally so that later tests see the original texts even
            // when the check fails; the second reload's reply also confirms the restore.
            Files.writeString(messages, original);
            run("gettoni reload", "Configurazione ricaricata.");
        }
    }

    @Test
    void messagesGetPrefixPlaceholdersAndColours() {
        // The arguments fill the message in order, "Alex" then "1.5", after the prefix, and the
        // colour codes come out as § codes.
        assertEquals("\u00a76[Gettoni] \u00a7r\u00a7eAlex ha \u00a761.5 \u00a76G\u00a7e.",
                plugin.getMessageManager().get("balance-target", "Alex", "1.5"));
    }

    @Test
    void placeholdersShowCachedBalanceNameAndTheLeaderLoadedAtStart() throws Exception {
        run("gettoni set Steve 3", "impostato");
        // Steve's cached 3 shows as 3.0; the leader Notch's 1000 is written with a grouping comma,
        // and rank 9, which nobody holds, gives "-"; Notch's later changes in other tests are not
        // expected to show.
        run("papi Steve %gettoni_gettoni% %gettoni_name% %gettoni_top_name_1% %gettoni_top_value_1% %gettoni_top_name_9%",
                "3.0 Steve Notch 1,000 -");
    }

    @Test
    void apiChangesBalancesByNameUuidAndPlayer() throws Exception {
        GettoniAPI api = GettoniAPI.getInstance();
        // getInstance must give the very object the plug-in holds, not a second API.
        assertSame(plugin.getGettoniAPI(), api);
        // Notch is not cached: his changes go through the database, and each waits for the last.
        assertTrue(api.setGettoni("Notch", 100).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 100);
        assertTrue(api.addGettoni(uuid("Notch"), 5).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 105);
        // Unlike the take command, 105 - 200 is not refused: the balance stops at 0 and the future
        // still gives true.
        assertTrue(api.removeGettoni("Notch", 200).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 0);
        // Trace: from 0, set to 50, minus 8 is 42, plus 1 is 43.
        assertTrue(api.setGettoni(uuid("Notch"), 50).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 50);
        assertTrue(api.removeGettoni(uuid("Notch"), 8).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 42);
        assertTrue(api.addGettoni("Notch", 1).get(5, TimeUnit.SECONDS));
        awaitBalance("Notch", 43);
        assertEquals(43.0, api.getGettoni("Notch").get(5, TimeUnit.SECONDS));
        assertEquals(43.0, api.getGettoni(uuid("Notch")).get(5, TimeUnit.SECONDS));
        // getName by name gives the uuid, and by uuid gives the name.
        assertEquals(uuid("Notch"), api.getName("Notch").get(5, TimeUnit.SECONDS));
        assertEquals("Notch", api.getName(uuid("Notch")).get(5, TimeUnit.SECONDS));
        // An unknown name gives false for a change and null for a lookup, not a failed future.
        assertFalse(api.addGettoni("Nobody", 1).get(5, TimeUnit.SECONDS));
        assertNull(api.getName("Nobody").get(5, TimeUnit.SECONDS));
        assertTrue(api.getAllNames().containsAll(List.of("Notch", "Steve")));

        // Steve is online and cached, so the Player overloads answer at once with plain values: 8,
        // plus 2 is 10, and minus 30 stops at 0.
        Player steve = Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("Steve")).findFirst().orElseThrow();
        assertTrue(api.setGettoni(steve, 8));
        assertTrue(api.addGettoni(steve, 2));
        assertEquals(10.0, api.getGettoni(steve));
        assertTrue(api.removeGettoni(steve, 30));
        assertEquals(0.0, api.getGettoni(steve));
        awaitBalance("Steve", 0);
        // One operation per Notch call above, in order: set, add as GIVE, remove as TAKE, set,
        // remove, add; the API comment prefix keeps out rows written by commands.
        List<String> operations = List.of("SET", "GIVE", "TAKE", "SET", "TAKE", "GIVE");
        waitFor(() -> query("SELECT operation FROM user_logs WHERE player = 'Notch' AND comment LIKE 'API: %' ORDER BY id").equals(operations));

        // Changes by name, asked for without waiting, are saved in the order they were asked for.
        List<CompletableFuture<Boolean>> sets = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            sets.add(api.setGettoni("Notch", i));
        }
        CompletableFuture.allOf(sets.toArray(CompletableFuture[]::new)).get(5, TimeUnit.SECONDS);
        // No waitFor here: once every future is done, the row already holds the last value asked
        // for, 20, so the writes were neither reordered nor left pending.
        assertEquals(List.of("20.0"), query("SELECT balance FROM user_info WHERE player = 'Notch'"));

        // A stored uuid that is not in UUID form fails the lookup, and the futures say so.
        query("INSERT INTO user_info VALUES (?, ?, ?)", "069a79f444e94726a5befca90e38aaf5", "Jeb", 5);
        try {
            // The lookup's failure reaches the caller wrapped in ExecutionException, for a change
            // as well as for a read.
            assertThrows(ExecutionException.class, () -> api.addGettoni("Jeb", 1).get(5, TimeUnit.SECONDS));
            assertThrows(ExecutionException.class, () -> api.getGettoni("Jeb").get(5, TimeUnit.SECONDS));
        } finally {
            query("DELETE FROM user_info WHERE player = 'Jeb'");
        }
    }

    @Test
    void closeSavesTheQueuedWritesFirst() throws Exception {
        // A second DataSource on the same plug-in, used only to queue updates and close.
        DataSource dataSource = new DataSource(plugin);
        for (int i = 1; i <= 50; i++) {
            dataSource.updateUserInfo(new UserInfo("Notch", uuid("Notch"), i));
        }
        // The row is read straight after close with no waitFor, so 50.0 shows that close stored
        // every queued update, the last one last.
        dataSource.close();
        assertEquals(List.of("50.0"), query("SELECT balance FROM user_info WHERE player = 'Notch'"));
    }
}
