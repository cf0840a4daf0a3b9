/*
 * Keeps balances in step across servers over Redis publish/subscribe. publish tags a JSON change
 * with this instance's id and sends it on a channel named after the plug-in. Every subscribed
 * instance gets the message on its listener and hands it to a worker pool. The worker skips the
 * instance's own messages; for the others it notifies the player and replaces the cached record.
 * One plain connection publishes, and a separate pub/sub connection listens.
 */
package com.lormedex.metacoin.redis;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.db.UserInfo;
import com.lormedex.metacoin.enums.TransactionType;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Balance changes shared between servers over one Redis channel named after the plugin. Each
 * message carries this server's id, so a server skips the messages it sent itself.
 */
public class RedisImpl {

    private final Gettoni plugin;
    private final RedisClient client;
    private final String channel;
    /**
     * New for every instance; only messages carrying exactly this id are skipped.
     */
    private final String serverId = UUID.randomUUID().toString();
    // Publishing and handling received messages run here, off the callers' threads and off
    // Lettuce's event loop.
    private final ExecutorService executor;
    private final StatefulRedisConnection<String, String> connection;
    private final StatefulRedisPubSubConnection<String, String> subscription;

    /**
     * Connects and subscribes at once; a failure throws.
     */
    public RedisImpl(RedisClient client, int threads, Gettoni plugin) {
        this.plugin = plugin;
        this.client = client;
        this.channel = plugin.getName();
        // The same pool publishes and receives. With more than one thread, messages may be sent or
        // handled in a different order than they were queued.
        this.executor = Executors.newFixedThreadPool(threads);
        this.connection = client.connect();
        this.subscription = client.connectPubSub();
        // The listener is added before subscribing, so no message on the channel slips by between
        // the two steps.
        subscription.addListener(new RedisPubSubAdapter<>() {
            @Override
            public void message(String channel, String message) {
                executor.execute(() -> receive(message));
            }
        });
        // Synchronous: the constructor returns only after the subscription is confirmed.
        subscription.sync().subscribe(channel);
    }

    public void publish(JsonObject json) {
        // Mutates the caller's object. The string is built here, on the caller's thread, so later
        // changes to the object do not reach the message.
        json.addProperty("server", serverId);
        String message = json.toString();
        executor.execute(() -> connection.sync().publish(channel, message));
    }

    /**
     * Tells the player if online here, and sets the balance of his cached entry, if any.
     */
    private void receive(String message) {
        // Expects the fields server, player, type, amount, uuid and balance. type must name a
        // TransactionType constant, or valueOf throws.
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        if (serverId.equals(json.get("server").getAsString())) {
            return;
        }
        String player = json.get("player").getAsString();
        plugin.getNotify().send(player, TransactionType.valueOf(json.get("type").getAsString()), json.get("amount").getAsDouble());
        // The player is notified before the cached balance changes.
        plugin.getUserCache().replaceUserInfo(new UserInfo(player, UUID.fromString(json.get("uuid").getAsString()), json.get("balance").getAsDouble()));
    }

    public void close() {
        // The pool stops accepting tasks first; then both connections close and the client
        // releases its resources.
        executor.shutdown();
        subscription.close();
        connection.close();
        client.shutdown();
    }
}
