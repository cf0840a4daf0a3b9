// Stand-in for the Minecraft server: loads the plug-in that plugin.yml names, ticks, and takes console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: join, quit and op a player by name; "as name command" runs a command as that
 * player, "tab name|console command" prints the completions of its last word, "papi name text"
 * prints the text with its placeholders set, "stop" disables the plug-in and ends; any other line
 * is a console command.
 */
public final class StandInServer implements Server, PluginManager, CommandMap {

    private record Handler(Listener listener, Method method) {
    }

    private final File workDir;
    private final PrintStream out;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private final CountDownLatch enabled = new CountDownLatch(1);
    private final Thread mainThread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private JavaPlugin plugin;

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            server.handle(line == null ? "stop" : line);
        } while (line != null && !line.trim().equals("stop"));
        server.awaitStop();
        System.exit(0);
    }

    /**
     * Enables the plug-in on the main thread and returns once onEnable has returned; only then
     * does the tick loop start.
     */
    public void start() throws InterruptedException {
        Bukkit.setServer(this);
        // PlaceholderAPI counts as loaded: its expansions are kept by the PlaceholderAPI stand-in.
        plugins.put("PlaceholderAPI", () -> "PlaceholderAPI");
        mainThread.start();
        enabled.await();
    }

    public void awaitStop() throws InterruptedException {
        mainThread.join();
    }

    /**
     * Runs a console line on the main thread, at the next tick.
     */
    public void handle(String line) {
        scheduler.runTask(plugin, () -> console(line.trim()));
    }

    private void run() {
        try {
            enable();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            enabled.countDown();
        }
        while (running) {
            long start = System.nanoTime();
            scheduler.tick();
            try {
                Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
            } catch (InterruptedException e) {
                running = false;
            }
        }
        scheduler.shutdown();
    }

    private void enable() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(workDir, "plugins/" + name));
        plugins.put(name, plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> {
                    Player player = new StandInPlayer(this, words[1]);
                    online.put(words[1].toLowerCase(), player);
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Player player = online.remove(words[1].toLowerCase());
                    if (player != null) {
                        callEvent(new PlayerQuitEvent(player));
                    }
                }
                case "op" -> ops.add(words[1].toLowerCase());
                case "as" -> dispatchCommand(player(words[1]), words[2]);
                case "tab" -> print(String.join(" ", tabComplete(words[1].equals("console") ? console : player(words[1]), words[2])));
                case "papi" -> print(PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
                case "stop" -> {
                    running = false;
                    plugin.getLogger().info("Disabling " + plugin.getName());
                    plugin.onDisable();
                }
                default -> dispatchCommand(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Usage: join|quit|op <name>, as <name> <command>, tab <name|console> <command>, papi <name> <text>, stop, or a console command");
        }
    }

    /**
     * The online player of that name, or that player as if offline.
     */
    private Player player(String name) {
        return online.getOrDefault(name.toLowerCase(), new StandInPlayer(this, name));
    }

    void print(String line) {
        out.println(line);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, where a real server returns a live read-only view of the online
        // players.
        return List.copyOf(online.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Entries are always overwritten and true is returned; Bukkit's SimpleCommandMap keeps an
        // existing command under a taken label and returns false when the name was taken.
        commands.put(fallbackPrefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
        commands.put(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String cmdLine) {
        String[] words = (cmdLine.startsWith("/") ? cmdLine.substring(1) : cmdLine).split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        // A line with no space still reaches the command's tabComplete with an empty argument
        // array; Bukkit's SimpleCommandMap would complete command names instead.
        String[] words = cmdLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods; Bukkit also registers non-public methods marked
        // with EventHandler.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // Handlers run in registration order and match by isInstance, so one taking
            // PlayerEvent gets both joins and quits; Bukkit orders handlers by priority.
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
