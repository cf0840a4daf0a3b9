/*
 * Integration tests of the command framework on a running test server. Drink.get returns the
 * service the started plug-in already uses, and one static copy of it is shared by all tests. It
 * is set up once with an extra provider, a modifier and the probe container. Commands are typed
 * through TestServer.run, and each test compares its result with an expected reply. A test that
 * changes shared state, such as the authorizer, must restore it.
 */
package com.lormedex.drink;

import static com.lormedex.metacoin.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lormedex.drink.annotation.Command;
import com.lormedex.drink.annotation.Classifier;
import com.lormedex.drink.annotation.Flag;
import com.lormedex.drink.annotation.Modifier;
import com.lormedex.drink.annotation.OptArg;
import com.lormedex.drink.annotation.Require;
import com.lormedex.drink.annotation.Sender;
import com.lormedex.drink.annotation.Text;
import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.command.DrinkAuthorizer;
import com.lormedex.drink.command.DrinkCommand;
import com.lormedex.drink.command.DrinkCommandContainer;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.parametric.DrinkProvider;
import com.lormedex.metacoin.TestServer;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The framework as Gettoni joins it, with /gettoni where it serves, and a test-only /probe for
 * what the plug-in does not use. Commands are typed on the stand-in server's console.
 */
class DrinkTest {

    /**
     * Marked Modifier, so the modifier registered for it with String runs on the shout parameter.
     */
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    @Modifier
    @interface Shout {
    }

    /**
     * Marked Classifier but given no provider, so any parameter carrying it fails registration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Classifier
    @interface Unbound {
    }

    public static class Probe {
        /**
         * Prints the thread name to show that, without an asynchronous provider, the command runs
         * on the main server thread.
         */
        @Command(name = "flag", desc = "A flag")
        public void flag(@Sender CommandSender sender, @Flag('s') boolean silent, String word) {
            sender.sendMessage("flag " + silent + " " + word + " on " + Thread.currentThread().getName());
        }

        @Command(name = "opt", desc = "Defaults")
        public void opt(@Sender CommandSender sender, @OptArg("7") int count, @OptArg boolean yes) {
            sender.sendMessage("opt " + count + " " + yes);
        }

        @Command(name = "echo")
        public void echo(@Sender CommandSender sender, @Text String text) {
            sender.sendMessage("echo [" + text + "]");
        }

        @Command(name = "shout")
        public void shout(@Sender CommandSender sender, @Shout String word) {
            sender.sendMessage("shout " + word);
        }

        @Command(name = "player")
        public void player(@Sender Player player) {
            player.sendMessage("player");
        }

        @Command(name = "secret")
        @Require("probe.secret")
        public void secret(@Sender CommandSender sender) {
            sender.sendMessage("secret");
        }

        /**
         * The Thread parameter uses CurrentThread, whose isAsync makes the whole run asynchronous.
         */
        @Command(name = "async")
        public void async(@Sender CommandSender sender, Thread thread) {
            sender.sendMessage("async on " + thread.getName());
        }
    }

    /**
     * Merged into the probe container by registerSub.
     */
    public static class Sub {
        @Command(name = "sub", desc = "A sub command")
        public void sub(@Sender CommandSender sender) {
            sender.sendMessage("sub");
        }
    }

    public static class UnboundCommand {
        @Command(name = "unbound")
        public void unbound(@Unbound String word) {
        }
    }

    /**
     * Gives the thread the command runs on, and asks to run off the main thread.
     */
    static class CurrentThread extends DrinkProvider<Thread> {
        @Override
        public boolean doesConsumeArgument() {
            return false;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        @Override
        public Thread provide(@Nonnull CommandArg arg, @Nonnull List<? extends Annotation> annotations) {
            // Called during run, so this returns the thread the command runs on.
            return Thread.currentThread();
        }

        @Override
        public String argumentDescription() {
            return "thread";
        }
    }

    private static CommandService service;
    private static DrinkCommandContainer probe;

    @BeforeAll
    static void register() throws Exception {
        service = Drink.get(TestServer.start());
        // Bindings and modifiers come before register, because providers are resolved when the
        // methods are read.
        service.bind(Thread.class).toProvider(new CurrentThread());
        service.registerModifier(Shout.class, String.class, (execution, parameter, word) -> {
            if (word.equals("no")) {
                throw new CommandExitMessage("no shouting, " + execution.getSender().getName());
            }
            // Three outcomes: "keep" returns empty and leaves the word, any other word is
            // upper-cased, and "no" stops the command with a message naming the sender.
            return word.equals("keep") ? Optional.empty() : Optional.of(word.toUpperCase());
        });
        probe = service.register(new Probe(), "probe", "pr");
        service.registerSub(probe, new Sub());
        // Puts every container of the service on the server, so probe and its alias can be typed.
        service.registerCommands();
    }

    @Test
    void registerFindsContainersAndAddsSubcommands() throws Exception {
        // The alias matches case-insensitively and yields the same container object.
        assertSame(probe, service.get("PR"));
        assertSame(service.get("gettoni"), service.get("Gettoni"));
        assertNull(service.get("nothing"));
        run("pr sub", "sub");
        // No words and no "" command lead to help, which lists the merged sub command.
        run("probe", "/probe sub - A sub command");
        // Registration fails at once for the @Unbound parameter.
        assertThrows(IllegalArgumentException.class, () -> service.register(new UnboundCommand(), "unbound"));
    }

    @Test
    void emptyNameTakesAllTheWords() throws Exception {
        run("gettoni Steve", "Steve ha");
        run("gettoni", "Argomenti non validi");
    }

    @Test
    void requireAsksTheAuthorizerWhichCanBeReplaced() throws Exception {
        // The player lacks the permission that give requires, while the console running probe
        // secret has its permission.
        run("as Alex gettoni give Steve 1", "[Alex] \u00a7cYou do not have permission to run this command.");
        run("probe secret", "secret");
        service.setAuthorizer(new DrinkAuthorizer() {
            @Override
            public boolean isAuthorized(@Nonnull CommandSender sender, @Nonnull DrinkCommand command) {
                sender.sendMessage("refused " + command.name());
                return false;
            }
        });
        try {
            run("probe secret", "refused secret");
        } finally {
            // Restored in finally because the service, and so its authorizer, is shared with every
            // other test.
            service.setAuthorizer(new DrinkAuthorizer());
        }
    }

    @Test
    void parametersComeFromTheirProviders() throws Exception {
        // The console is not a Player, so SenderProvider stops the command.
        run("probe player", "Only a player can run this command.");
        run("as Steve probe player", "[Steve] player");
        // The amount is parsed as a number, so "ten" fails with the provider's description in the
        // message.
        run("gettoni give Steve ten", "'ten' is not a valid number.");
        // UserProvider's CommandExitMessage for a sender without gettoni.admin, the whole line.
        assertEquals("[Steve] \u00a7cNon hai il permesso di eseguire questo comando.",
                run("as Steve gettoni Steve", "Non hai il permesso di eseguire questo comando."));
    }

    @Test
    void optArgDefaultsTextAndFlags() throws Exception {
        // No words: count takes its default 7, and yes becomes false through the primitive zero
        // value.
        run("probe opt", "opt 7 false");
        run("probe opt 3 true", "opt 3 true");
        run("probe echo a  b", "echo [a  b]");
        // A required last argument with nothing typed receives the empty string rather than help.
        run("probe echo", "echo []");
        // "-s" is taken as the flag, not as the word, and the run stays on the main thread.
        run("probe flag -s hi", "flag true hi on Server thread");
        run("probe flag hi", "flag false hi");
    }

    @Test
    void modifierReplacesKeepsOrStops() throws Exception {
        run("probe shout hi", "shout HI");
        run("probe shout keep", "shout keep");
        // CONSOLE is the console sender's name, taken from the execution context.
        run("probe shout no", "no shouting, CONSOLE");
    }

    @Test
    void missingUnknownOrExtraWordsGiveHelp() throws Exception {
        // Each case shows help: a missing player and amount, a player word whose provider returns
        // no value, and an extra word after reset.
        run("gettoni give", "/gettoni give <player> <amount> - An example command.");
        run("gettoni give Nobody 1", "/gettoni reset <player> - An example command.");
        run("gettoni reset Steve extra", "/gettoni help - Returns a guide for the command");
        // Generated usage puts optional arguments in brackets by description, writes flags as [-s]
        // and leaves out the sender parameter.
        run("probe", "/probe opt [integer] [true/false] - Defaults");
        run("probe", "/probe flag [-s] <text> - A flag");
    }

    @Test
    void asyncProviderRunsOffTheMainThread() throws Exception {
        // The reply must not name the main thread, showing that CurrentThread moved the run.
        assertFalse(run("probe async", "async on ").contains("Server thread"));
    }

    @Test
    void tabCompletesNamesThenProviderSuggestions() {
        DrinkCommandContainer gettoni = service.get("gettoni");
        Player steve = Bukkit.getOnlinePlayers().iterator().next();
        // One word completes to sub-command names in sorted order.
        assertEquals(List.of("randomgive", "reload", "reset"), gettoni.tabComplete(steve, "gettoni", new String[]{"r"}));
        // Later words come from the first positional parameter's provider, whose suggestions
        // depend on the sender: the console gets a match, the player sender none.
        assertEquals(List.of("Steve"), gettoni.tabComplete(Bukkit.getConsoleSender(), "gettoni", new String[]{"give", "St"}));
        assertEquals(List.of(), gettoni.tabComplete(steve, "gettoni", new String[]{"give", "St"}));
    }
}
