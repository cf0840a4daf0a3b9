/*
 * Subscribes to the "Gettoni" channel as another server would and checks that a give typed here is
 * published there as JSON with Steve's new balance. It then publishes a change from a server named
 * "other" and checks that the plug-in applies it to Steve's cached balance and tells him only
 * once.
 */
package com.lormedex.metacoin.redis;

import static com.lormedex.metacoin.TestServer.await;
import static com.lormedex.metacoin.TestServer.mark;
import static com.lormedex.metacoin.TestServer.run;
import static com.lormedex.metacoin.TestServer.since;
import static com.lormedex.metacoin.TestServer.uuid;
import static com.lormedex.metacoin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.TestServer;

import io.lettuce.core.RedisClient;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The plug-in's channel through a real Redis, with this test as the other server.
 */
class RedisImplTest {

    @Test
    void changesGoOutAndOtherServersChangesComeInOnce() throws Exception {
        Gettoni plugin = TestServer.start();
        RedisClient client = RedisClient.create("redis://localhost:6379");
        try (StatefulRedisPubSubConnection<String, String> subscription = client.connectPubSub()) {
            List<String> heard = new CopyOnWriteArrayList<>();
            subscription.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(String channel, String message) {
                    heard.add(message);
                }
            });
            // The sync subscribe completes before the give that follows, so the published message
            // cannot be missed.
            subscription.sync().subscribe("Gettoni");
            run("gettoni set Steve 10", "impostato");
            int from = mark();
            // Set to 10 first, so the message carries 10 + 1 = 11.0 as the balance.
            run("gettoni give Steve 1", "Hai dato 1.0");
            waitFor(() -> heard.stream().anyMatch(m -> m.contains("\"type\":\"GIVE\",\"player\":\"Steve\",\"amount\":1.0")
                    && m.contains("\"balance\":11.0")));

            JsonObject change = new JsonObject();
            change.addProperty("type", "GIVE");
            change.addProperty("player", "Steve");
            change.addProperty("amount", 5.0);
            change.addProperty("uuid", uuid("Steve").toString());
            // 42 is not 11 + 5, so a cached 42 at the end shows that the message's balance is
            // taken as it is rather than the amount being added.
            change.addProperty("balance", 42.0);
            change.addProperty("server", "other");
            client.connect().sync().publish("Gettoni", change.toString());
            await(from, "[Steve] \u00a76[Gettoni] \u00a7r\u00a7aHai ricevuto 5.0 gettoni.");
            waitFor(() -> plugin.getUserCache().getUserInfoByName("Steve").getBalance() == 42.0);
            // Gives the plug-in time to hear its own GIVE back on the channel; exactly one "Hai
            // ricevuto 1.0" line since the mark shows that hearing it did not tell Steve a second
            // time.
            Thread.sleep(500);
            assertEquals(1, since(from).stream().filter(line -> line.contains("Hai ricevuto 1.0")).count());
        } finally {
            client.shutdown();
        }
    }
}
