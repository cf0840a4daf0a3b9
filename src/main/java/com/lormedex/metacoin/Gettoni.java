/*
 * Bukkit plugin entry point whose onEnable builds the shared services in a set order and exposes
 * them through getters that other classes use. Config is saved before messages and the Redis URL
 * are read. User is bound to its provider before the main command is registered, and commands are
 * published only after that. Database and Redis failures are logged rather than rethrown, so those
 * fields can stay null, which is why onDisable checks each one before closing it.
 */
package com.lormedex.metacoin;

import com.lormedex.drink.CommandService;
import com.lormedex.drink.Drink;
import com.lormedex.metacoin.api.GettoniAPI;
import com.lormedex.metacoin.commands.MainCommand;
import com.lormedex.metacoin.commands.provider.User;
import com.lormedex.metacoin.commands.provider.UserProvider;
import com.lormedex.metacoin.db.DataSource;
import com.lormedex.metacoin.events.PlayerJoinListener;
import com.lormedex.metacoin.managers.MessageManager;
import com.lormedex.metacoin.managers.Notify;
import com.lormedex.metacoin.managers.PlaceholderAPIHook;
import com.lormedex.metacoin.managers.UserCache;
import com.lormedex.metacoin.redis.RedisImpl;

import io.lettuce.core.RedisClient;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Gettoni extends JavaPlugin {

    /**
     * Each field is null until onEnable assigns it; placeholderAPIHook stays null when
     * PlaceholderAPI is absent.
     */
    private DataSource dataSource;
    private UserCache userCache;
    private MessageManager messageManager;
    private RedisImpl redis;
    private Notify notify;
    private PlaceholderAPIHook placeholderAPIHook;
    private GettoniAPI gettoniAPI;
    private UserProvider userProvider;


    @Override
    public void onEnable() {
        getLogger().info("=============== Gettoni ===============");
        userCache = new UserCache(this);
        notify = new Notify(this);

        // Check if dataFolder exists
        if (!getDataFolder().exists()) {
            getLogger().info("Creating data folder");
            getDataFolder().mkdir();
        }
        getLogger().info("Loading config.yml");
        // Writes config.yml only when it does not exist yet, so later getConfig reads such as
        // redis-url see either the user's file or the defaults.
        saveDefaultConfig();


        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            getLogger().info("Registering placeholders");
            placeholderAPIHook = new PlaceholderAPIHook(this);
            placeholderAPIHook.register();
        }


        // Load messages
        getLogger().info("Loading messages.yml");
        messageManager = new MessageManager(this);

        // register commands

        getLogger().info("Registering commands");
        CommandService drink = Drink.get(this);
        userProvider = new UserProvider(this);
        // The binding must come before register so that MainCommand's User parameters resolve
        // through userProvider, and registerCommands must come after every register call.
        drink.bind(User.class).toProvider(userProvider);
        drink.register(new MainCommand(this), "gettoni");
        drink.registerCommands();

        // register events

        getLogger().info("Registering events");
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // DB

        getLogger().info("Initializing database");
        try {
            // If initialize throws, dataSource is already assigned but may be unusable, and
            // enabling continues without a working database.
            dataSource = new DataSource(this);
            dataSource.initialize();
        } catch (Exception e) {
            getLogger().severe("Unable to initialize database");
            e.printStackTrace();
        }

        // Redis
        getLogger().info("Initializing redis");
        String redisUrl = getConfig().getString("redis-url");
        // Credentials in the url are masked before logging
        getLogger().info("Redis url: " + (redisUrl == null ? null : redisUrl.replaceAll("//[^/@]*@", "//***@")));
        try {
            redis = new RedisImpl(RedisClient.create(redisUrl), 4, this);
        } catch (Exception e) {
            getLogger().severe("Unable to connect to redis server");
            e.printStackTrace();
        }
        // The constructor stores this object as the static instance, so the following getInstance
        // call returns it instead of building a second one.
        gettoniAPI = new GettoniAPI(this);
        // api
        GettoniAPI.getInstance();
        getLogger().info("API ready");

        getLogger().info("=============== Gettoni ===============");
    }

    @Override
    public void onDisable() {
        if (dataSource != null)
            dataSource.close();
        if (this.redis != null)
            this.redis.close();
        if (placeholderAPIHook != null)
            placeholderAPIHook.unregister();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public UserCache getUserCache() {
        return userCache;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public RedisImpl getRedis() {
        return redis;
    }

    public Notify getNotify() {
        return notify;
    }

    public PlaceholderAPIHook getPlaceholderAPIHook() {
        return placeholderAPIHook;
    }

    public GettoniAPI getGettoniAPI() {
        return gettoniAPI;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

}
